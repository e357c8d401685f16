package fr.quanenix.finances.dgfip.obmevo.auth;

import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;

/**
 * L'utilisateur connecté et ses droits : rôles (CONNECT, IMPORT, SEARCH, BROWSE, EXPORT...),
 * types de documents et collectivités qu'il peut voir.
 */
public interface ObmevoUser {

	public String getId();

	public String getDisplayName();

	public boolean hasRole(String role);

	public boolean hasDocument(String docId);

	public boolean hasCollectivite(String collectivite, DocumentModel dm);
}

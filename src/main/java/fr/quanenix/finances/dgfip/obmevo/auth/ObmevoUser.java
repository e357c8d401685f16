package fr.quanenix.finances.dgfip.obmevo.auth;

import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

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

	/**
	 * Un utilisateur dont les droits sont donnés une fois pour toutes : pour les rôles, les
	 * documents et les collectivités, soit tous (allXxx), soit ceux de la liste (null : aucun).
	 */
	public static class SimpleObmevoUserImpl implements ObmevoUser, Serializable {

		private static final long serialVersionUID = 1L;

		private final String id;
		private final String displayName;
		private final boolean allRoles;
		private final Set<String> roles;
		private final boolean allDocuments;
		private final Set<String> documents;
		private final boolean allCollectivites;
		private final Set<String> collectivites;

		public SimpleObmevoUserImpl(String id, String displayName, boolean allRoles, Collection<String> roles, boolean allDocuments, Collection<String> documents, boolean allCollectivites, Collection<String> collectivites) {
			this.id = id;
			this.displayName = displayName;
			this.allRoles = allRoles;
			this.roles = toSet(roles);
			this.allDocuments = allDocuments;
			this.documents = toSet(documents);
			this.allCollectivites = allCollectivites;
			this.collectivites = toSet(collectivites);
		}

		private static Set<String> toSet(Collection<String> values) {
			return values == null ? Collections.<String> emptySet() : new HashSet<String>(values);
		}

		public String getId() {
			return id;
		}

		public String getDisplayName() {
			return displayName;
		}

		public boolean hasRole(String role) {
			return allRoles || roles.contains(role);
		}

		public boolean hasDocument(String docId) {
			return allDocuments || documents.contains(docId);
		}

		public boolean hasCollectivite(String collectivite, DocumentModel dm) {
			return allCollectivites || collectivites.contains(collectivite);
		}

		@Override
		public String toString() {
			return id + " " + (allRoles ? "[tous les rôles]" : roles.toString());
		}
	}
}

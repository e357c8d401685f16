package fr.quanenix.finances.cp.obmevo.auth;

import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;

/**
 * L'utilisateur de l'ancienne authentification (AuthenticationManager) : ses droits sont un
 * masque de bits par collectivité. Il sert aussi là où l'utilisateur de la nouvelle
 * authentification est attendu : les rôles y sont les bits de son masque (ROLE_*), les documents
 * ne sont pas restreints et une collectivité est permise si son masque n'est pas nul.
 */
public interface ObmevoUser extends fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser {

	/** les bits des droits, comme dans la colonne ACCESS des tables des utilisateurs */
	public static final int ROLE_CONNECT = 1;
	public static final int ROLE_IMPORT = 2;
	public static final int ROLE_CLEAN = 4;
	public static final int ROLE_SEARCH = 0x10;
	public static final int ROLE_BROWSE = 0x20;
	public static final int ROLE_EXPORT = 0x40;

	public String getId();

	public String getDescription();

	/** le masque des droits sur la collectivité */
	public int getAuth(String collectivite);

	/** vrai si l'un des bits de role est dans le masque des droits sur la collectivité */
	public boolean isAllowedTo(String collectivite, int role);

	public default String getDisplayName() {
		return getDescription();
	}

	public default boolean hasRole(String role) {
		int bit = "CONNECT".equals(role) ? ROLE_CONNECT : "IMPORT".equals(role) ? ROLE_IMPORT : "CLEAN".equals(role) ? ROLE_CLEAN
				: "SEARCH".equals(role) ? ROLE_SEARCH : "BROWSE".equals(role) ? ROLE_BROWSE : "EXPORT".equals(role) ? ROLE_EXPORT : 0;
		return bit != 0 && isAllowedTo(null, bit);
	}

	public default boolean hasDocument(String docId) {
		return true;
	}

	public default boolean hasCollectivite(String collectivite, DocumentModel dm) {
		return getAuth(collectivite) != 0;
	}
}

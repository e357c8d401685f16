/*
 * Holds a login, a password that can be read only once, and the access bit mask that LdapManager
 * sets after the directory lookup.
 */
package fr.quanenix.finances.cp.obmevo.auth.ldapAphm;

import fr.quanenix.finances.cp.obmevo.auth.ObmevoUser;

public class LdapUser implements ObmevoUser {

	private String id = null;
	private String password = null;
	private int auth = 0;
	
	public LdapUser(String login, String password) {
		this.id = login;
		this.password = password;
	}

	public String getId() {
		return id;
	}

	public String getDescription() {
		return getId();
	}

	public int getAuth(String collectivite) {
		return auth;
	}

	public boolean isAllowedTo(String collectivite, int role) {
		// Bitwise test: with auth 5 and role 4, 5 & 4 = 4 and the role is allowed, while role 2
		// gives 0 and is denied.
		return ((auth & role) > 0);
	}
	
	/**
	 * Clears the field, so a second call returns null.
	 */
	public String getPassword() {
		String sTmp = password;
		password = null;
		return sTmp;
	}

	void setAuth(int auth) {
		this.auth = auth;
	}
	
}

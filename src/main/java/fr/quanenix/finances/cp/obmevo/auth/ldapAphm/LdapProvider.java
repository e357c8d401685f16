/*
 * Shows the login dialog and wraps the entered name and password in an LdapUser for LdapManager to
 * check; a cancelled dialog gives null.
 */
package fr.quanenix.finances.cp.obmevo.auth.ldapAphm;

import fr.quanenix.finances.cp.obmevo.auth.AuthProvider;
import fr.quanenix.finances.cp.obmevo.auth.DlgLogin;
import fr.quanenix.finances.cp.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.cp.obmevo.ui.MainWindow;

public class LdapProvider implements AuthProvider {

	private MainWindow window;
	/**
	 * Keeps the last values entered, replaced on each confirmed dialog.
	 */
	private String username = null;
	private String password = null;
	
	public LdapProvider(MainWindow window) {
		this.window = window;
	}
	
	@Override
	public ObmevoUser getUser() {
		DlgLogin asker = new DlgLogin(this.window);
		if (asker.run()) {
			username = asker.getUserName();
			password = asker.getPassword();
			return new LdapUser(username, password);
		} else {
			return null;
		}
	}


}

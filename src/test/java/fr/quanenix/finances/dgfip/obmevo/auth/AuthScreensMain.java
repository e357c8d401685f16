package fr.quanenix.finances.dgfip.obmevo.auth;

import fr.quanenix.finances.cp.obmevo.auth.AuthenticationFactory;
import fr.quanenix.finances.cp.obmevo.auth.AuthenticationManager;
import fr.quanenix.finances.cp.obmevo.auth.dgcp.DlgAdminUsers;
import fr.quanenix.finances.cp.utils.PropertiesExpansion;
import fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.ui.DlgAdmin;
import fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.ui.DlgSelectCollectivite;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;

/**
 * Hand runs of the logins and of the administration screens, until the main window opens them (the
 * data layer is started with the program's settings, -Dobmevo.mysql.properties=...):
 *
 *   login LOGIN PASSWORD            login with the engine of PARAMETERS.authEngineClassName, prints the user
 *   admin LOGIN PASSWORD            the same, then DlgAdmin (the user needs USER_ADMIN)
 *   collectivites LOGIN PASSWORD    the same, then DlgSelectCollectivite
 *   dgcp-users                      DlgAdminUsers (table DGCP_USERS)
 *   ancien                          the older login: AuthenticationFactory (-Dobmevo.authentication.config.filename),
 *                                   its provider's dialog, then its checker
 */
public class AuthScreensMain {

	public static void main(String[] args) throws Exception {
		Class.forName("fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer");
		DataLayerManager.setDataImpl("mysql");
		String mode = args[0];
		if ("dgcp-users".equals(mode)) {
			new DlgAdminUsers(null);
		} else if ("ancien".equals(mode)) {
			AuthenticationManager manager = AuthenticationFactory.getManager(null);
			fr.quanenix.finances.cp.obmevo.auth.ObmevoUser user = manager.getProvider().getUser();
			System.out.println(manager.getAuthenticationManagerName() + " : " + (user == null ? "abandon"
					: manager.getChecker().authenticate(user) ? "connecté " + user.getId() + ", droits " + user.getAuth(null) : "refusé"));
		} else {
			ObmevoUser user = AuthEngineFactory.login(args[1], args[2]);
			System.out.println(user == null ? "refusé" : "connecté : " + user);
			if (user != null && "admin".equals(mode)) {
				new DlgAdmin(null, user, new PropertiesExpansion()).run();
			} else if (user != null && "collectivites".equals(mode)) {
				System.out.println("choisies : " + new DlgSelectCollectivite(null, user, new PropertiesExpansion()).run());
			}
		}
		System.exit(0);
	}
}

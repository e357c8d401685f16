/*
 * Authenticates an LdapUser in three steps: it looks the login up in the APHM_USERS table of the
 * MySQL data layer to get an access value, binds with the configured admin account to search the
 * directory for the user's entry, then binds again as that entry with the user's own password. The
 * access value is stored on the user only once the directory entry is found. setProperties must
 * have run first, since authenticate reads the LDAP fields it fills. The constructor creates the
 * table when absent, and getProvider builds one provider that shows the login dialog.
 */
package fr.quanenix.finances.cp.obmevo.auth.ldapAphm;

import fr.quanenix.finances.cp.obmevo.auth.AbstractAuthenticationManager;
import fr.quanenix.finances.cp.obmevo.auth.AuthChecker;
import fr.quanenix.finances.cp.obmevo.auth.AuthProvider;
import fr.quanenix.finances.cp.obmevo.auth.AuthenticationCancelationException;
import fr.quanenix.finances.cp.obmevo.auth.AuthenticationConfigurationException;
import fr.quanenix.finances.cp.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.Scramble;
import fr.quanenix.finances.dgfip.obmevo.data.DataAccessException;
import fr.quanenix.finances.dgfip.obmevo.data.DataConfigurationException;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer;
import fr.quanenix.finances.cp.obmevo.ui.MainWindow;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LdapManager extends AbstractAuthenticationManager
	implements AuthChecker 
{

	/**
	 * These fields are filled by setProperties from the auth.ldap keys; adminPassword holds the
	 * unscrambled value.
	 */
	private String baseUrl = null;
	private String adminLogin = null;
	private String adminPassword = null;
	private String searchPath = null;
	private String searchField = null;
	

	/**
	 * Built on the first getProvider call and reused after that.
	 */
	private AuthProvider provider = null;

	/**
	 * Returns true only when the login has a row in APHM_USERS, the admin search finds an entry
	 * with a distinguishedName, and a bind as that DN with the given password succeeds. Database
	 * and configuration errors throw, while LDAP errors give false.
	 */
	public boolean authenticate(ObmevoUser user) 
		throws DataAccessException, AuthenticationConfigurationException 
	{
		LdapUser ldapUser = null;
		int auth = 0;
		if (user instanceof LdapUser) {
			ldapUser = (LdapUser) user;
			
			// nous testons d'abord dans notre BDD
			Connection con = null;
			MySqlDataLayer dataLayer = null;
			PreparedStatement ps = null;
			// The SQL lookup lowercases this value and the LDAP search uses it upper-cased, so
			// "jDupont" is looked up as "jdupont" in the table and "JDUPONT" in the directory.
			String login = user.getId().toUpperCase();
				
			try {
				// Any data layer other than MySQL is a configuration error here.
				if (DataLayerManager.getImplementation() instanceof MySqlDataLayer) {
					dataLayer = (MySqlDataLayer) DataLayerManager.getImplementation();
					con = dataLayer.getConnection();
					String sql = "SELECT ACCESS FROM APHM_USERS WHERE LOGIN=?";
					ps = con.prepareStatement(sql);
					ps.setString(1, login.toLowerCase());
					ResultSet rs = ps.executeQuery();
					// Only the first matching row is read, and no row ends authentication before
					// LDAP is contacted. A NULL ACCESS reads as 0, so isAllowedTo later denies
					// every role.
					if (rs.next()) {
						auth = rs.getInt(1);
					} else {
						// pas de droit
						return false;
					}
				} else {
					throw new AuthenticationConfigurationException(this.getAuthenticationManagerName()
								+ " can run only with mysql data layer");
				}
				
			} catch (DataConfigurationException e) {
				throw new AuthenticationConfigurationException(e.getMessage());
			} catch (SQLException e) {
				throw new AuthenticationConfigurationException(e.getMessage());
			} finally {
				// Runs on every path, including the early return, so the statement is closed and
				// the connection goes back to the data layer.
				try {if (ps != null) ps.close(); } catch (Throwable t) {;}
				if (con != null) {
					dataLayer.releaseConnection(con);	
				}
			}
			
			// getPassword clears the stored password, so it is read once here and kept in this
			// local for the second bind.
			String password = ldapUser.getPassword();
			if (password == null || password.length() == 0) {
				// a simple bind without password would be accepted as an anonymous bind
				return false;
			}
			// This first bind uses the admin account only to find the user's DN.
			Hashtable env = new Hashtable();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, baseUrl);	
			env.put(Context.SECURITY_AUTHENTICATION, "simple");	
			env.put(Context.SECURITY_PRINCIPAL, adminLogin);
			env.put(Context.SECURITY_CREDENTIALS, adminPassword);
			DirContext ctx = null;
			String userDN = null;
			try {
				ctx = new InitialDirContext(env);
				SearchControls ctls = new SearchControls();
				// The search covers searchPath and every entry below it; with searchField "uid"
				// and login "JDUPONT" the filter becomes (uid=JDUPONT).
				ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				// the login is passed as a filter argument so that JNDI escapes it
				NamingEnumeration e = ctx.search(searchPath, 
						"(" + searchField + "={0})", new Object[] { login }, ctls);
				
				// check result 
				if (e.hasMore()) {
					// Only the first result is used, and the first value of its distinguishedName
					// attribute becomes the DN. If that attribute is missing, the exception is
					// caught below and userDN stays null.
					SearchResult result = (SearchResult) e.next();
					userDN = result.getAttributes().get("distinguishedName").getAll().next()+"";
				}
			} catch (Exception e) {
				// Any failure of the admin bind or the search is only printed and leaves userDN
				// null, so the method returns false.
				System.out.println("PROBLEME DE PARAMETRAGE LDAP !!!! " + e.getMessage());
			} finally {
				try {
					if (ctx != null) {
						ctx.close();	
					}	
				} catch (Exception e) {
					
				}				
				
			}
			
			// Without an entry the method returns false before the access value is set on the
			// user.
			if (userDN == null) {
				return false;
			}	
			(ldapUser).setAuth(auth);
			// deuxieme test avec le vrai password
			env = new Hashtable();
			// The second bind is made as the found DN with the user's password. The bind
			// succeeding is itself the password check, and no operation runs on the context.
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, baseUrl);	
			env.put(Context.SECURITY_AUTHENTICATION, "simple");	
			env.put(Context.SECURITY_PRINCIPAL, userDN);
			env.put(Context.SECURITY_CREDENTIALS, password);
			try {
				ctx = new InitialDirContext(env);
			} catch (AuthenticationException e) {
				// Rejected credentials give false, and other errors are printed and give false
				// too.
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				try {
					if (ctx != null) {
						ctx.close();
					}
				} catch (Exception e) {
				}
			}
			return true;
		} else {
			// all other users are rejected by this authentication manager
			throw new AuthenticationConfigurationException("can only authenticate LdapUser");
		}
	}


	/**
	 * Throws unless the data layer is MySQL, and makes sure APHM_USERS exists so that later
	 * lookups find it. A DataConfigurationException is caught with no action.
	 */
	public LdapManager(MainWindow mainWindow) 
		throws AuthenticationConfigurationException, AuthenticationCancelationException 
	{
		super();
		setMainWindow(mainWindow);
		try {
			if (!(DataLayerManager.getImplementation() instanceof MySqlDataLayer)) {
				throw new AuthenticationConfigurationException(this.getAuthenticationManagerName()
							+ " can run only with mysql data layer");
			}
			// create the database access
				Connection con = null;
				MySqlDataLayer dataLayer = null;
				PreparedStatement ps = null;
				try {
					dataLayer = (MySqlDataLayer) DataLayerManager.getImplementation();
					con = dataLayer.getConnection();
					// create table if not exist
					String sql = "CREATE TABLE IF NOT EXISTS APHM_USERS (LOGIN VARCHAR(24) NOT NULL, ACCESS INT)";
					// IF NOT EXISTS makes this harmless when the table is already there, so every
					// construction can run it.
					ps = con.prepareStatement(sql);
					ps.executeUpdate();
				} catch (SQLException sqlEx) {
					throw new AuthenticationConfigurationException(sqlEx);
				} finally {
					try {if (ps != null) ps.close(); } catch (Throwable t) {;}
					if (con != null) {
						dataLayer.releaseConnection(con);
					}
				}
		} catch (DataConfigurationException dcEx) {
			
		}
	}


	public AuthChecker getChecker() {
		return this;
	}

	public AuthProvider getProvider() {
		if (this.provider == null) {
			this.provider = new LdapProvider(getMainWindow());
		}
		return this.provider;
	}


	public String getAuthenticationManagerName() {
		return "Authentification LDAP (AP-HM)";
	}
	
	@Override
	public void setProperties(Properties props) {
		super.setProperties(props);
		this.baseUrl = (String) this.getProperty("auth.ldap.baseUrl");
		this.adminLogin = (String) getProperty("auth.ldap.adminLogin");
		this.adminPassword = (String) getProperty("auth.ldap.adminPassword");
		this.searchPath = (String) getProperty("auth.ldap.searchPath");
		this.searchField = (String) getProperty("auth.ldap.searchField");
		// Only an admin password that is present is passed through unScramblePassword.
		if (this.adminPassword != null) {
			this.adminPassword = Scramble.unScramblePassword(this.adminPassword);
		}
	}

}

/*
 * Authenticates users with a simple LDAP bind, falling back to a local DGCP_USERS table that also
 * stores each login's role bitmask. The constructor creates the table, seeds a first account
 * through an interactive prompt when the table is empty, and then reads the three LDAP parameters.
 * createUser binds to LDAP or checks a hashed local password, then turns the stored ACCESS integer
 * into role names. A login that passes LDAP but has no row is inserted with a default mask on
 * first sign-in. Admin users also get an Administration menu grafted onto the main window by
 * reflection.
 */
package fr.quanenix.finances.cp.obmevo.auth.dgcp;

import static fr.quanenix.finances.cp.obmevo.auth.ObmevoUser.ROLE_BROWSE;
import static fr.quanenix.finances.cp.obmevo.auth.ObmevoUser.ROLE_CLEAN;
import static fr.quanenix.finances.cp.obmevo.auth.ObmevoUser.ROLE_CONNECT;
import static fr.quanenix.finances.cp.obmevo.auth.ObmevoUser.ROLE_EXPORT;
import static fr.quanenix.finances.cp.obmevo.auth.ObmevoUser.ROLE_IMPORT;
import static fr.quanenix.finances.cp.obmevo.auth.ObmevoUser.ROLE_SEARCH;

import fr.quanenix.finances.dgfip.obmevo.auth.AuthEngine;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.Crypter;
import fr.quanenix.finances.dgfip.obmevo.data.DataConfigurationException;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.data.impl.pool.PoolManager;
import fr.quanenix.finances.dgfip.obmevo.data.impl.pool.SQLRuntimeException;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.JdbcUtils;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.PStmtBinder;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.RowMapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.regex.Matcher;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

public class DgcpAuthEngine implements AuthEngine
{
  private static final Logger logger = Logger.getLogger(DgcpAuthEngine.class);

  /**
   * Bit 12, value 4096, of the ACCESS mask; authenticateAdmin requires it, and rolesFromInt maps
   * it to ROLE_ADMIN.
   */
  public static final transient int ROLE_ADMIN_BIT = 1 << 12;
  public static final transient String ROLE_ADMIN = "DGCP_ADMIN";
  
  
  /**
   * Set once by the constructor from the data layer parameters; a missing value makes construction
   * fail, so these fields are non-null afterwards.
   */
  private String serviceProvider;
  private String ldapUrl;
  private String baseDn;
  
  public DgcpAuthEngine() throws SQLException, DataConfigurationException
  {
    Connection connection = null;
    try
    {
      connection = PoolManager.getInstance().getConnection();
      String sql = "CREATE TABLE IF NOT EXISTS DGCP_USERS (LOGIN VARCHAR(24) NOT NULL, PASSWORD VARCHAR(128), ACCESS INT, CONSTRAINT UN_LOGIN UNIQUE (LOGIN))";
      JdbcUtils.executeUpdate(connection, sql);
      
      // if empty, create the admin account
      long userCount = (Long)JdbcUtils.queryObject(connection, "SELECT COUNT(*) FROM DGCP_USERS", new RowMapper.ColToLongRowMapper());
      // The seeded mask 255 * 256 + 255 is 65535, which sets bits 0 to 15 and therefore includes
      // ROLE_ADMIN_BIT (4096), so the first account can log in through authenticateAdmin.
      if (userCount <= 0l)
      {
        NewAdmin na = new NewAdmin(null);
        if (na.run())
        {
          JdbcUtils.executeUpdate(connection, "INSERT INTO DGCP_USERS(LOGIN,PASSWORD,ACCESS) VALUES (?,?,?)", 
            new PStmtBinder.SimplePStmtBinderBuilder().
            add(na.getNewLogin()).
            add(Crypter.cryptPassword(na.getNewPassword())).
            add(255 * 256 + 255).
            toPStmtBinder());
        }
        else
        {
          // Declining the first-admin prompt ends the whole JVM, since no one could administer an
          // empty table.
          System.exit(0);
        }
      }
    }
    finally
    {
      PoolManager.getInstance().releaseConnection(connection);
    }
    // Parameters are read only after the connection is released, so a missing parameter throws
    // without leaking a pooled connection.
    serviceProvider = DataLayerManager.getImplementation().getParameterValue("auth.ldap.service.provider");
    ldapUrl = DataLayerManager.getImplementation().getParameterValue("auth.ldap.server.url");
    baseDn = DataLayerManager.getImplementation().getParameterValue("auth.ldap.userDn");

    if (serviceProvider == null)
      throw new RuntimeException("you must configure service provider in auth.ldap.service.provider parameter");
    if (ldapUrl == null)
      throw new RuntimeException("You must configure ldap server url in auth.ldap.server.url parameter");
    if (baseDn == null)
      throw new RuntimeException("You must configure the base dn in auth.ldap.userDn parameter");
    
  }
  
  public boolean isLoginRequired()
  {
    return true;
  }

  public boolean isPasswordRequired()
  {
    return true;
  }

  /**
   * Returns null when both checks fail. A success always yields a user whose roles come from
   * DGCP_USERS, and any SQL or other failure is rethrown unchecked.
   */
  public ObmevoUser createUser(String login, String password)
  {
    ObmevoUser toReturn = null;
    Connection connection = null;
    try
    {
      connection = PoolManager.getInstance().getConnection();
      
      // LDAP is tried first; the local table only admits accounts that hold the admin bit, so
      // ordinary users depend on the directory.
      if (!authenticateLDAP(login, password) && !authenticateAdmin(connection, login, password))
      {
        return null;
      }
      else
      {
        Integer rolesAsInt = getRolesAsInt(connection, login);
        if (rolesAsInt == null)
        {
          // EXPORT, BROWSE, SEARCH and CONNECT but not IMPORT, CLEAN or admin.
          rolesAsInt = DlgAdminUsers.DEFAULT_ACCESS;
          JdbcUtils.executeUpdate(connection, 
            "INSERT INTO DGCP_USERS (LOGIN, ACCESS) VALUES (?, ?)", 
            new PStmtBinder.SimplePStmtBinderBuilder().add(login).add(rolesAsInt).toPStmtBinder());
          // The new row is committed explicitly when the pooled connection is not in auto-commit
          // mode; otherwise it could be lost once the connection returns to the pool.
          if (!connection.getAutoCommit())
            connection.commit();
        }
        toReturn = new ObmevoUser.SimpleObmevoUserImpl(login, login, false, rolesFromInt(rolesAsInt), true, null, true, null);
        // The checked names are the ones rolesFromInt produces, so the menu appears only when both
        // the connect bit and bit 12 are set.
        if (toReturn.hasRole("CONNECT") && toReturn.hasRole(ROLE_ADMIN))
        {
          insertAdminMenu();
        }
      }
    }
    catch (SQLException sqle)
    {
      throw new SQLRuntimeException(sqle);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
    finally
    {
      PoolManager.getInstance().releaseConnection(connection);
    }
    return toReturn;
  }
  
  /**
   * Returns null when the login has no row; LOGIN is unique, so at most one row matches.
   */
  private Integer getRolesAsInt(Connection connection, String login) throws SQLException
  {
    return (Integer)JdbcUtils.queryObject(connection, 
      "SELECT ACCESS FROM DGCP_USERS WHERE LOGIN = ?", 
      new RowMapper.ColToIntegerRowMapper(), 
      new PStmtBinder.SimplePStmtBinderBuilder().add(login).toPStmtBinder());
  }
  
  private boolean authenticateLDAP(String login, String password) throws DataConfigurationException
  {
    // an empty password would make a simple bind anonymous, which always succeeds
    if (password == null || password.length() == 0)
      return false;
    DirContext dctx = null;
    Hashtable<String, String> env = new Hashtable<String, String>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, serviceProvider);
    env.put(Context.PROVIDER_URL, ldapUrl);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");

    // baseDn is a template in which every %LOGIN% is replaced; quoteReplacement keeps any $ or \
    // in the login literal. For example "uid=%LOGIN%,ou=people" with login "jdoe" gives
    // "uid=jdoe,ou=people".
    String userDn = baseDn.replaceAll("%LOGIN%", Matcher.quoteReplacement(login));
    env.put(Context.SECURITY_PRINCIPAL, userDn);
    env.put(Context.SECURITY_CREDENTIALS, password);
    
    try 
    { 
      // Create initial context
      dctx = new InitialDirContext(env); 
      // Opening the context performs the bind, so reaching here means the credentials were
      // accepted; the context is closed at once because only that outcome matters.
      dctx.close();
      return true;
    }
    catch (AuthenticationException aEx)
    {
      return false;
    }
    catch (NamingException naEx)
    {
      // Any other naming failure, such as an unreachable server, also counts as not authenticated,
      // so createUser moves on to the local check.
      return false;
    }
  }

  private boolean authenticateAdmin(Connection con, String login, String password) throws SQLException
  {
    Integer rolesAsInt = 
      (Integer)JdbcUtils.queryObject(con, "SELECT ACCESS FROM DGCP_USERS WHERE LOGIN = ? AND PASSWORD = ?", 
                                     new RowMapper.ColToIntegerRowMapper(),
                                     new PStmtBinder.SimplePStmtBinderBuilder().
                                     add(login).add(Crypter.cryptPassword(password)).
                                     toPStmtBinder());
    // Rows created on first LDAP login have a NULL password, which never equals the bound hash, so
    // only seeded or password-set accounts can pass here.
    return (rolesAsInt != null && (rolesAsInt & ROLE_ADMIN_BIT) > 0);
  }

  @Override
  public boolean modifyPassword(String login, String password) throws SQLException
  {
    Connection connection = null;
    try
    {
      connection = PoolManager.getInstance().getConnection();
      // True only when exactly one row changed; an unknown login updates zero rows and yields
      // false.
      return JdbcUtils.executeUpdate(connection,
                                     "UPDATE DGCP_USERS SET PASSWORD = ? WHERE LOGIN = ?",
                                     new PStmtBinder.SimplePStmtBinderBuilder().add(Crypter.cryptPassword(password)).add(login).
                                     toPStmtBinder()).getCountUpdated() == 1;
    }
    finally
    {
      PoolManager.getInstance().releaseConnection(connection);
    }
  }
  
  public void updateAuthUser(String login, Integer access) throws SQLException {
		Connection connection = null;
		try {
			connection = PoolManager.getInstance().getConnection();
			JdbcUtils.executeUpdate(connection,
					"UPDATE DGCP_USERS SET ACCESS = ? WHERE LOGIN = ?",
					new PStmtBinder.SimplePStmtBinderBuilder().add(access).add(login)
							.toPStmtBinder()).getCountUpdated();
		} finally {
			PoolManager.getInstance().releaseConnection(connection);
		}

	}
  
	@Override
	public boolean create(String login,Integer rolesAsInt) throws SQLException {
		Connection connection = null;
		boolean toReturn = true;
		try {
			connection = PoolManager.getInstance().getConnection();
			// True when the row is inserted. An SQLException, such as a duplicate LOGIN rejected
			// by UN_LOGIN, yields false through the catch below.
			return JdbcUtils.executeUpdate(connection,
					"INSERT INTO DGCP_USERS (LOGIN, ACCESS) VALUES (?,?)",
					new PStmtBinder.SimplePStmtBinderBuilder().add(login).add(rolesAsInt)
							.toPStmtBinder()).getCountUpdated() == 1;
		} catch (SQLException sqle) {
			toReturn = false;
		} finally {
			PoolManager.getInstance().releaseConnection(connection);
		}
		return toReturn;
	}
	
  protected void insertAdminMenu()
  {
    // Reflexive mode (sorry about this crappy stuff...)
    boolean doNotStop = false;
    Class clazz = null;
    Object instance = null;
    try
    {
      // The window class is looked up by name and its static getInstance is invoked; any failure,
      // or a null instance, leaves doNotStop false and adds nothing.
      clazz = Class.forName("fr.quanenix.finances.cp.obmevo.ui.MainWindow");
      Method meth = clazz.getMethod("getInstance");
      instance = meth.invoke(null);
      doNotStop = instance != null;
    }
    catch (NullPointerException npEx) {}
    catch (Throwable t) {}
    if (doNotStop)
    {
      final Object inst = instance;
      JMenu adminMenu = new JMenu("Administration");
      JMenuItem item = new JMenuItem("Gestion des utlisateurs...");
      item.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // The window instance is cast to JFrame to serve as the dialog's owner.
          new DlgAdminUsers((JFrame)inst);
        }
      });
      adminMenu.add(item);
      JMenuBar mBar = null;
      try
      {
        Method meth = clazz.getMethod("getJMenuBar");
        mBar = (JMenuBar)meth.invoke(inst);
      }
      catch (Throwable t) {}
      if (mBar != null)
      {
        // The last menu is taken and re-added after the new one; Swing moves an already-added
        // component, so [File, Edit, Help] becomes [File, Edit, Administration, Help].
        int mnuCount = mBar.getMenuCount();
        JMenu helpMenu = mBar.getMenu(mnuCount - 1);
        mBar.add(adminMenu);
        mBar.add(helpMenu);
        try
        {
          // The modified bar is set back on the window so the change is applied.
          Method meth = clazz.getMethod("setJMenuBar", JMenuBar.class);
          meth.invoke(inst, mBar);
        }
        catch (Throwable t) {}
      }
    }
  }
  
  /**
   * Each role bit set in the mask adds its name; unknown bits are ignored, and 0 gives an empty
   * set. For example, 4096 alone yields only ROLE_ADMIN.
   */
  private Collection<String> rolesFromInt(int rolesAsInt)
  {
    Set toReturn = new HashSet();
    if ((rolesAsInt & ROLE_BROWSE) > 0)
      toReturn.add("BROWSE");
    if ((rolesAsInt & ROLE_CLEAN) > 0)
      toReturn.add("CLEAN");
    if ((rolesAsInt & ROLE_CONNECT) > 0)
      toReturn.add("CONNECT");
    if ((rolesAsInt & ROLE_EXPORT) > 0)
      toReturn.add("EXPORT");
    if ((rolesAsInt & ROLE_IMPORT) > 0)
      toReturn.add("IMPORT");
    if ((rolesAsInt & ROLE_SEARCH) > 0)
      toReturn.add("SEARCH");
    if ((rolesAsInt & ROLE_ADMIN_BIT) > 0)
    	toReturn.add(ROLE_ADMIN);
    return toReturn;
  }
}

/*
 * Authenticates a user by binding to an LDAP directory with their own credentials, then derives
 * permissions from which configured entries that bind can read. The constructor loads the server
 * URL and three DN templates from the data layer configuration. createUser substitutes the
 * escaped, upper-cased login into each template, binds, and probes the read and write entries. A
 * user is returned only if at least one probe succeeds; otherwise the result is null.
 */
package fr.quanenix.finances.cp.obmevo.auth.ldap;

import fr.quanenix.finances.dgfip.obmevo.auth.AuthEngine;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.data.DataConfigurationException;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.Rdn;

public class LdapAuthEngineImpl
  implements AuthEngine
{
  /**
   * DN templates holding a %LOGIN% placeholder; a null read or write template means that
   * permission set is never granted.
   */
  private String baseUrl = null, userDN=null,
    readAccessDN=null, writeAccessDN=null;
  
  public LdapAuthEngineImpl()
    throws DataConfigurationException
  {
    baseUrl = DataLayerManager.getImplementation().getParameterValue("auth.ldap.baseUrl");
    userDN = DataLayerManager.getImplementation().getParameterValue("auth.ldap.userDN");
    readAccessDN = DataLayerManager.getImplementation().getParameterValue("auth.ldap.readAccessDN");
    writeAccessDN = DataLayerManager.getImplementation().getParameterValue("auth.ldap.writeAccessDN");
  }
  
  public boolean isLoginRequired()
  {
    return true;
  }

  public boolean isPasswordRequired()
  {
    return true;
  }

  public ObmevoUser createUser( String login, String password )
  {
    // un mot de passe vide provoquerait un bind anonyme
    if(password == null || password.isEmpty())
    {
      return null;
    }
    
    // Escaping keeps DN special characters in the login from changing the DN structure, e.g. "a,b"
    // becomes "A\,B".
    String dnLogin = Rdn.escapeValue(login.toUpperCase());
    String bindDN = userDN.replace("%LOGIN%", dnLogin);
    String readDN = readAccessDN == null ? 
        null : readAccessDN.replace("%LOGIN%", dnLogin);
    String writeDN = writeAccessDN == null ? 
        null : writeAccessDN.replace("%LOGIN%", dnLogin);
    
    Hashtable<String, String> ht = new Hashtable<String, String>();
    // tentative de connexion avec les informations fournies
    ht.put(Context.INITIAL_CONTEXT_FACTORY,
           "com.sun.jndi.ldap.LdapCtxFactory");
    ht.put(Context.SECURITY_AUTHENTICATION,
           "simple");
    ht.put(Context.SECURITY_PRINCIPAL,
           bindDN );
    ht.put(Context.SECURITY_CREDENTIALS,
           password); 
    ht.put(Context.PROVIDER_URL,
           baseUrl);
    // pas de pooling
    ht.put("com.sun.jndi.ldap.connect.pool",    
           "false");
    // délai d'expiration de la connexion : 60 s      
    ht.put("com.sun.jndi.ldap.connect.timeout", 
           Integer.toString(1 * 60 * 1000));
  
    Collection auths = new HashSet(); 
    
    try
    {
      // Building the context performs the simple bind, so a wrong password throws here and skips
      // both probes, leaving auths empty.
      DirContext context = new InitialDirContext(ht);
      
      try
      {
        // Each probe has its own catch so a failed read check does not prevent the write check.
        Attributes readAttributes = readDN == null ? null : context.getAttributes( readDN );
        if(readAttributes != null && readAttributes.size() > 0)
        {
          auths.add("CONNECT");
          auths.add("BROWSE");
          auths.add("SEARCH");
          auths.add("EXPORT");
        }
      }
      catch(NamingException e)
      {
        e.printStackTrace();
      }
      
      try
      {
        Attributes writeAttributes = writeDN == null ? null : context.getAttributes( writeDN );
        if(writeAttributes != null && writeAttributes.size() > 0)
        {
          // Write access adds only CLEAN and IMPORT, so a user with write but no read access gets
          // no CONNECT.
          auths.add("CLEAN");
          auths.add("IMPORT");
        }
      }
      catch(NamingException e)
      {
        e.printStackTrace();
      }
      
      context.close();
    }
    catch(NamingException e)
    {
      e.printStackTrace();
    }
    
    // A successful bind with neither probe succeeding still returns null; the user keeps the login
    // as typed, not the upper-cased form.
    if(! auths.isEmpty())
    {
      return new ObmevoUser.SimpleObmevoUserImpl(login, login,
        false, auths, true, null, true, null);
    }
    return null;
  }
}

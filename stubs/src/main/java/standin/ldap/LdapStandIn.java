/*
 * Stand-in for the LDAP / Active Directory server: an in-memory LDAP server (UnboundID) on loopback,
 * filled from an LDIF file (stubs/ldap/obmevo.ldif). No schema checking, so the Active Directory
 * attributes (objectGUID, userPrincipalName, memberOf, whenChanged, distinguishedName...) are kept as
 * given. As Active Directory does, a simple bind may name the account by its userPrincipalName
 * (jdupont@obmevo.local) instead of its DN.
 *
 *   java -cp ... standin.ldap.LdapStandIn [port] [ldif]      (defaults: 10389, stubs/ldap/obmevo.ldif)
 */
package standin.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.StaticUtils;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Date;

public class LdapStandIn {

	public static final String BASE_DN = "dc=obmevo,dc=local";
	public static final int DEFAULT_PORT = 10389;
	public static final String DEFAULT_LDIF = "stubs/ldap/obmevo.ldif";

	private final InMemoryDirectoryServer server;

	/** starts the server on 127.0.0.1:port (0: a free port), filled from the LDIF file */
	public LdapStandIn(int port, String ldifFile) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
		// the RootDSE time that the AD synchronisation reads (the start time of the stand-in)
		config.setCustomRootDSEAttributes(Collections.singletonList(new Attribute("currentTime", StaticUtils.encodeGeneralizedTime(new Date()))));
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
				String name = request.getRequest().getBindDN();
				if (name.indexOf('@') > 0 && !DN.isValidDN(name)) {
					SearchResultEntry entry = server.searchForEntry(BASE_DN, SearchScope.SUB, Filter.createEqualityFilter("userPrincipalName", name));
					if (entry != null) {
						request.setRequest(new SimpleBindRequest(entry.getDN(), request.getRequest().getPassword().getValue()));
					}
				}
			}
		});
		server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, ldifFile);
		server.startListening();
	}

	public int getPort() {
		return server.getListenPort();
	}

	/** ldap://127.0.0.1:port */
	public String getUrl() {
		return "ldap://127.0.0.1:" + getPort();
	}

	public void stop() {
		server.shutDown(true);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		String ldif = args.length > 1 ? args[1] : DEFAULT_LDIF;
		LdapStandIn standIn = new LdapStandIn(port, ldif);
		System.out.println("LDAP stand-in on " + standIn.getUrl() + " (" + BASE_DN + ", " + ldif + ")");
	}
}

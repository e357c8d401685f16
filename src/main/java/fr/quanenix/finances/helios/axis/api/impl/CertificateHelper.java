/*
 * Reads the client certificate named by the client_certificate setting, looking first on the
 * classpath and then on disk, and returns the CN from its subject name.
 */
package fr.quanenix.finances.helios.axis.api.impl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import fr.quanenix.finances.helios.axis.api.Configuration;
import fr.quanenix.finances.helios.axis.api.conf.ApiProps;

/**
 * Lecture du CN du certificat client désigné par {@link ApiProps#client_certificate}.
 */
public class CertificateHelper {

	/** le CN du sujet du certificat client, null si aucun certificat n'est configuré */
	public static String extractCNFromCertificate() {
		String file = Configuration.get(ApiProps.client_certificate);
		if (file == null) {
			return null;
		}
		InputStream fromClasspath = CertificateHelper.class.getClassLoader().getResourceAsStream(file);
		// Whichever stream is opened is closed by the try block. Any failure, such as a missing
		// file or content that is not an X.509 certificate, becomes a RuntimeException naming the
		// file.
		try (InputStream is = fromClasspath != null ? fromClasspath : new FileInputStream(file)) {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
			// The first RDN of type CN in LdapName order is returned; a subject with no CN gives
			// null.
			for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					return rdn.getValue().toString();
				}
			}
			return null;
		} catch (Exception e) {
			throw new RuntimeException("Unable to read client certificate [" + file + "]", e);
		}
	}
}

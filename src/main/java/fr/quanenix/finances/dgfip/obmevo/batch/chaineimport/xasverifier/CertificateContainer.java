/*
 * Holds a fixed list of X.509 certificates, either read from every non-directory entry of a zip
 * fetched from a URL or copied from a collection. It hands them out in the forms certificate
 * checks need: split into self-signed roots and the rest, as a JKS trust store, as a collection
 * CertStore, or tested for membership by encoding. No method changes the list after construction.
 */
package fr.quanenix.finances.dgfip.obmevo.batch.chaineimport.xasverifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Un ensemble de certificats X.509 : ceux d'un zip (chaque fichier du zip, en DER ou PEM, peut en
 * contenir plusieurs) ou d'une collection.
 */
class CertificateContainer {

	private final List<X509Certificate> certificates;

	private CertificateContainer(Collection<X509Certificate> certificates) {
		// The list is copied, so later changes to the caller's collection do not change this set.
		this.certificates = new ArrayList<X509Certificate>(certificates);
	}

	static CertificateContainer fromZipURL(URL zipUrl) throws IOException, GeneralSecurityException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		try (ZipInputStream zis = new ZipInputStream(zipUrl.openStream())) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}
				// Each entry is read whole into memory and parsed from its own byte stream, so one
				// entry may hold several concatenated certificates. An entry that is not a
				// certificate makes generateCertificates throw, and the whole load fails.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				zis.transferTo(baos);
				try (InputStream is = new ByteArrayInputStream(baos.toByteArray())) {
					for (Certificate c : cf.generateCertificates(is)) {
						certs.add((X509Certificate) c);
					}
				}
			}
		}
		return new CertificateContainer(certs);
	}

	static CertificateContainer fromCollection(Collection<X509Certificate> certificates) {
		return new CertificateContainer(certificates);
	}

	/** les certificats auto-signés (racines) */
	Collection<X509Certificate> extractRootCertificates() {
		List<X509Certificate> ret = new ArrayList<X509Certificate>();
		for (X509Certificate c : certificates) {
			if (isSelfSigned(c)) {
				ret.add(c);
			}
		}
		return ret;
	}

	/** les autres (intermédiaires) */
	Collection<X509Certificate> extractNotRootCertificates() {
		List<X509Certificate> ret = new ArrayList<X509Certificate>();
		for (X509Certificate c : certificates) {
			if (!isSelfSigned(c)) {
				ret.add(c);
			}
		}
		return ret;
	}

	private static boolean isSelfSigned(X509Certificate c) {
		// A certificate counts as a root only if its subject equals its issuer and its signature
		// checks with its own public key. A certificate with matching names but signed by another
		// key is treated as an intermediate.
		if (!c.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
			return false;
		}
		try {
			c.verify(c.getPublicKey());
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	/** un magasin JKS dont chaque certificat est une entrée de confiance */
	KeyStore buildJKSKeyStore() throws IOException, GeneralSecurityException {
		KeyStore ks = KeyStore.getInstance("JKS");
		// Loading with null initialises an empty store, which must be done before any entry can be
		// added.
		ks.load(null, null);
		int i = 0;
		for (X509Certificate c : certificates) {
			// Aliases are cert0, cert1 and so on in list order, so a certificate present twice
			// gets two entries.
			ks.setCertificateEntry("cert" + (i++), c);
		}
		return ks;
	}

	CertStore buildCertStore() throws GeneralSecurityException {
		return CertStore.getInstance("Collection", new CollectionCertStoreParameters(certificates));
	}

	/** vrai si ce certificat (le même encodage) est dans l'ensemble */
	boolean contains(X509Certificate certificate) throws CertificateEncodingException {
		byte[] encoded = certificate.getEncoded();
		for (X509Certificate c : certificates) {
			// Compares the DER bytes, so two certificate objects from different sources match
			// whenever their encodings are identical.
			if (Arrays.equals(encoded, c.getEncoded())) {
				return true;
			}
		}
		return false;
	}
}

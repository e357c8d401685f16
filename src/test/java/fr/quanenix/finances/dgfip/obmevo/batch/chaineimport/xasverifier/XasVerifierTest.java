/*
 * Tests the XasVerifier batch with a certificate set built once per class: a root CA, an
 * intermediate CA, two signers under the intermediate, and a self-signed stranger. Each test
 * writes trustChains.zip and trustSigners.zip with trust. It then creates the input, output, error
 * and archive folders with dirs, drops .xas zips into the input folder, runs the batch through
 * BatchRunner with props, and checks which files reach which folder. xas builds signed archives
 * with xades4j and StdResourceResolver, and zip builds archives with the wrong entries.
 */
package fr.quanenix.finances.dgfip.obmevo.batch.chaineimport.xasverifier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.quanenix.finances.dgfip.obmevo.batch.BatchRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import xades4j.production.DataObjectReference;
import xades4j.production.SignedDataObjects;
import xades4j.production.XadesBesSigningProfile;
import xades4j.providers.impl.DirectKeyingDataProvider;

/**
 * Le batch XasVerifier lancé par BatchRunner : la signature XAdES du .xad et la confiance dans son
 * signataire (chaînes de trustChains.zip, signataires de trustSigners.zip), faites ici.
 */
public class XasVerifierTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static KeyPair rootKeys, interKeys, signerKeys, otherSignerKeys, strangerKeys;
	private static X509Certificate root, inter, signer, otherSigner, stranger;
	/**
	 * A static counter, so every certificate made in this class gets its own serial number.
	 */
	private static int serial = 1;

	@BeforeClass
	public static void makeTrustMaterial() throws Exception {
		rootKeys = keys();
		interKeys = keys();
		signerKeys = keys();
		otherSignerKeys = keys();
		strangerKeys = keys();
		// The root signs itself, the root signs the intermediate, and the intermediate signs both
		// signers.
		root = cert("CN=AC Racine", rootKeys.getPublic(), "CN=AC Racine", rootKeys.getPrivate(), true);
		inter = cert("CN=AC Intermediaire", interKeys.getPublic(), "CN=AC Racine", rootKeys.getPrivate(), true);
		signer = cert("CN=Signataire", signerKeys.getPublic(), "CN=AC Intermediaire", interKeys.getPrivate(), false);
		otherSigner = cert("CN=Autre signataire", otherSignerKeys.getPublic(), "CN=AC Intermediaire", interKeys.getPrivate(), false);
		// auto-signé, hors des chaînes de confiance
		stranger = cert("CN=Inconnu", strangerKeys.getPublic(), "CN=Inconnu", strangerKeys.getPrivate(), false);
	}

	@Test
	public void signedXasGoesOutTamperedOneIsRefused() throws Exception {
		trust(new X509Certificate[] { root, inter }, new X509Certificate[] { signer });
		File[] d = dirs();
		byte[] content = "contenu de l'archive".getBytes(StandardCharsets.UTF_8);
		xas(new File(d[0], "bon.xas"), "bon.xar", content, content, signer, signerKeys.getPrivate());
		// The signature covers the original bytes, but the zip carries other bytes, so the digest
		// check must fail.
		xas(new File(d[0], "altere.xas"), "altere.xar", content, "contenu modifie".getBytes(StandardCharsets.UTF_8), signer, signerKeys.getPrivate());

		BatchRunner.run(new String[] { XasVerifier.class.getName(), props(d, true).getPath() });

		// The good .xar is extracted to output and the .xas is archived (archive.xas=true). The
		// tampered one goes to error with no .xar, and the input folder ends empty.
		assertArrayEquals(content, Files.readAllBytes(new File(d[1], "bon.xar").toPath()));
		assertTrue(new File(d[3], "bon.xas").exists());
		assertTrue(new File(d[2], "altere.xas").exists());
		assertFalse(new File(d[1], "altere.xar").exists());
		assertEquals(0, d[0].list().length);
	}

	@Test
	public void refusesSignersOutsideTrust() throws Exception {
		// stranger is a listed signer but chains to no trusted CA; otherSigner chains to the CA
		// but is not listed.
		trust(new X509Certificate[] { root, inter }, new X509Certificate[] { signer, stranger });
		File[] d = dirs();
		byte[] content = "x".getBytes(StandardCharsets.UTF_8);
		// chaîné à l'AC de confiance mais absent des signataires reconnus
		xas(new File(d[0], "autre.xas"), "autre.xar", content, content, otherSigner, otherSignerKeys.getPrivate());
		// reconnu comme signataire mais sans chaîne de confiance
		xas(new File(d[0], "inconnu.xas"), "inconnu.xar", content, content, stranger, strangerKeys.getPrivate());

		BatchRunner.run(new String[] { XasVerifier.class.getName(), props(d, false).getPath() });

		assertEquals(0, d[1].list().length);
		assertTrue(new File(d[2], "autre.xas").exists());
		assertTrue(new File(d[2], "inconnu.xas").exists());
	}

	@Test
	public void refusesArchivesOfWrongShape() throws Exception {
		trust(new X509Certificate[] { root, inter }, new X509Certificate[] { signer });
		File[] d = dirs();
		zip(new File(d[0], "deuxxar.xas"), new String[] { "a.xar", "b.xar", "a.xad" });
		zip(new File(d[0], "sansxad.xas"), new String[] { "a.xar" });
		// An entry name that climbs out of the folder; the check below confirms that nothing is
		// written next to the input folder.
		zip(new File(d[0], "evasion.xas"), new String[] { "../evasion.xar", "a.xad" });

		BatchRunner.run(new String[] { XasVerifier.class.getName(), props(d, false).getPath() });

		assertEquals(0, d[1].list().length);
		assertEquals(3, d[2].list().length);
		assertFalse(new File(d[0].getParentFile(), "evasion.xar").exists());
		assertEquals(0, d[0].list().length);
	}

	// ------------------------------------------------------------------ données

	private static KeyPair keys() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	private static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey issuerKey, boolean ca) throws Exception {
		Date now = new Date();
		// Validity runs from one day before now to 365 days after, so the certificates are already
		// valid when the test runs.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial++),
				new Date(now.getTime() - 86400000L), new Date(now.getTime() + 86400000L * 365), new X500Name(subject), key);
		// Critical basic constraints mark only the two CAs as able to sign certificates.
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	/** écrit trustChains.zip et trustSigners.zip là où XasVerifier les cherche dans le class path */
	private static void trust(X509Certificate[] chains, X509Certificate[] signers) throws Exception {
		// The test classes folder from the code source; this works only when the classes are a
		// folder, not a jar.
		File classes = new File(XasVerifierTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File dir = new File(classes, "fr/quanenix/finances/dgfip/obmevo/batch/chaineimport/xasverifier/resources");
		dir.mkdirs();
		certZip(new File(dir, "trustChains.zip"), chains);
		certZip(new File(dir, "trustSigners.zip"), signers);
	}

	private static void certZip(File f, X509Certificate[] certs) throws Exception {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f))) {
			for (int i = 0; i < certs.length; i++) {
				zos.putNextEntry(new ZipEntry("cert" + i + ".cer"));
				// Each certificate is stored DER-encoded, as cert0.cer, cert1.cer and so on.
				zos.write(certs[i].getEncoded());
				zos.closeEntry();
			}
		}
	}

	/** entrée, sortie, erreur, archive */
	private File[] dirs() throws IOException {
		// newFolder with a name throws if the folder exists, so dirs can be called once per test.
		return new File[] { tmp.newFolder("cft"), tmp.newFolder("xar"), tmp.newFolder("erreur"), tmp.newFolder("archive") };
	}

	private File props(File[] d, boolean archive) throws IOException {
		// props uses a fixed file name for the same reason, so it too runs once per test.
		File f = tmp.newFile("xas-verifier.properties");
		try (FileWriter w = new FileWriter(f)) {
			w.write("cft.dir=" + d[0] + "\nxar.out=" + d[1] + "\nxas.error=" + d[2] + "\narch.dir=" + d[3] + "\narchive.xas=" + archive + "\n");
		}
		return f;
	}

	/** un .xas : le .xar (contenu remis dans le zip) et le .xad signant le contenu signé */
	private void xas(File xas, String xarName, byte[] signedContent, byte[] zippedContent, X509Certificate cert, PrivateKey key) throws Exception {
		File work = tmp.newFolder();
		// The signed bytes are written under the .xar name, in a folder the resolver is told
		// about.
		Files.write(new File(work, xarName).toPath(), signedContent);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();
		// Called on the class, so the folder is held outside the resolver instance; the finally
		// ends the process even when signing throws.
		StdResourceResolver.startSigningProcess(work);
		try {
			new XadesBesSigningProfile(new DirectKeyingDataProvider(cert, key)).newSigner()
					.sign(new SignedDataObjects(new DataObjectReference(xarName)).withResourceResolver(new StdResourceResolver()), doc);
		} finally {
			StdResourceResolver.endSigningProcess();
		}
		ByteArrayOutputStream xad = new ByteArrayOutputStream();
		// The signed DOM is serialised to bytes to become the .xad entry.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xad));
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(xas))) {
			zos.putNextEntry(new ZipEntry(xarName));
			zos.write(zippedContent);
			// The .xad takes the .xar name with its extension changed.
			zos.putNextEntry(new ZipEntry(xarName.replace(".xar", ".xad")));
			zos.write(xad.toByteArray());
			zos.closeEntry();
		}
	}

	private static void zip(File f, String[] names) throws IOException {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f))) {
			for (String n : names) {
				zos.putNextEntry(new ZipEntry(n));
				// Each entry holds only its own name, so these archives test shape alone and carry
				// no real data or signature.
				zos.write(n.getBytes(StandardCharsets.UTF_8));
				zos.closeEntry();
			}
		}
	}
}

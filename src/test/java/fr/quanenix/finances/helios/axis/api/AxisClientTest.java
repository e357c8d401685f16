/*
 * Tests the client side of the encrypted document-access API. One test captures what
 * AxisQuery.main prints. The other generates an RSA key pair and a self-signed certificate, and
 * writes them as PEM files next to a properties file that the configuration finds through a system
 * property. It then encrypts a query with the client and initialises the server side with the
 * private key to decrypt it. Last, it checks the resulting Context and the URLs the client builds.
 */
package fr.quanenix.finances.helios.axis.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fr.quanenix.finances.helios.axis.api.algorithms.impl.RSAandAES;
import fr.quanenix.finances.helios.axis.api.conf.ApiProps;
import fr.quanenix.finances.helios.axis.api.impl.Context;
import fr.quanenix.finances.helios.axis.api.impl.ContextHelper;
import fr.quanenix.finances.helios.axis.api.type.AxisQuery;

public class AxisClientTest {

	/**
	 * The query string encrypted in the round-trip test; its CLE parameter is expected to be gone
	 * from the decrypted context.
	 */
	static final String QUERY = "CODEAPPL=1&IDUNIQUE=12345678900012_2012DEC00000001&EXTENSION=pdf"
			+ "&ENV=PJH&IDPOST=104009&CLE=CLE_DE_TEST";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes DER bytes as a PEM file named after the type with spaces turned into underscores
	 * (e.g. PUBLIC_KEY.pem), with MIME-wrapped base64 between the BEGIN and END lines; newFile
	 * fails on an existing name, so each type can be written only once per test.
	 */
	private File pem(String type, byte[] der) throws Exception {
		File f = tmp.newFile(type.replace(' ', '_') + ".pem");
		Files.write(f.toPath(), ("-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der)
				+ "\n-----END " + type + "-----\n").getBytes("US-ASCII"));
		return f;
	}

	@Test
	public void axisQueryMainPrintsTheSameUrlForEachForm() {
		// System.out is swapped for a buffer and restored in finally, so a failing main does not
		// leave the output redirected.
		PrintStream old = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bos, true));
		try {
			AxisQuery.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		// \R splits on any line-break style; of the three lines, the first and the third must be
		// the same URL.
		String[] lines = bos.toString().trim().split("\\R");
		assertEquals(3, lines.length);
		assertTrue(lines[0], lines[0].startsWith("http://axis.example/rest/context/1/12345678900012_2012DEC00000001/pdf?"));
		assertEquals(lines[0], lines[2]);
	}

	@Test
	public void encryptedContextRoundTripsWithTheServerKeyPair() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name subject = new X500Name("CN=client-test,O=Test");
		// Self-signed certificate valid for one day (86400000 ms); its CN, client-test, is
		// expected back as _CLIENT_CN in the decrypted query.
		byte[] cert = new JcaX509v3CertificateBuilder(subject, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L),
				subject, kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
		// The properties file holds a 60000 timeout and the paths of the public-key and
		// certificate PEMs; the system property that points the configuration at it stays set for
		// the rest of the JVM.
		File conf = tmp.newFile(Configuration.PROPERTY_FILE);
		Files.write(conf.toPath(), (ApiProps.timeout + "=60000\n" + ApiProps.crypt_server_public_key + "=" + pem("PUBLIC KEY", kp.getPublic().getEncoded())
				+ "\n" + ApiProps.client_certificate + "=" + pem("CERTIFICATE", cert) + "\n").getBytes("ISO-8859-1"));
		System.setProperty(Configuration.PROPERTY_FILE, conf.getPath());

		AxisClient api = AxisClientFactory.getApi();
		long before = System.currentTimeMillis();
		String crypted = api.encrypt(QUERY);
		// The ciphertext may use only letters, digits, "_" and "-", so it can go directly into a
		// URL path.
		assertTrue(crypted.matches("[A-Za-z0-9_-]+"));

		// The server side is set up with the private-key PEM only after encryption, and then turns
		// the string back into a Context.
		RSAandAES.initServer(pem("PRIVATE KEY", kp.getPrivate().getEncoded()).getPath());
		Context ctx = ContextHelper.fromString(crypted);
		assertEquals("1", ctx.getVersion());
		// The expiry must come at least the configured 60000 ms after the time read before
		// encrypting, and less than 300000 ms after it.
		assertTrue(ctx.getExpiry() >= before + 60000L && ctx.getExpiry() < before + 300000L);
		assertTrue(ctx.getAtlasQuery(), ctx.getAtlasQuery().contains("_CLIENT_CN=client-test"));
		assertTrue(ctx.getAtlasQuery(), !ctx.getAtlasQuery().contains("CLE="));

		assertEquals("http://axis.example/rest/doc/" + crypted, api.getDocumentUrl("axis.example", crypted));
		assertTrue(api.getDirectUrl("axis.example", QUERY).startsWith("https://axis.example/rest/direct/1/"));
	}
}

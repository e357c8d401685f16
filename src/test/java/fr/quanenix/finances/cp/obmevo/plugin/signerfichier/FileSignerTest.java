/*
 * Builds a PKCS12 keystore with the running JDK's keytool and a small namespaced XML file once per
 * class, then drives the signer returned by FileSignerFactory. The signer needs its calls in
 * order: load the keystore, choose the alias and its password, load the key, add filters, load the
 * input, then sign. Each signature is checked on its own with Santuario's XMLSignature and the
 * stored certificate, which separates edits to excluded parts from edits to signed ones.
 */
package fr.quanenix.finances.cp.obmevo.plugin.signerfichier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Signature d'un fichier XML par le signeur que rend FileSignerFactory, avec un magasin PKCS12
 * fait par keytool pour le test.
 */
public class FileSignerTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static File keystore;
  private static File entree;

  /**
   * Maps the prefix d to the test namespace so the filter //d:Annexe can be resolved; no reverse
   * lookup is offered.
   */
  private static final NamespaceContext NS = new NamespaceContext() {
    public String getNamespaceURI(String prefix) {
      return "d".equals(prefix) ? "urn:test:pes" : null;
    }

    public String getPrefix(String uri) {
      return null;
    }

    public Iterator<String> getPrefixes(String uri) {
      return Collections.emptyIterator();
    }
  };

  @BeforeClass
  public static void magasin() throws Exception {
    keystore = new File(tmp.getRoot(), "signataire.p12");
    // The store and its key get the same password; stderr is merged into stdout, and exit code 0
    // is required before the tests go on.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-alias", "signataire", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
        "-dname", "CN=Jean Test, OU=Tests, L=LYON, C=FR", "-storetype", "PKCS12",
        "-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret")
        .redirectErrorStream(true).start();
    assertEquals(0, p.waitFor());
    entree = tmp.newFile("pes.xml");
    Files.write(entree.toPath(), ("<d:PES xmlns:d=\"urn:test:pes\"><d:Montant V=\"100\"/>"
        + "<d:Annexe>libre</d:Annexe></d:PES>").getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Each call makes a new factory and signer, so no signer state passes from one test to the next;
   * both tests write to the same output path.
   */
  private static IFileSigner signeur(String motDePasse) throws Exception {
    FileSignerFactory sf = FileSignerFactory.newInstance();
    sf.setNsCtx(NS);
    IFileSigner signer = sf.newFileSigner();
    signer.setInputFile(entree);
    signer.setOutputFile(new File(tmp.getRoot(), "pes-signe.xml"));
    signer.setKeystoreFile(keystore);
    signer.setKeystorePassword(motDePasse);
    return signer;
  }

  private static boolean verifie(String xml) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed because the Signature element is looked up by its namespace
    // URI.
    dbf.setNamespaceAware(true);
    Document doc = dbf.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    Element sig = (Element) doc.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature").item(0);
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(Files.newInputStream(keystore.toPath()), "secret".toCharArray());
    // checkSignatureValue recomputes the digests of the signed parts and checks the signature
    // value with the certificate's public key.
    return new XMLSignature(sig, "").checkSignatureValue((X509Certificate) ks.getCertificate("signataire"));
  }

  /**
   * Signe en retirant d:Annexe des parties signées : la signature vérifie, elle vérifie encore
   * si l'annexe change et plus si le montant change.
   */
  @Test
  public void signeEtVerifie() throws Exception {
    IFileSigner signer = signeur("secret");
    signer.loadKeystore();
    assertTrue(signer.loadKsOK());
    signer.setAlias(signer.getAliases().nextElement());
    signer.setAliasPassword("secret");
    signer.loadAlias();
    assertTrue(signer.loadPkOK() && signer.algoIdOK());
    // getNomBonhomme returns the common name from the distinguished name given to keytool.
    assertEquals("Jean Test", signer.getNomBonhomme(signer.getAlias()));
    // Removes every d:Annexe from the signed content, which is why a changed annex text still
    // verifies.
    signer.addSubtractFilter("//d:Annexe");
    signer.loadInputFile();
    signer.sign();
    assertEquals(FileSigner.SIGN_GOOD, signer.getStatusAsSeverity());

    String signe = new String(Files.readAllBytes(signer.getOutputFile().toPath()), StandardCharsets.UTF_8);
    assertTrue(verifie(signe));
    assertTrue(verifie(signe.replace(">libre<", ">autre<")));
    // The amount is inside the signed content, so changing 100 to 900 must break the signature.
    assertFalse(verifie(signe.replace("V=\"100\"", "V=\"900\"")));
  }

  @Test
  public void mauvaisMotDePasseRefuse() throws Exception {
    IFileSigner signer = signeur("faux");
    try {
      // A wrong store password makes loadKeystore throw, and loadKsOK stays false afterwards.
      signer.loadKeystore();
      fail("mot de passe faux accepté");
    } catch (Exception attendu) {
      // refusé
    }
    assertFalse(signer.loadKsOK());
  }

  /** libxml2 n'a pas de signeur : la fabrique le dit au lieu de rendre un signeur nul. */
  @Test
  public void libxml2SansSigneur() {
    FileSignerFactory sf = FileSignerFactory.newInstance();
    // With USE_LIBXML2 set, newFileSigner throws an exception with a fixed message instead of
    // returning a signer.
    sf.setAttribute(FileSignerFactory.USE_LIBXML2, true);
    try {
      sf.newFileSigner();
      fail("signeur rendu");
    } catch (Exception e) {
      assertEquals("Aucun signeur de fichier disponible", e.getMessage());
    }
  }
}

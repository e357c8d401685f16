/*
 * Implements FileSigner with Apache XML Security. The calls are chained: loadInputFile parses the
 * input namespace-aware, loadKeystore opens the keystore, getAliases lists its entries, and
 * loadAlias loads one key and certificate and chooses the signature URI. sign then builds the
 * enveloped signature and writes outputFile. These calls share the document, keystore, key and
 * certificate fields, so sign depends on earlier successful calls. Each step reports its outcome
 * through the inherited setXxxOK flags. The per-alias accessors read certificate details for
 * display.
 */
package fr.quanenix.finances.cp.obmevo.plugin.signerfichier;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.XPath2FilterContainer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Signeur de fichier XML par Apache XML Security : signature enveloppée (XML-DSig) ajoutée en
 * dernier enfant de l'élément racine, avec la clé d'un magasin de clés. Les filtres XPath
 * (intersection puis soustraction, XPath Filter 2.0) choisissent les parties signées.
 */
public class APXSFileSigner extends FileSigner {

	private static final Logger logger = Logger.getLogger(APXSFileSigner.class);

	/** Préfixe d'un nom qualifié dans une expression XPath (pas un axe "::"). */
	private static final Pattern PREFIXE_XPATH = Pattern.compile("([A-Za-z_][\\w.\\-]*):(?!:)");

	static {
		// Initialises the library once, when the class loads, before any XMLSignature is built.
		Init.init();
	}

	private KeyStore keystore;
	private PrivateKey privateKey;
	private X509Certificate certificate;
	private Document document;

	public APXSFileSigner() {
	}

	public void loadInputFile() throws Exception {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newDefaultInstance();
			dbf.setNamespaceAware(true);
			// Namespace awareness is needed so the signature elements and the prefixes in the
			// XPath filters resolve against real namespaces.
			document = dbf.newDocumentBuilder().parse(inputFile);
			setParseOK(true);
		} catch (Exception e) {
			setParseOK(false);
			logger.error("Lecture du fichier " + inputFile + " impossible", e);
			throw e;
		}
	}

	public void loadKeystore() throws Exception {
		InputStream is = null;
		try {
			KeyStore ks = KeyStore.getInstance(getKeystoreType());
			is = new FileInputStream(keystoreFile);
			// With a null password the keystore is loaded without its integrity check.
			ks.load(is, keystorePassword == null ? null : keystorePassword.toCharArray());
			keystore = ks;
			setLoadKsOK(true);
		} catch (Exception e) {
			// A failed load drops any keystore loaded earlier, so later calls cannot use it.
			keystore = null;
			setLoadKsOK(false);
			logger.error("Chargement du magasin de clés " + keystoreFile + " impossible", e);
			throw e;
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	public Enumeration<String> getAliases() throws Exception {
		return keystore.aliases();
	}

	/**
	 * Unlike the other loaders, this method swallows errors, including a failed cast, and reports
	 * them only through the loadPkOK flag. The flag is true only when both key and certificate are
	 * present.
	 */
	public void loadAlias() {
		try {
			privateKey = (PrivateKey) keystore.getKey(alias,
					aliasPassword == null ? null : aliasPassword.toCharArray());
			certificate = (X509Certificate) keystore.getCertificate(alias);
			setLoadPkOK(privateKey != null && certificate != null);
		} catch (Exception e) {
			privateKey = null;
			certificate = null;
			setLoadPkOK(false);
			logger.error("Chargement de la clé d'alias " + alias + " impossible", e);
		}
		// RSA, DSA and EC keys map to their SHA-256 signature URIs. Any other algorithm, e.g.
		// "Ed25519", is stored by its raw name with algoIdOK false.
		if (loadPkOK()) {
			String keyAlgorithm = privateKey.getAlgorithm();
			String uri = null;
			if ("RSA".equals(keyAlgorithm)) {
				uri = XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256;
			} else if ("DSA".equals(keyAlgorithm)) {
				uri = XMLSignature.ALGO_ID_SIGNATURE_DSA_SHA256;
			} else if ("EC".equals(keyAlgorithm)) {
				uri = XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA256;
			}
			setAlgorithm(uri != null ? uri : keyAlgorithm);
			setAlgoIdOK(uri != null);
		}
	}

	public void sign() throws Exception {
		try {
			// The empty base URI and the Signature element appended as the root's last child make
			// this an enveloped signature that the transform below removes from the digest.
			XMLSignature sig = new XMLSignature(document, "", getAlgorithm());
			document.getDocumentElement().appendChild(sig.getElement());

			Transforms transforms = new Transforms(document);
			transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
			// The filter transform is added only when at least one list is non-empty. It holds all
			// the intersect expressions first, then the subtract expressions, each in list order.
			if (!intersectFilters.isEmpty() || !subtractFilters.isEmpty()) {
				List<String[]> filters = new ArrayList<String[]>();
				for (String xpath : intersectFilters) {
					filters.add(new String[] { XPath2FilterContainer.INTERSECT, xpath });
				}
				for (String xpath : subtractFilters) {
					filters.add(new String[] { XPath2FilterContainer.SUBTRACT, xpath });
				}
				NodeList xpaths = XPath2FilterContainer.newInstances(document, filters.toArray(new String[0][]));
				for (int i = 0; i < xpaths.getLength(); i++) {
					// Each XPath element receives the namespace declarations its expression needs,
					// so its prefixes resolve when the filter is evaluated.
					if (xpaths.item(i) instanceof Element) {
						declarePrefixes((Element) xpaths.item(i));
					}
				}
				transforms.addTransform(Transforms.TRANSFORM_XPATH2FILTER, xpaths);
			}
			transforms.addTransform(Transforms.TRANSFORM_C14N_OMIT_COMMENTS);
			// The empty URI references the whole document, digested with SHA-256 after enveloped
			// removal, filtering and canonicalization without comments.
			sig.addDocument("", transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
			// The certificate is embedded in KeyInfo.
			sig.addKeyInfo(certificate);
			sig.sign(privateKey);
			setSignOK(true);
		} catch (Exception e) {
			setSignOK(false);
			logger.error("Signature du fichier " + inputFile + " impossible", e);
			throw e;
		}
		// Reached only after a successful signature, since a signing error is rethrown. No
		// indentation is requested, because added whitespace would alter the signed content.
		try {
			Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
			t.transform(new DOMSource(document), new StreamResult(outputFile));
			setWriteOK(true);
		} catch (Exception e) {
			setWriteOK(false);
			logger.error("Ecriture du fichier " + outputFile + " impossible", e);
			throw e;
		}
	}

	/**
	 * Déclare sur l'élément XPath du filtre les préfixes que son expression emploie, d'après le
	 * contexte de noms donné par la fabrique.
	 */
	private void declarePrefixes(Element xpathElement) {
		// Without a namespace context from the base class, no declaration is added.
		if (nsCtx == null) {
			return;
		}
		Set<String> prefixes = new LinkedHashSet<String>();
		// For "//n:Bordereau/child::n:Ligne" the set receives "n" once; "child::" does not match
		// because the colon is followed by another colon.
		Matcher m = PREFIXE_XPATH.matcher(xpathElement.getTextContent());
		while (m.find()) {
			prefixes.add(m.group(1));
		}
		for (String prefix : prefixes) {
			String uri = nsCtx.getNamespaceURI(prefix);
			// Unknown prefixes and prefixes bound to no namespace are skipped.
			if (uri != null && !XMLConstants.NULL_NS_URI.equals(uri)) {
				xpathElement.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix, uri);
			}
		}
	}

	/**
	 * Returns null on any error, including an entry that is not an X.509 certificate.
	 */
	private X509Certificate getCertificate(String rawalias) {
		try {
			return (X509Certificate) keystore.getCertificate(rawalias);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String getDetails(String rawalias) {
		X509Certificate c = getCertificate(rawalias);
		// Without a certificate the raw alias itself is shown.
		return c == null ? rawalias : c.getSubjectX500Principal().getName(javax.security.auth.x500.X500Principal.RFC2253);
	}

	public String getNomBonhomme(String rawalias) {
		X509Certificate c = getCertificate(rawalias);
		if (c == null) {
			return rawalias;
		}
		try {
			// LdapName lists RDNs from right to left, so with several CNs the rightmost one in the
			// subject string is returned. Without a CN, or with an unreadable subject, the full
			// subject is returned.
			for (Rdn rdn : new LdapName(c.getSubjectX500Principal().getName()).getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					return rdn.getValue().toString();
				}
			}
		} catch (Exception e) {
			logger.debug("Sujet illisible pour " + rawalias, e);
		}
		return c.getSubjectX500Principal().getName();
	}

	public String getEmetteur(String rawalias) {
		X509Certificate c = getCertificate(rawalias);
		// Unlike getDetails and getNomBonhomme, this returns null instead of the alias when there
		// is no certificate.
		return c == null ? null : c.getIssuerX500Principal().getName();
	}

	public Date getDebutValidite(String rawalias) {
		X509Certificate c = getCertificate(rawalias);
		// The validity dates come from the certificate; they are null when the alias has none.
		return c == null ? null : c.getNotBefore();
	}

	public Date getFinValidite(String rawalias) {
		X509Certificate c = getCertificate(rawalias);
		return c == null ? null : c.getNotAfter();
	}
}

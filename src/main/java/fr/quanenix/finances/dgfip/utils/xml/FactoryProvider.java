package fr.quanenix.finances.dgfip.utils.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPathFactory;

import org.xml.sax.SAXException;

/**
 * Fabriques XML du programme : Saxon pour les transformations (XSLT 2, paramètres DOM), les
 * analyseurs et l'XPath DOM du JDK, tous attentifs aux espaces de noms. Les analyseurs ne chargent
 * ni entités ni DTD externes.
 */
public class FactoryProvider {

	private static final String[] EXTERNES = { "http://xml.org/sax/features/external-general-entities",
			"http://xml.org/sax/features/external-parameter-entities", "http://apache.org/xml/features/nonvalidating/load-external-dtd" };

	public static TransformerFactory getTransformerFactory() {
		return new net.sf.saxon.TransformerFactoryImpl();
	}

	public static SAXParserFactory getSaxParserFactory() {
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(true);
		try {
			for (String feature : EXTERNES) {
				f.setFeature(feature, false);
			}
		} catch (ParserConfigurationException | SAXException e) {
			throw new IllegalStateException(e);
		}
		return f;
	}

	public static DocumentBuilderFactory getDocumentBuilderFactory() {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		try {
			for (String feature : EXTERNES) {
				f.setFeature(feature, false);
			}
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		return f;
	}

	public static XPathFactory getXPathFactory() {
		return XPathFactory.newDefaultInstance();
	}
}

package fr.quanenix.finances.dgfip.utils.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPathFactory;

/**
 * Fabriques XML du programme : Saxon pour les transformations (XSLT 2, paramètres DOM), les
 * analyseurs et l'XPath DOM du JDK, tous attentifs aux espaces de noms.
 */
public class FactoryProvider {

	public static TransformerFactory getTransformerFactory() {
		return new net.sf.saxon.TransformerFactoryImpl();
	}

	public static SAXParserFactory getSaxParserFactory() {
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(true);
		return f;
	}

	public static DocumentBuilderFactory getDocumentBuilderFactory() {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f;
	}

	public static XPathFactory getXPathFactory() {
		return XPathFactory.newDefaultInstance();
	}
}

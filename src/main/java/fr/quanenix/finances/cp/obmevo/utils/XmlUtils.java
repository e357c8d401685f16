/*
 * Serializes a DOM node and its whole subtree to a string through an identity transform, leaving
 * out the XML declaration.
 */
package fr.quanenix.finances.cp.obmevo.utils;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Écriture de noeuds DOM.
 */
public class XmlUtils {

	/** le texte XML du noeud (et de ses descendants), sans déclaration XML */
	public static String getStringRepresentation(Node node) {
		try {
			// A transformer built with no stylesheet copies the source unchanged, so only the
			// output properties shape the text.
			Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter sw = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(sw));
			return sw.toString();
		} catch (TransformerException e) {
			// Transformer failures are rethrown unchecked, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}
}

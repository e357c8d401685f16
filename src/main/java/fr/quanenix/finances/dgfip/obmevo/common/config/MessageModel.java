/*
 * Gathers the text of an element into a buffer as the parser delivers it and exposes it trimmed.
 * marshall writes that text back as a CDATA section inside the same tag, so HTML markup stays
 * plain text.
 */
package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * Texte HTML d'un contrôle (message ou règle), avec les marques (##LISTE##, #ERREUR#...) que le
 * contrôle remplace.
 */
public class MessageModel extends AbstractModel {

	private StringBuilder buffer = new StringBuilder ();

	public MessageModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		return this;
	}

	@Override
	public void addCharacterData (String cData) throws SAXException {
		// The parser may deliver one element's text in several pieces, so each piece is appended
		// in order rather than replacing the last.
		buffer.append (cData);
	}

	public String getHtmlContent () {
		return buffer.toString ().trim ();
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		out.addCData (getHtmlContent ());
		out.endTag (qname);
	}
}

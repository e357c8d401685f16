package fr.quanenix.finances.cp.utils.xml.marshal;

import org.xml.sax.SAXException;

/**
 * Levée par {@link XmlMarshallable#validate()} quand l'objet construit depuis le XML est incomplet ou incohérent.
 */
public class InvalidXmlDefinition extends SAXException {

	private static final long serialVersionUID = 1L;

	public InvalidXmlDefinition (String message) {
		super (message);
	}
}

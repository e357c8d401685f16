package fr.quanenix.finances.cp.utils.xml.marshal;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Attributs d'un élément, tels que le parseur les passe à
 * {@link XmlMarshallable#getAttributes(XmlAttributes)}.
 */
public class XmlAttributes extends AttributesImpl {

	public XmlAttributes () {
		super ();
	}

	public XmlAttributes (Attributes atts) {
		super (atts);
	}
}

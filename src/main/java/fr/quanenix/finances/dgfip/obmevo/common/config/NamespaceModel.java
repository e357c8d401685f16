/*
 * Reads a prefix/URI pair from the attributes of its tag, checks that both are present, and writes
 * them back as the attributes of an empty element.
 */
package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;

import javax.xml.namespace.QName;

/**
 * Déclaration d'un préfixe utilisé dans les chemins XPath d'un document.
 */
class NamespaceModel extends AbstractModel {

	/**
	 * The element name, with no namespace.
	 */
	static final QName QN = new QName ("namespace");

	String prefix;
	String uri;

	NamespaceModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		prefix = attributes.getValue ("prefix");
		uri = attributes.getValue ("uri");
		return this;
	}

	@Override
	public void validate () throws InvalidXmlDefinition {
		// Both fields are checked here, after getAttributes has read them. An absent attribute
		// leaves its field null.
		required ("prefix", prefix);
		required ("uri", uri);
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		attr (out, "prefix", prefix);
		attr (out, "uri", uri);
		out.endTag (qname);
	}
}

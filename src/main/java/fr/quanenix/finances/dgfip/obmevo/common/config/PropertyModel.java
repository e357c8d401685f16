/*
 * A name/value pair, read from the attributes of a property tag or built in code, and written back
 * as the same two attributes.
 */
package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;

import javax.xml.namespace.QName;

/**
 * Couple nom / valeur : propriété d'un plug-in, valeur saisie d'un critère.
 */
public class PropertyModel extends AbstractModel {

	public static final QName QN = new QName ("property");

	private String name;
	private String value;

	public PropertyModel (QName qname) {
		super (qname);
	}

	/**
	 * Builds a pair outside parsing, under the property tag name, so marshall writes a property
	 * element.
	 */
	public PropertyModel (String name, String value) {
		super (QN);
		this.name = name;
		this.value = value;
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		// Neither attribute is checked, and validate is not overridden, so a missing name stays
		// null.
		name = attributes.getValue ("name");
		value = attributes.getValue ("value");
		return this;
	}

	public String getName () {
		return name;
	}

	public String getValue () {
		return value;
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		attr (out, "name", name);
		attr (out, "value", value);
		out.endTag (qname);
	}
}

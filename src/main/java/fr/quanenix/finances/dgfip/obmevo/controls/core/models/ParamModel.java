/*
 * Models a param element. getAttributes captures name, type and raw value text, validate checks
 * them and converts the text into a typed value, and marshall writes the raw attributes back.
 * getValue stays null until validate succeeds.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.core.models;

import fr.quanenix.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;
import fr.quanenix.finances.dgfip.obmevo.common.config.AbstractModel;

import javax.xml.namespace.QName;

/**
 * Paramètre d'un contrôle ou d'un processeur. Sa valeur est typée selon l'attribut type :
 * "string" (défaut) String, "boolean" Boolean, "integer" Integer, "list" String[] (valeurs
 * séparées par des virgules).
 */
public class ParamModel extends AbstractModel {

	public static final QName QN = new QName ("param");

	private String name;
	private String type;
	private String text;
	private Object value;

	public ParamModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		name = attributes.getValue ("name");
		type = attributes.getValue ("type");
		text = attributes.getValue ("value");
		return this;
	}

	@Override
	public void validate () throws InvalidXmlDefinition {
		required ("name", name);
		if (text == null) {
			throw new InvalidXmlDefinition ("param " + name + " sans value");
		}
		if (type == null || "string".equals (type)) {
			value = text;
		} else if ("boolean".equals (type)) {
			// Any text other than true, in any case, becomes false; for example "yes" gives false.
			value = Boolean.valueOf (text.trim ());
		} else if ("integer".equals (type)) {
			try {
				// Surrounding spaces are removed first, so " 12 " gives 12.
				value = Integer.valueOf (text.trim ());
			} catch (NumberFormatException e) {
				throw new InvalidXmlDefinition ("param " + name + " : entier attendu, " + text);
			}
		} else if ("list".equals (type)) {
			// Commas with spaces around them split the list: " a , b,c " gives a, b and c, and
			// blank text gives an empty array.
			value = text.trim ().length () == 0 ? new String[0] : text.trim ().split ("\\s*,\\s*");
		} else {
			throw new InvalidXmlDefinition ("param " + name + " : type inconnu " + type);
		}
	}

	public String getName () {
		return name;
	}

	public Object getValue () {
		return value;
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		attr (out, "name", name);
		attr (out, "type", type);
		// The original text and type are written, not the converted value, so the output matches
		// the input.
		attr (out, "value", text);
		out.endTag (qname);
	}
}

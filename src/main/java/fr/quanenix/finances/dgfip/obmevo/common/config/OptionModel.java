/*
 * Keeps the value and libelle attributes of one option tag as given and writes them back
 * unchanged. Either one is null when its attribute is absent.
 */
package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;

import javax.xml.namespace.QName;

/**
 * Valeur proposée (code et libellé) : option d'une liste de choix, entrée d'une ressource,
 * budget par défaut d'un document.
 */
public class OptionModel extends AbstractModel {

	public static final QName QN = new QName ("option");

	private String value;
	private String libelle;

	public OptionModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		// Neither attribute is required, and validate is not overridden, so an option missing both
		// is still accepted.
		value = attributes.getValue ("value");
		libelle = attributes.getValue ("libelle");
		return this;
	}

	public String getValue () {
		return value;
	}

	public String getLibelle () {
		return libelle;
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		attr (out, "value", value);
		attr (out, "libelle", libelle);
		out.endTag (qname);
	}
}

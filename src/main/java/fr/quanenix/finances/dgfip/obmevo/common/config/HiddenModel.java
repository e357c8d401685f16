package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;

import javax.xml.namespace.QName;

/**
 * Colonne cachée d'une liste de résultats : lue avec la ligne (après les champs) mais jamais
 * affichée.
 */
public class HiddenModel extends AbstractModel {

	public static final QName QN = new QName ("hidden");

	private String name;
	private String path;

	public HiddenModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		name = attributes.getValue ("name");
		path = attributes.getValue ("path");
		return this;
	}

	@Override
	public void validate () throws InvalidXmlDefinition {
		required ("name", name);
	}

	public String getName () {
		return name;
	}

	/** chemin XPath de la valeur, relatif à l'élément */
	public String getPath () {
		return path;
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		attr (out, "name", name);
		attr (out, "path", path);
		out.endTag (qname);
	}
}

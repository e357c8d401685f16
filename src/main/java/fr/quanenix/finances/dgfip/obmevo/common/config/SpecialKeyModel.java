package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;

import javax.xml.namespace.QName;

/**
 * Clé spéciale d'un document (1 à 3) : valeur lue dans chaque document importé, qui permet de le
 * retrouver sans recherche (par exemple l'année et le mois d'une paye).
 */
public class SpecialKeyModel extends AbstractModel {

	public static final QName QN = new QName ("special-key");

	private int pos;
	private String libelle;
	private String path;

	public SpecialKeyModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) throws InvalidXmlDefinition {
		libelle = attributes.getValue ("libelle");
		path = attributes.getValue ("path");
		try {
			pos = Integer.parseInt (attributes.getValue ("pos"));
		} catch (RuntimeException e) {
			throw new InvalidXmlDefinition ("pos de <special-key> invalide : " + attributes.getValue ("pos"));
		}
		return this;
	}

	@Override
	public void validate () throws InvalidXmlDefinition {
		if (pos < 1 || pos > 3) {
			throw new InvalidXmlDefinition ("pos de <special-key> hors de 1..3 : " + pos);
		}
		required ("path", path);
	}

	public int getPos () {
		return pos;
	}

	public String getLibelle () {
		return libelle;
	}

	/** chemin XPath de la valeur, depuis la racine du document */
	public String getPath () {
		return path;
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		out.addAttribute ("pos", pos);
		attr (out, "libelle", libelle);
		attr (out, "path", path);
		out.endTag (qname);
	}
}

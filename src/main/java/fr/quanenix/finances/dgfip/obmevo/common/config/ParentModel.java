package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;

import javax.xml.namespace.QName;

/**
 * Niveau de regroupement au-dessus de la collectivité (par exemple le poste comptable), avec les
 * chemins de son code et de son libellé dans le document.
 */
public class ParentModel extends AbstractModel {

	public static final QName QN = new QName ("parent");

	private String libelle;
	private String codePath;
	private String libellePath;

	public ParentModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		libelle = attributes.getValue ("libelle");
		codePath = attributes.getValue ("code-path");
		libellePath = attributes.getValue ("libelle-path");
		return this;
	}

	public String getLibelle () {
		return libelle;
	}

	public String getCodePath () {
		return codePath;
	}

	public String getLibellePath () {
		return libellePath;
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		attr (out, "libelle", libelle);
		attr (out, "code-path", codePath);
		attr (out, "libelle-path", libellePath);
		out.endTag (qname);
	}
}

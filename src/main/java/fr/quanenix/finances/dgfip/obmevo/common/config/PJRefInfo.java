/*
 * Carries the id, name and support of one attachment. The values are either read from the
 * attributes of a pj tag or passed straight to the second constructor. marshall writes the same
 * three attributes back, so a parsed or a built reference comes out in the same form.
 */
package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;

import javax.xml.namespace.QName;

/**
 * Référence à une pièce jointe citée par un document : son identifiant, son nom et son support
 * ("00" en ligne, "01" ou "10" local, "02" papier, "03" CD/DVD).
 */
public class PJRefInfo extends AbstractModel {

	public static final QName QN = new QName ("pj");

	private String id;
	private String nom;
	private String support;

	public PJRefInfo (QName qname) {
		super (qname);
	}

	/**
	 * Builds a reference in code under the pj tag name, without going through the parser.
	 */
	public PJRefInfo (String id, String nom, String support) {
		super (QN);
		this.id = id;
		this.nom = nom;
		this.support = support;
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		// Each attribute is stored as given. support is not checked against the listed codes, and
		// nothing here is required.
		id = attributes.getValue ("id");
		nom = attributes.getValue ("nom");
		support = attributes.getValue ("support");
		return this;
	}

	public String getId () {
		return id;
	}

	public String getNom () {
		return nom;
	}

	public String getSupport () {
		return support;
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		attr (out, "id", id);
		attr (out, "nom", nom);
		attr (out, "support", support);
		out.endTag (qname);
	}
}

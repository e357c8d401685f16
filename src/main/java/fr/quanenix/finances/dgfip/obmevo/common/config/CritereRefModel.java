/*
 * Optional criterion of a plug-in, pointing to a criterion of the element by its id. Only the
 * id-ref attribute is kept. Any child element is rejected by the inherited addChild.
 */
package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;

import javax.xml.namespace.QName;

/**
 * Critère optionnel d'un plug-in : renvoie à un critère de l'élément par son id.
 */
public class CritereRefModel extends AbstractModel {

	public static final QName QN = new QName ("critere-ref");

	private String idRef;

	public CritereRefModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		idRef = attributes.getValue ("id-ref");
		return this;
	}

	@Override
	public void validate () throws InvalidXmlDefinition {
		// An empty id-ref is rejected as well as a missing one.
		required ("id-ref", idRef);
	}

	public String getIdRef () {
		return idRef;
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		attr (out, "id-ref", idRef);
		out.endTag (qname);
	}
}

/*
 * Holds the ref-id that names a resource. validate requires it, and marshall writes it back as the
 * only attribute of an empty element.
 */
package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;

import javax.xml.namespace.QName;

/**
 * Liste de choix alimentée par une ressource du document (voir {@link ResourceModel}).
 */
public class ResourceRefModel extends AbstractModel {

	public static final QName QN = new QName ("resource-ref");

	private String refId;

	public ResourceRefModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		// The id is only stored. Whether a resource with that id exists is not checked here.
		refId = attributes.getValue ("ref-id");
		return this;
	}

	@Override
	public void validate () throws InvalidXmlDefinition {
		required ("ref-id", refId);
	}

	public String getRefId () {
		return refId;
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		attr (out, "ref-id", refId);
		out.endTag (qname);
	}
}

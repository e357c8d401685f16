/*
 * Keeps the id of a resource tag and every child element it contains, of any type, in document
 * order. marshall writes the id and then lets each child marshall itself, so the resource is
 * rewritten as it was read.
 */
package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Ressource d'un document : liste nommée de valeurs (options) partagée par les listes de choix
 * des critères qui y renvoient.
 */
public class ResourceModel extends AbstractModel {

	public static final QName QN = new QName ("resource");

	private String id;
	/**
	 * Children of any kind, in the order they were read.
	 */
	private List<XmlMarshallable> data = new ArrayList<XmlMarshallable> ();

	public ResourceModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		id = attributes.getValue ("id");
		return this;
	}

	@Override
	public void addChild (XmlMarshallable child, QName tag) {
		// Every child is accepted without a type check and is never passed to the parent class.
		data.add (child);
	}

	@Override
	public void validate () throws InvalidXmlDefinition {
		// Only the id is required; an empty resource is accepted.
		required ("id", id);
	}

	public String getId () {
		return id;
	}

	/**
	 * Callers walk the children in document order.
	 */
	public Iterable<XmlMarshallable> getData () {
		return data;
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		attr (out, "id", id);
		for (XmlMarshallable xm : data) {
			xm.marshall (out);
		}
		out.endTag (qname);
	}
}

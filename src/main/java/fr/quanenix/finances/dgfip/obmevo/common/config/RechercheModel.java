/*
 * Reads a saved search: the id, name and resource attributes, plus CritereModel children collected
 * in document order. setId and setName let code change the identity after parsing. marshall always
 * writes the current values, so a renamed search is saved under its new name.
 */
package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * Recherche enregistrée par un utilisateur : un nom et les critères avec leurs valeurs saisies.
 */
public class RechercheModel extends AbstractModel {

	public static final QName QN = new QName ("recherche");

	private String id;
	private String name;
	private String resource;
	private List<CritereModel> criteres = new ArrayList<CritereModel> ();

	public RechercheModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		id = attributes.getValue ("id");
		name = attributes.getValue ("name");
		resource = attributes.getValue ("resource");
		return this;
	}

	@Override
	public void addChild (XmlMarshallable child, QName tag) throws SAXException {
		// Any other child goes to the parent class.
		if (child instanceof CritereModel) {
			criteres.add ((CritereModel) child);
		} else {
			super.addChild (child, tag);
		}
	}

	public String getId () {
		return id;
	}

	/**
	 * Overwrites the parsed id; the next marshall writes this value.
	 */
	public void setId (String id) {
		this.id = id;
	}

	public void setName (String name) {
		this.name = name;
	}

	/**
	 * Returns the name attribute. There is no getName.
	 */
	public String getDisplayName () {
		return name;
	}

	public String getResource () {
		return resource;
	}

	public List<CritereModel> getCriteres () {
		return criteres;
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		attr (out, "id", id);
		attr (out, "name", name);
		attr (out, "resource", resource);
		// Criteria are written in the order they were read, each with its own values.
		for (CritereModel cm : criteres) {
			cm.marshall (out);
		}
		out.endTag (qname);
	}
}

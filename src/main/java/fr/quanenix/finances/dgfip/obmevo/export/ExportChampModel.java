/*
 * Holds one exportable field of an element in an export model: its id, its label and three flags
 * for selected, key field and editable. getAttributes fills it from the attributes of a
 * champ-export tag, and marshall writes the same tag back. Both methods use the same attribute
 * names, so a field keeps its state through a save and a reload of the configuration lines.
 * ExportElementModel collects these objects and reads the selected and key flags when it checks or
 * ticks fields.
 */
package fr.quanenix.finances.dgfip.obmevo.export;

import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;
import fr.quanenix.finances.dgfip.obmevo.common.config.AbstractModel;

import javax.xml.namespace.QName;

/**
 * Un champ exportable d'un élément : coché (selectionne) ou non ; un champ identifiant est coché
 * d'office dès que son élément exporte quelque chose.
 */
public class ExportChampModel extends AbstractModel {

	public static final QName QN = new QName ("champ-export");

	private String id;
	private String libelle;
	private boolean selectionne;
	private boolean identifiant;
	/**
	 * Starts true, so a field built in code stays editable until told otherwise; getAttributes
	 * also passes true to bool for this attribute.
	 */
	private boolean editable = true;

	public ExportChampModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		id = attributes.getValue ("id");
		libelle = attributes.getValue ("libelle");
		// The fallback values given to bool match the field initialisers: false, false, true.
		selectionne = bool (attributes.getValue ("selectionne"), false);
		identifiant = bool (attributes.getValue ("identifiant"), false);
		editable = bool (attributes.getValue ("editable"), true);
		return this;
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		attr (out, "id", id);
		attr (out, "libelle", libelle);
		// The three flags are written on every tag, even when false, while id and libelle go
		// through the attr helper of AbstractModel.
		out.addAttribute ("selectionne", selectionne);
		out.addAttribute ("identifiant", identifiant);
		out.addAttribute ("editable", editable);
		out.endTag (qname);
	}

	public String getId () {
		return id;
	}

	public void setId (String id) {
		this.id = id;
	}

	public String getLibelle () {
		return libelle;
	}

	public void setLibelle (String libelle) {
		this.libelle = libelle;
	}

	public boolean isSelectionne () {
		return selectionne;
	}

	public void setSelectionne (boolean selectionne) {
		this.selectionne = selectionne;
	}

	public boolean isIdentifiant () {
		return identifiant;
	}

	public void setIdentifiant (boolean identifiant) {
		this.identifiant = identifiant;
	}

	public boolean isEditable () {
		return editable;
	}

	public void setEditable (boolean editable) {
		this.editable = editable;
	}
}

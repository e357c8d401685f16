/*
 * Root of an export model. It holds an id, a code, a label and the top-level elements, each an
 * ExportElementModel tree of fields and sub-elements. While parsing, addChild receives each parsed
 * child, keeps the element children and passes any other kind to AbstractModel. marshall writes
 * the tag and its attributes, then each element in list order, so writing and reading back rebuild
 * the same tree. ConfigModel.getExportModel builds this object from the stored configuration
 * bytes.
 */
package fr.quanenix.finances.dgfip.obmevo.export;

import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;
import fr.quanenix.finances.dgfip.obmevo.common.config.AbstractModel;

import java.util.Vector;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * Modèle d'export : les éléments d'un état, chacun avec ses champs cochés ou non. C'est ce modèle,
 * écrit en XML, qui forme les lignes d'une configuration d'export.
 */
public class ExportModel extends AbstractModel {

	public static final QName QN = new QName ("export");

	private String id;
	private String code;
	private String libelle;
	private Vector<ExportElementModel> enfants = new Vector<ExportElementModel> ();

	public ExportModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		id = attributes.getValue ("id");
		code = attributes.getValue ("code");
		libelle = attributes.getValue ("libelle");
		return this;
	}

	@Override
	public void addChild (XmlMarshallable child, QName tag) throws SAXException {
		// Only element children are kept here; any other tag goes to the base class.
		if (child instanceof ExportElementModel) {
			addEnfant ((ExportElementModel) child);
		} else {
			super.addChild (child, tag);
		}
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		attr (out, "id", id);
		attr (out, "code", code);
		attr (out, "libelle", libelle);
		// Elements are written in the order they were added, and each writes its own fields and
		// sub-elements recursively.
		for (ExportElementModel eem : enfants) {
			eem.marshall (out);
		}
		out.endTag (qname);
	}

	public String getId () {
		return id;
	}

	public void setId (String id) {
		this.id = id;
	}

	public String getCode () {
		return code;
	}

	public void setCode (String code) {
		this.code = code;
	}

	public String getLibelle () {
		return libelle;
	}

	public void setLibelle (String libelle) {
		this.libelle = libelle;
	}

	/** l'élément racine de l'état (un seul en pratique) */
	public Vector<ExportElementModel> getEnfants () {
		return enfants;
	}

	/**
	 * Unlike ExportElementModel.addEnfant, this method does not call setParent, so
	 * selectParentChampsKey stops at an element added here.
	 */
	public void addEnfant (ExportElementModel eem) {
		enfants.add (eem);
	}
}

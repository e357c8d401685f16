package fr.quanenix.finances.dgfip.obmevo.export;

import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;
import fr.quanenix.finances.dgfip.obmevo.common.config.AbstractModel;

import java.util.Vector;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * Un élément de l'état dans un modèle d'export : ses champs exportables, ses sous-éléments, et le
 * lien vers l'élément qui le contient (dont les identifiants sont répétés sur ses lignes).
 */
public class ExportElementModel extends AbstractModel {

	public static final QName QN = new QName ("element-export");

	private String id;
	private String libelle;
	private ExportElementModel parent;
	private Vector<ExportChampModel> champs = new Vector<ExportChampModel> ();
	private Vector<ExportElementModel> enfants = new Vector<ExportElementModel> ();

	public ExportElementModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		id = attributes.getValue ("id");
		libelle = attributes.getValue ("libelle");
		return this;
	}

	@Override
	public void addChild (XmlMarshallable child, QName tag) throws SAXException {
		if (child instanceof ExportChampModel) {
			addChamp ((ExportChampModel) child);
		} else if (child instanceof ExportElementModel) {
			addEnfant ((ExportElementModel) child);
		} else {
			super.addChild (child, tag);
		}
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		attr (out, "id", id);
		attr (out, "libelle", libelle);
		for (ExportChampModel ecm : champs) {
			ecm.marshall (out);
		}
		for (ExportElementModel eem : enfants) {
			eem.marshall (out);
		}
		out.endTag (qname);
	}

	/** vrai si au moins un champ de l'élément (pas de ses sous-éléments) est coché */
	public boolean hasChampSelected () {
		for (ExportChampModel ecm : champs) {
			if (ecm.isSelectionne ()) {
				return true;
			}
		}
		return false;
	}

	/** coche les champs identifiants de l'élément */
	public void selectChampsKey () {
		for (ExportChampModel ecm : champs) {
			if (ecm.isIdentifiant ()) {
				ecm.setSelectionne (true);
			}
		}
	}

	/** coche les champs identifiants de tous les éléments qui le contiennent */
	public void selectParentChampsKey () {
		for (ExportElementModel p = parent; p != null; p = p.getParent ()) {
			p.selectChampsKey ();
		}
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

	/** l'élément qui contient celui-ci, null pour la racine */
	public ExportElementModel getParent () {
		return parent;
	}

	public void setParent (ExportElementModel parent) {
		this.parent = parent;
	}

	public Vector<ExportChampModel> getChamps () {
		return champs;
	}

	public void addChamp (ExportChampModel ecm) {
		champs.add (ecm);
	}

	public Vector<ExportElementModel> getEnfants () {
		return enfants;
	}

	public void setEnfants (Vector<ExportElementModel> enfants) {
		this.enfants = enfants;
	}

	/** ajoute un sous-élément, dont cet élément devient le parent */
	public void addEnfant (ExportElementModel eem) {
		eem.setParent (this);
		enfants.add (eem);
	}
}

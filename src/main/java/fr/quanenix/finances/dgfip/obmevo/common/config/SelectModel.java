/*
 * Reads a select tag: the id, libelle and default value from its attributes, and four kinds of
 * source children sorted by type into their own lists in document order. validate requires only
 * the id. marshall writes the attributes, then options, nomenclature searches, special keys and
 * resource references in that fixed order, so interleaved children come out grouped by kind.
 * options stays null until a first option arrives, while the other three lists always exist.
 */
package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;
import fr.quanenix.finances.dgfip.utils.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * Liste de choix d'un critère. Ses valeurs viennent des options, du référentiel
 * (recherche-paire), des clés spéciales et des ressources du document ; value est la valeur
 * choisie par défaut.
 */
public class SelectModel extends AbstractModel {

	public static final QName QN = new QName ("select");

	private String id;
	private String libelle;
	private String value;
	/**
	 * Created lazily in addChild, so null tells apart a select that has no written options.
	 */
	private List<OptionModel> options;
	private List<RecherchePaireModel> recherches = new ArrayList<RecherchePaireModel> ();
	private List<SpecialKeyEntryModel> specialKeys = new ArrayList<SpecialKeyEntryModel> ();
	private List<ResourceRefModel> resources = new ArrayList<ResourceRefModel> ();

	public SelectModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		id = attributes.getValue ("id");
		libelle = attributes.getValue ("libelle");
		// The default choice, null when absent. It is not checked against the options.
		value = attributes.getValue ("value");
		return this;
	}

	@Override
	public void addChild (XmlMarshallable child, QName tag) throws SAXException {
		if (child instanceof OptionModel) {
			// The first option creates the list.
			if (options == null) {
				options = new ArrayList<OptionModel> ();
			}
			options.add ((OptionModel) child);
		} else if (child instanceof RecherchePaireModel) {
			recherches.add ((RecherchePaireModel) child);
		} else if (child instanceof SpecialKeyEntryModel) {
			specialKeys.add ((SpecialKeyEntryModel) child);
		} else if (child instanceof ResourceRefModel) {
			resources.add ((ResourceRefModel) child);
		} else {
			// Children of any other type are passed to the parent class.
			super.addChild (child, tag);
		}
	}

	@Override
	public void validate () throws InvalidXmlDefinition {
		required ("id", id);
	}

	public String getId () {
		return id;
	}

	public String getLibelle () {
		return libelle;
	}

	public String getValue () {
		return value;
	}

	/** les options écrites dans la définition, null s'il n'y en a pas */
	public List<OptionModel> getOptions () {
		return options;
	}

	public List<RecherchePaireModel> getRecherches () {
		return recherches;
	}

	public List<SpecialKeyEntryModel> getSpecialKeys () {
		return specialKeys;
	}

	public List<ResourceRefModel> getResources () {
		return resources;
	}

	/** une collection vide, à remplir avec les valeurs de la liste */
	public Collection<Pair> getNewRecipient () {
		// Each call returns a new, independent empty list that is not stored in the model.
		return new ArrayList<Pair> ();
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		attr (out, "id", id);
		attr (out, "libelle", libelle);
		attr (out, "value", value);
		// This guard is needed because options is null when no option was read.
		if (options != null) {
			for (OptionModel om : options) {
				om.marshall (out);
			}
		}
		for (RecherchePaireModel rpm : recherches) {
			rpm.marshall (out);
		}
		for (SpecialKeyEntryModel skem : specialKeys) {
			skem.marshall (out);
		}
		for (ResourceRefModel rrm : resources) {
			rrm.marshall (out);
		}
		out.endTag (qname);
	}
}

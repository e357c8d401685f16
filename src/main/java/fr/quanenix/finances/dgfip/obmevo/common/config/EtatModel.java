/*
 * Holds one état of a document definition: getAttributes reads its flags, addChild receives each
 * root element, and validate requires an id and at least one root. Roots are kept for output,
 * while every element and sub-element is also indexed by id for lookups and for choosing the
 * default browsable and importable elements.
 */
package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * Etat d'un document (une forme de fichier importable : état de paye, PES dépense...) et ses
 * éléments.
 */
public class EtatModel extends AbstractModel {

	public static final QName QN = new QName ("etat");

	private String id;
	private String titre;
	private boolean exportable;
	private boolean multiPage;
	private boolean externalBrowser;
	private boolean defaultBrowsable;
	private List<ElementModel> racines = new ArrayList<ElementModel> ();
	/**
	 * Filled in pre-order: a root, then its sub-elements recursively, then the next root; the
	 * default-element searches follow this order.
	 */
	private Map<String, ElementModel> elements = new LinkedHashMap<String, ElementModel> ();
	private DocumentModel parent;

	public EtatModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		id = attributes.getValue ("id");
		titre = attributes.getValue ("titre");
		// exportable is the only flag read with true as the second argument of bool.
		exportable = bool (attributes.getValue ("exportable"), true);
		multiPage = bool (attributes.getValue ("multi-page"), false);
		externalBrowser = bool (attributes.getValue ("external-browser"), false);
		defaultBrowsable = bool (attributes.getValue ("default-browsable"), false);
		return this;
	}

	@Override
	public void addChild (XmlMarshallable child, QName tag) throws SAXException {
		// The element must already hold its sub-elements here: addElement indexes them and
		// setParent links them to this état only at this point, so any sub-element added later
		// would miss both.
		if (child instanceof ElementModel) {
			ElementModel em = (ElementModel) child;
			racines.add (em);
			addElement (em);
			em.setParent (this);
		} else {
			super.addChild (child, tag);
		}
	}

	private void addElement (ElementModel em) throws InvalidXmlDefinition {
		// Ids are unique across the whole état, so a sub-element cannot reuse the id of a root.
		if (elements.put (em.getId (), em) != null) {
			throw new InvalidXmlDefinition ("element " + em.getId () + " défini deux fois dans l'état " + id);
		}
		for (ElementModel child : em.getSousElements ()) {
			addElement (child);
		}
	}

	@Override
	public void validate () throws InvalidXmlDefinition {
		required ("id", id);
		if (racines.isEmpty ()) {
			throw new InvalidXmlDefinition ("etat " + id + " sans element");
		}
	}

	public String getId () {
		return id;
	}

	public String getTitre () {
		return titre;
	}

	public boolean isExportable () {
		return exportable;
	}

	/** vrai si plusieurs documents peuvent répondre à une même navigation */
	public boolean isMultiPage () {
		return multiPage;
	}

	public boolean useExternalBrowser () {
		return externalBrowser;
	}

	boolean isDefaultBrowsable () {
		return defaultBrowsable;
	}

	/** tous les éléments, sous-éléments compris, par id, dans l'ordre de la définition */
	public Map<String, ElementModel> getElements () {
		return elements;
	}

	public ElementModel getElementById (String id) {
		return elements.get (id);
	}

	/** l'élément affiché par défaut : celui marqué browsable, sinon le premier qui a une XSL */
	public ElementModel getBrowsableElement () {
		ElementModel first = null;
		// A browsable flag anywhere wins over an earlier XSL: with a having an xslt and a later b
		// marked browsable, b is returned; with neither flag nor XSL anywhere, null is returned.
		for (ElementModel em : elements.values ()) {
			if (em.isBrowsable ()) {
				return em;
			}
			if (first == null && em.getXslt () != null) {
				first = em;
			}
		}
		return first;
	}

	/** l'élément importé (l'unité des documents stockés) : celui marqué importable, sinon la première racine */
	public ElementModel getImportableElement () {
		for (ElementModel em : elements.values ()) {
			if (em.isImportable ()) {
				return em;
			}
		}
		// Relies on validate having rejected an état without roots, since get(0) on an empty list
		// throws IndexOutOfBoundsException.
		return racines.get (0);
	}

	public DocumentModel getParent () {
		return parent;
	}

	void setParent (DocumentModel parent) {
		this.parent = parent;
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		attr (out, "id", id);
		attr (out, "titre", titre);
		out.addAttribute ("exportable", exportable);
		out.addAttribute ("multi-page", multiPage);
		out.addAttribute ("external-browser", externalBrowser);
		out.addAttribute ("default-browsable", defaultBrowsable);
		// Only roots: each ElementModel.marshall writes its own sub-elements, so walking elements
		// instead would write them twice.
		for (ElementModel em : racines) {
			em.marshall (out);
		}
		out.endTag (qname);
	}
}

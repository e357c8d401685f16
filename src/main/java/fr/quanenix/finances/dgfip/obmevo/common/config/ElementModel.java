package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.obmevo.common.config.SimpleElement;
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
 * Elément d'un état : ce qu'on recherche, affiche et exporte (un bulletin de paye, un bordereau,
 * une facture). Son chemin XPath est absolu ; ceux de ses sous-éléments le prolongent.
 */
public class ElementModel extends AbstractModel {

	public static final QName QN = new QName ("element");

	private String id;
	private String titre;
	private String xslt;
	private boolean browsable;
	private boolean importable;
	private XPathModel path;
	private ListeResultatModel listeResultat;
	private Map<String, CritereModel> criteres = new LinkedHashMap<String, CritereModel> ();
	private List<PluginModel> plugins = new ArrayList<PluginModel> ();
	private List<ElementModel> sousElements = new ArrayList<ElementModel> ();
	private EtatModel parent;
	private SimpleElement simpleParent;
	private EnfantModel enfant;

	public ElementModel (QName qname) {
		super (qname);
		listeResultat = new ListeResultatModel (ListeResultatModel.QN);
		listeResultat.setParent (this);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		id = attributes.getValue ("id");
		titre = attributes.getValue ("titre");
		xslt = attributes.getValue ("xslt");
		browsable = bool (attributes.getValue ("browsable"), false);
		importable = bool (attributes.getValue ("importable"), false);
		return this;
	}

	@Override
	public void addChild (XmlMarshallable child, QName tag) throws SAXException {
		if (child instanceof XPathModel) {
			path = (XPathModel) child;
		} else if (child instanceof ListeResultatModel) {
			listeResultat = (ListeResultatModel) child;
			listeResultat.setParent (this);
		} else if (child instanceof CritereModel) {
			CritereModel cm = (CritereModel) child;
			criteres.put (cm.getId (), cm);
		} else if (child instanceof PluginModel) {
			plugins.add ((PluginModel) child);
		} else if (child instanceof ElementModel) {
			sousElements.add ((ElementModel) child);
		} else {
			super.addChild (child, tag);
		}
	}

	/**
	 * Relie les sous-éléments : leur chemin doit prolonger celui de l'élément ; le reste donne le
	 * chemin vers l'enfant, et autant de ".." le chemin retour.
	 */
	@Override
	public void validate () throws InvalidXmlDefinition {
		required ("id", id);
		if (path == null) {
			throw new InvalidXmlDefinition ("element " + id + " sans <xpath>");
		}
		if (sousElements.isEmpty ()) {
			return;
		}
		enfant = new EnfantModel ();
		String base = path.getFormattedPath () + "/";
		for (ElementModel child : sousElements) {
			String childPath = child.path.getFormattedPath ();
			if (!childPath.startsWith (base)) {
				throw new InvalidXmlDefinition ("le chemin de " + child.id + " (" + childPath
						+ ") ne prolonge pas celui de " + id + " (" + path.getFormattedPath () + ")");
			}
			String relative = childPath.substring (base.length ());
			StringBuilder up = new StringBuilder ("..");
			for (int i = 1; i < countSteps (relative); i++) {
				up.append ("/..");
			}
			enfant.getEnfants ().put (child.id, new SimpleElement (child.id, relative));
			child.simpleParent = new SimpleElement (id, up.toString ());
		}
	}

	/** nombre de pas d'un chemin relatif, les / des prédicats [...] ne comptant pas */
	private static int countSteps (String relative) {
		int steps = 1;
		int depth = 0;
		for (char c : relative.toCharArray ()) {
			if (c == '[') {
				depth++;
			} else if (c == ']') {
				depth--;
			} else if (c == '/' && depth == 0) {
				steps++;
			}
		}
		return steps;
	}

	void setParent (EtatModel parent) {
		this.parent = parent;
		for (ElementModel em : sousElements) {
			em.setParent (parent);
		}
	}

	public String getId () {
		return id;
	}

	public String getTitre () {
		return titre;
	}

	/** la feuille XSL d'affichage, relative au répertoire du document ; null si non navigable */
	public String getXslt () {
		return xslt;
	}

	boolean isBrowsable () {
		return browsable;
	}

	boolean isImportable () {
		return importable;
	}

	public XPathModel getPath () {
		return path;
	}

	public ListeResultatModel getListeResultat () {
		return listeResultat;
	}

	public Iterable<CritereModel> getAvailableCriteres () {
		return criteres.values ();
	}

	public CritereModel getCritere (String id) {
		return criteres.get (id);
	}

	public List<PluginModel> getPlugins () {
		return plugins;
	}

	public List<ElementModel> getSousElements () {
		return sousElements;
	}

	/** l'état de l'élément (aussi pour un sous-élément) */
	public EtatModel getParent () {
		return parent;
	}

	/** l'élément englobant et le chemin qui y remonte ; null pour un élément racine */
	public SimpleElement getSimpleParent () {
		return simpleParent;
	}

	/** les sous-éléments et les chemins qui y mènent ; null s'il n'y en a pas */
	public EnfantModel getEnfant () {
		return enfant;
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		attr (out, "id", id);
		attr (out, "titre", titre);
		attr (out, "xslt", xslt);
		out.addAttribute ("browsable", browsable);
		out.addAttribute ("importable", importable);
		path.marshall (out);
		listeResultat.marshall (out);
		for (CritereModel cm : criteres.values ()) {
			cm.marshall (out);
		}
		for (PluginModel pm : plugins) {
			pm.marshall (out);
		}
		for (ElementModel em : sousElements) {
			em.marshall (out);
		}
		out.endTag (qname);
	}
}

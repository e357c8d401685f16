/*
 * Describes one column of a result list, filled in by the XML marshal parser in three steps:
 * getAttributes reads the attributes and applies defaults, addChild takes the xpath child, and
 * validate then requires both id and xpath. getValueOf turns a raw value read from a document into
 * a typed object chosen by datatype. marshall writes the model back with its defaults spelled out.
 */
package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.Amount;
import fr.quanenix.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * Colonne d'une liste de résultats : chemin XPath de la valeur (relatif à l'élément), type de la
 * donnée et ce que l'utilisateur peut en faire (afficher, trier, exporter, totaliser).
 */
public class ChampModel extends AbstractModel {

	public static final QName QN = new QName ("champ");

	private String id;
	private String libelle;
	private String datatype;
	private String dateFormat;
	private boolean affichable;
	private boolean afficheDefaut;
	private boolean exportable;
	private boolean identifiant;
	private boolean triable;
	private boolean sommePossible;
	private XPathModel path;

	public ChampModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		id = attributes.getValue ("id");
		libelle = attributes.getValue ("libelle");
		datatype = attributes.getValue ("datatype");
		// With no datatype, "string" is used, and getValueOf falls through every typed branch for
		// it, returning the trimmed text.
		if (datatype == null) {
			datatype = "string";
		}
		dateFormat = attributes.getValue ("date-format");
		// The date format only matters when datatype is "date"; with any other datatype getValueOf
		// never reads it.
		if (dateFormat == null) {
			dateFormat = "yyyy-MM-dd";
		}
		affichable = bool (attributes.getValue ("affichable"), true);
		// The default follows affichable, so affichable="false" alone also hides the column by
		// default. bool counts only a trimmed "true", so "yes" or "1" give false.
		afficheDefaut = bool (attributes.getValue ("affiche-defaut"), affichable);
		exportable = bool (attributes.getValue ("exportable"), true);
		identifiant = bool (attributes.getValue ("identifiant"), false);
		triable = bool (attributes.getValue ("triable"), true);
		sommePossible = bool (attributes.getValue ("somme-possible"), false);
		return this;
	}

	@Override
	public void addChild (XmlMarshallable child, QName tag) throws SAXException {
		// A second xpath child replaces the first; any other child goes to AbstractModel.addChild,
		// which throws a SAXException.
		if (child instanceof XPathModel) {
			path = (XPathModel) child;
		} else {
			super.addChild (child, tag);
		}
	}

	@Override
	public void validate () throws InvalidXmlDefinition {
		required ("id", id);
		// An xpath is mandatory here even though marshall copes with a missing one, so a loaded
		// column always has a path.
		if (path == null) {
			throw new InvalidXmlDefinition ("champ " + id + " sans <xpath>");
		}
	}

	public String getId () {
		return id;
	}

	public String getLibelle () {
		return libelle;
	}

	/** "string", "integer", "numeric", "amount", "date" */
	public String getDatatype () {
		return datatype;
	}

	public boolean isAffichable () {
		return affichable;
	}

	public boolean isAfficheDefaut () {
		return afficheDefaut;
	}

	public void setAfficheDefaut (boolean afficheDefaut) {
		this.afficheDefaut = afficheDefaut;
	}

	public boolean isExportable () {
		return exportable;
	}

	public boolean isIdentifiant () {
		return identifiant;
	}

	public boolean isTriable () {
		return triable;
	}

	public boolean isSommePossible () {
		return sommePossible;
	}

	public XPathModel getPath () {
		return path;
	}

	/**
	 * Convertit la valeur lue dans le document (texte ou noeud) selon le type du champ : Integer,
	 * Float, Amount, Date ou String. Une valeur absente ou vide donne null.
	 */
	public Object getValueOf (Object raw) throws ParseException {
		if (raw == null) {
			return null;
		}
		// For a DOM node the text of all its descendants is used; any other object goes through
		// toString.
		String s = raw instanceof org.w3c.dom.Node ? ((org.w3c.dom.Node) raw).getTextContent () : raw.toString ();
		s = s.trim ();
		// Text made only of blanks is treated as missing, the same as null.
		if (s.length () == 0) {
			return null;
		}
		// Number parsing throws NumberFormatException rather than ParseException: "12.5" fails as
		// integer but gives Float 12.5 as numeric. An unknown datatype returns the trimmed text.
		if ("integer".equals (datatype)) {
			return Integer.valueOf (s);
		} else if ("numeric".equals (datatype)) {
			return Float.valueOf (s);
		} else if ("amount".equals (datatype)) {
			return new Amount (Double.parseDouble (s));
		} else if ("date".equals (datatype)) {
			// A new SimpleDateFormat is built on each call, since instances of that class must not
			// be shared between threads.
			return new SimpleDateFormat (dateFormat).parse (s);
		}
		return s;
	}

	@Override
	public ChampModel clone () {
		// Object.clone makes a shallow copy, so the clone shares the same XPathModel.
		return (ChampModel) super.clone ();
	}

	/** le libellé, montré dans les listes de champs (champs à trier) */
	@Override
	public String toString () {
		// Returns null when the column has no libelle.
		return libelle;
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		attr (out, "id", id);
		attr (out, "libelle", libelle);
		attr (out, "datatype", datatype);
		attr (out, "date-format", dateFormat);
		// Boolean attributes are always written, so reading the output back gives the same values
		// whatever the defaults.
		out.addAttribute ("affichable", affichable);
		out.addAttribute ("affiche-defaut", afficheDefaut);
		out.addAttribute ("exportable", exportable);
		out.addAttribute ("identifiant", identifiant);
		out.addAttribute ("triable", triable);
		out.addAttribute ("somme-possible", sommePossible);
		if (path != null) {
			path.marshall (out);
		}
		out.endTag (qname);
	}
}

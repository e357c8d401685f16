package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Base commune des modèles de configuration lus par le XmlMarshalParser : garde le nom de la
 * balise, ignore le texte (blancs d'indentation) et refuse les enfants que le modèle ne connaît
 * pas.
 */
public abstract class AbstractModel implements XmlMarshallable {

	protected QName qname;

	protected AbstractModel (QName qname) {
		super ();
		this.qname = qname;
	}

	public void addCharacterData (String cData) throws SAXException {
	}

	public void addChild (XmlMarshallable child, QName tag) throws SAXException {
		throw new SAXException ("<" + tag.getLocalPart () + "> inattendu dans <" + qname.getLocalPart () + ">");
	}

	public void validate () throws InvalidXmlDefinition {
	}

	public XmlMarshallable getChildToModify (String uri, String localName, String qName, Attributes atts) {
		return null;
	}

	public QName getQName () {
		return qname;
	}

	public Object clone () {
		try {
			return super.clone ();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException (e);
		}
	}

	/** valeur booléenne d'un attribut ("true"), ou la valeur par défaut s'il est absent */
	protected static boolean bool (String value, boolean defaultValue) {
		return value == null ? defaultValue : "true".equals (value.trim ());
	}

	/** n'écrit que les attributs renseignés */
	protected static void attr (XmlOutputter out, String name, String value) {
		if (value != null) {
			out.addAttribute (name, value);
		}
	}

	/** valide que l'attribut obligatoire est présent */
	protected void required (String name, String value) throws InvalidXmlDefinition {
		if (value == null || value.length () == 0) {
			throw new InvalidXmlDefinition ("attribut " + name + " obligatoire sur <" + qname.getLocalPart () + ">");
		}
	}
}

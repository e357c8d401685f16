package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * Chemin XPath (ou fragment SQL) donné en texte d'une balise : xpath d'un élément, d'un champ,
 * d'un critère, code-path du référentiel, clauses sql des résultats sérialisés.
 */
public class XPathModel extends AbstractModel {

	public static final QName QN = new QName ("xpath");

	private StringBuilder buffer = new StringBuilder ();
	private String path;
	private String formattedPath;

	public XPathModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		return this;
	}

	@Override
	public void addCharacterData (String cData) throws SAXException {
		buffer.append (cData);
		path = null;
		formattedPath = null;
	}

	/** le texte de la balise, sans les blancs de début et de fin */
	public String getPath () {
		if (path == null) {
			path = buffer.toString ().trim ();
		}
		return path;
	}

	/** le chemin sur une seule ligne, les blancs répétés réduits à un espace */
	public String getFormattedPath () {
		if (formattedPath == null) {
			formattedPath = getPath ().replaceAll ("\\s+", " ");
		}
		return formattedPath;
	}

	/**
	 * la valeur en littéral XPath 1.0, qui n'a pas d'échappement : entre guillemets, entre
	 * apostrophes si elle porte un guillemet, sinon en morceaux réunis par concat()
	 */
	public static String literal (String value) {
		if (value.indexOf ('"') < 0) {
			return "\"" + value + "\"";
		}
		if (value.indexOf ('\'') < 0) {
			return "'" + value + "'";
		}
		return "concat(\"" + value.replace ("\"", "\", '\"', \"") + "\")";
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		out.addCharacterData (getPath ());
		out.endTag (qname);
	}

	@Override
	public XPathModel clone () {
		XPathModel ret = (XPathModel) super.clone ();
		ret.buffer = new StringBuilder (getPath ());
		return ret;
	}
}

/*
 * Keeps the single XPathModel child of its tag as the path to the nomenclature identifier, and
 * hands other children to the parent class. marshall writes that child back inside the tag, or an
 * empty tag when none was read.
 */
package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * Comment retrouver le référentiel (nomenclature) d'un document : code-path donne, depuis la
 * racine du document, l'identifiant du référentiel à utiliser.
 */
public class RefNomenclatureModel extends AbstractModel {

	public static final QName QN = new QName ("reference-nomenclature");
	public static final QName QN_CODE_PATH = new QName ("code-path");

	/**
	 * Null until an XPathModel child is read.
	 */
	private XPathModel codePath;

	public RefNomenclatureModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		return this;
	}

	@Override
	public void addChild (XmlMarshallable child, QName tag) throws SAXException {
		if (child instanceof XPathModel) {
			// A second XPathModel child replaces the first, so only the last one read is kept.
			codePath = (XPathModel) child;
		} else {
			super.addChild (child, tag);
		}
	}

	public XPathModel getCodePath () {
		return codePath;
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		// validate is not overridden, so a missing path shows up only as null from getCodePath.
		if (codePath != null) {
			codePath.marshall (out);
		}
		out.endTag (qname);
	}
}

package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * Valeur d'une colonne de résultats qui liste les pièces jointes d'un document
 * (&lt;pj-refs&gt;&lt;pj id nom support/&gt;...&lt;/pj-refs&gt;).
 */
public class PjRefHandler extends AbstractModel {

	public static final QName QN = new QName ("pj-refs");

	private List<PJRefInfo> pjs = new ArrayList<PJRefInfo> ();

	public PjRefHandler (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		return this;
	}

	@Override
	public void addChild (XmlMarshallable child, QName tag) throws SAXException {
		if (child instanceof PJRefInfo) {
			pjs.add ((PJRefInfo) child);
		} else {
			super.addChild (child, tag);
		}
	}

	public List<PJRefInfo> getPjs () {
		return pjs;
	}

	/** ce que montre une liste de résultats : le nombre de pièces */
	@Override
	public String toString () {
		return pjs.size () + " PJ";
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		for (PJRefInfo pj : pjs) {
			pj.marshall (out);
		}
		out.endTag (qname);
	}
}

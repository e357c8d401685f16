package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * Où lire la collectivité (collectivite-path) ou le budget (budget-path) dans un document :
 * chemins XPath du code et du libellé depuis la racine, et pour la collectivité les niveaux de
 * regroupement au-dessus d'elle, du plus haut au plus bas.
 */
public class CollectivitePathModel extends AbstractModel {

	public static final QName QN = new QName ("collectivite-path");
	public static final QName QN_BUDGET = new QName ("budget-path");

	private String codePath;
	private String libellePath;
	private List<ParentModel> parents = new ArrayList<ParentModel> ();

	public CollectivitePathModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		codePath = attributes.getValue ("code-path");
		libellePath = attributes.getValue ("libelle-path");
		return this;
	}

	@Override
	public void addChild (XmlMarshallable child, QName tag) throws SAXException {
		if (child instanceof ParentModel) {
			parents.add ((ParentModel) child);
		} else {
			super.addChild (child, tag);
		}
	}

	@Override
	public void validate () throws InvalidXmlDefinition {
		required ("code-path", codePath);
	}

	public String getCodePath () {
		return codePath;
	}

	public String getLibellePath () {
		return libellePath;
	}

	public int getParentsCount () {
		return parents.size ();
	}

	public ParentModel getParent (int i) {
		return parents.get (i);
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		attr (out, "code-path", codePath);
		attr (out, "libelle-path", libellePath);
		for (ParentModel pm : parents) {
			pm.marshall (out);
		}
		out.endTag (qname);
	}
}

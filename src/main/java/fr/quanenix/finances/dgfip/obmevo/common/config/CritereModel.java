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
 * Critère de recherche d'un élément : un prédicat XPath (##VALEUR:id## et ##OPERATEUR:id##
 * remplacés par les saisies, {} pour []), ses zones de saisie, et les valeurs saisies quand il
 * fait partie d'une recherche.
 */
public class CritereModel extends AbstractModel {

	public static final QName QN = new QName ("critere");

	private String id;
	private String libelle;
	private XPathModel path;
	private List<XmlMarshallable> inputs = new ArrayList<XmlMarshallable> ();
	private List<PropertyModel> valeurs = new ArrayList<PropertyModel> ();

	public CritereModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		id = attributes.getValue ("id");
		libelle = attributes.getValue ("libelle");
		return this;
	}

	@Override
	public void addChild (XmlMarshallable child, QName tag) throws SAXException {
		if (child instanceof XPathModel) {
			path = (XPathModel) child;
		} else if (child instanceof InputModel || child instanceof SelectModel) {
			inputs.add (child);
		} else if (child instanceof PropertyModel) {
			valeurs.add ((PropertyModel) child);
		} else {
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

	/** le prédicat ajouté au chemin de l'élément ; null pour un critère de plug-in */
	public XPathModel getPath () {
		return path;
	}

	/** les saisies (InputModel, SelectModel) dans l'ordre de la définition */
	public List<XmlMarshallable> getInputs () {
		return inputs;
	}

	/** les valeurs saisies (nom du paramètre, valeur) */
	public List<PropertyModel> getValeurs () {
		return valeurs;
	}

	/** copie dont les valeurs saisies sont propres */
	@Override
	public CritereModel clone () {
		CritereModel ret = (CritereModel) super.clone ();
		ret.valeurs = new ArrayList<PropertyModel> (valeurs);
		return ret;
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		attr (out, "id", id);
		attr (out, "libelle", libelle);
		if (path != null) {
			path.marshall (out);
		}
		for (XmlMarshallable xm : inputs) {
			xm.marshall (out);
		}
		for (PropertyModel pm : valeurs) {
			pm.marshall (out);
		}
		out.endTag (qname);
	}
}

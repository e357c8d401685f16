package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;

import javax.xml.namespace.QName;

/**
 * Zone de saisie d'un critère. Sa valeur remplace ##VALEUR:id## dans le chemin du critère, et
 * l'opérateur choisi ##OPERATEUR:id## (la liste des opérateurs dépend du type de donnée).
 */
public class InputModel extends AbstractModel {

	public static final QName QN = new QName ("input");

	private String id;
	private String libelle;
	private String datatype;
	private boolean removeOperator;
	private boolean uppercase;
	private String helpPath;
	private String xmlDateFormat;

	public InputModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		id = attributes.getValue ("id");
		libelle = attributes.getValue ("libelle");
		datatype = attributes.getValue ("datatype");
		removeOperator = bool (attributes.getValue ("remove-operator"), false);
		uppercase = bool (attributes.getValue ("uppercase"), false);
		helpPath = attributes.getValue ("help-path");
		xmlDateFormat = attributes.getValue ("xml-date-format");
		if (xmlDateFormat == null) {
			xmlDateFormat = "yyyy-MM-dd";
		}
		return this;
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

	/** "string" (ou absent), "numeric", "date" */
	public String getDatatype () {
		return datatype;
	}

	/** vrai si l'opérateur est fixé par le chemin du critère et n'est pas proposé au choix */
	public boolean hasToRemoveOperator () {
		return removeOperator;
	}

	public boolean isUppercase () {
		return uppercase;
	}

	public String getHelpPath () {
		return helpPath;
	}

	/** format des dates dans les documents, pour convertir une date saisie */
	public String getXmlDateFormat () {
		return xmlDateFormat;
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		attr (out, "id", id);
		attr (out, "libelle", libelle);
		attr (out, "datatype", datatype);
		out.addAttribute ("remove-operator", removeOperator);
		out.addAttribute ("uppercase", uppercase);
		attr (out, "help-path", helpPath);
		attr (out, "xml-date-format", xmlDateFormat);
		out.endTag (qname);
	}
}

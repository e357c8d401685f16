/*
 * Describes one control of a document, built by the XML marshal parser through getAttributes,
 * addChild and validate, in that order. message and regle are both MessageModel objects and are
 * told apart only by their tag. validate fills in empty ones so getMessage, getRegle and marshall
 * find them set. getParameters turns the list of typed parameters into the name-to-value table
 * that setParameters expects.
 */
package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;
import fr.quanenix.finances.dgfip.obmevo.controls.core.models.ParamModel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * Contrôle d'un document, exécuté à l'import : la classe qui le fait, son libellé, son message et
 * sa règle (HTML), sa sévérité et ses paramètres typés.
 */
public class ControlModel extends AbstractModel {

	public static final QName QN = new QName ("control");
	public static final QName QN_MESSAGE = new QName ("message");
	public static final QName QN_REGLE = new QName ("regle");

	private String id;
	private String controlClass;
	private String libelle;
	private String severity;
	private MessageModel message;
	private MessageModel regle;
	private List<ParamModel> params = new ArrayList<ParamModel> ();

	public ControlModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		id = attributes.getValue ("id");
		controlClass = attributes.getValue ("class");
		libelle = attributes.getValue ("libelle");
		severity = attributes.getValue ("severity");
		return this;
	}

	@Override
	public void addChild (XmlMarshallable child, QName tag) throws SAXException {
		// Both branches test the tag because the class alone cannot say whether the text is the
		// message or the rule; a MessageModel under any other tag falls through to the remaining
		// branches.
		if (child instanceof MessageModel && QN_MESSAGE.equals (tag)) {
			message = (MessageModel) child;
		} else if (child instanceof MessageModel && QN_REGLE.equals (tag)) {
			regle = (MessageModel) child;
		} else if (child instanceof ParamModel) {
			// Parameters keep their definition order, and repeated names are all kept in the list.
			params.add ((ParamModel) child);
		} else {
			super.addChild (child, tag);
		}
	}

	@Override
	public void validate () throws InvalidXmlDefinition {
		// Only id and class are mandatory; libelle and severity may stay null and are then left
		// out by marshall.
		required ("id", id);
		required ("class", controlClass);
		// marshall calls message and regle without a null check, so it relies on validate having
		// run to supply these empty defaults.
		if (message == null) {
			message = new MessageModel (QN_MESSAGE);
		}
		if (regle == null) {
			regle = new MessageModel (QN_REGLE);
		}
	}

	public String getId () {
		return id;
	}

	public String getControlClass () {
		return controlClass;
	}

	public String getLibelle () {
		return libelle;
	}

	public String getSeverity () {
		return severity;
	}

	public MessageModel getMessage () {
		return message;
	}

	public MessageModel getRegle () {
		return regle;
	}

	public List<ParamModel> getParams () {
		return params;
	}

	/** les paramètres par nom, tels que setParameters les attend */
	public Hashtable<String, Object> getParameters () {
		// A Hashtable throws NullPointerException on a null key or value. When two parameters
		// share a name, the later one overwrites the earlier.
		Hashtable<String, Object> ret = new Hashtable<String, Object> ();
		for (ParamModel pm : params) {
			ret.put (pm.getName (), pm.getValue ());
		}
		return ret;
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		attr (out, "id", id);
		attr (out, "class", controlClass);
		attr (out, "libelle", libelle);
		attr (out, "severity", severity);
		message.marshall (out);
		regle.marshall (out);
		for (ParamModel pm : params) {
			pm.marshall (out);
		}
		out.endTag (qname);
	}
}

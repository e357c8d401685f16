/*
 * Reads a processor tag. The class attribute names the implementation, and ParamModel children are
 * gathered in document order as its parameters. validate checks only the class. marshall writes
 * the class and then each parameter, rebuilding the element.
 */
package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;
import fr.quanenix.finances.dgfip.obmevo.controls.core.models.ParamModel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * Processeur appliqué aux attributs de chaque élément pendant l'import, avant les contrôles (par
 * exemple l'ajout de ano:node-id).
 */
public class ProcessorModel extends AbstractModel {

	public static final QName QN = new QName ("processor");

	private String processorClass;
	/**
	 * Starts empty, so a processor with no parameters gives an empty list, never null.
	 */
	private List<ParamModel> params = new ArrayList<ParamModel> ();

	public ProcessorModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		processorClass = attributes.getValue ("class");
		return this;
	}

	@Override
	public void addChild (XmlMarshallable child, QName tag) throws SAXException {
		// Other child types are passed on to the parent class.
		if (child instanceof ParamModel) {
			params.add ((ParamModel) child);
		} else {
			super.addChild (child, tag);
		}
	}

	@Override
	public void validate () throws InvalidXmlDefinition {
		// Only class is required; parameters are optional.
		required ("class", processorClass);
	}

	public String getProcessorClass () {
		return processorClass;
	}

	public List<ParamModel> getParams () {
		return params;
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		attr (out, "class", processorClass);
		// Parameters are written in the order they were read.
		for (ParamModel pm : params) {
			pm.marshall (out);
		}
		out.endTag (qname);
	}
}

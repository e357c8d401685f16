/*
 * Holds the state shared by processors: parameters indexed by name and the namespace context of
 * the XML document. It also gives each process overload an empty body, so a subclass overrides
 * only the events it uses.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.core.processors;

import fr.quanenix.finances.dgfip.utils.xml.XmlAttributesImpl;
import fr.quanenix.finances.dgfip.obmevo.controls.core.models.ParamModel;

import java.util.Hashtable;
import java.util.List;

import javax.xml.namespace.NamespaceContext;

import org.xml.sax.Attributes;

public abstract class AbstractProcessor implements Processor {

	private Hashtable<String, ParamModel> parameters;

	private NamespaceContext nsCtx;

	public AbstractProcessor() {
		super();
	}

	@Override
	public void setParameters(List<ParamModel> paramList) {
		// Each call replaces the whole map, and when two parameters share a name the last one
		// wins.
		parameters = new Hashtable<String, ParamModel>();
		for (ParamModel p : paramList) {
			parameters.put(p.getName(), p);
		}
	}

	public ParamModel getParamByName(String name) {
		// Until setParameters runs, every lookup returns null.
		if (parameters == null) {
			return null;
		} else {
			return parameters.get(name);
		}
	}

	@Override
	public void setNamespaceContext(NamespaceContext nsCtx) {
		this.nsCtx = nsCtx;
	}

	public NamespaceContext getNamespaceContext() {
		return nsCtx;
	}

	@Override
	public void process(EVENT evt) {
	}

	@Override
	public void process(EVENT evt, String uri, String localName, String qName) {
	}

	/**
	 * Processor does not declare this overload.
	 */
	public void process(EVENT evt, String uri, String localName, String qName, Attributes atts) {
	}

	@Override
	public void process(EVENT evt, String uri, String localName, String qName, XmlAttributesImpl atts) {
	}

}

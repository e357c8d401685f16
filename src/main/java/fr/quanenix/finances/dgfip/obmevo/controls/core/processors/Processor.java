package fr.quanenix.finances.dgfip.obmevo.controls.core.processors;

import fr.quanenix.finances.dgfip.utils.xml.XmlAttributesImpl;
import fr.quanenix.finances.dgfip.obmevo.controls.core.models.ParamModel;

import java.util.List;

import javax.xml.namespace.NamespaceContext;

/**
 * Interface de base Processor
 *
 */
public interface Processor {

	/**
	 * Document stages at which a processor is invoked.
	 */
	public enum EVENT {
		START_DOCUMENT, START_ELEMENT, END_ELEMENT, END_DOCUMENT,
	};

	/**
	 * Overload that receives mutable attributes, so a processor can add to them.
	 */
	public void process(EVENT evt, String uri, String localName, String qName, XmlAttributesImpl atts);
	
    public void process(final EVENT evt, final String uri, final String localName, final String qName);
	
    public void process(final EVENT evt);
	/**
	 * indique au processeur les parametres qu'il doit utiliser.
	 * @param paramList
	 */
    public void setParameters(List<ParamModel> paramList);

	/**
	 * fournit au processeur les informations liées au namespace du doc XML
	 * @param nsCtx
	 */
    public void setNamespaceContext(NamespaceContext nsCtx);
}

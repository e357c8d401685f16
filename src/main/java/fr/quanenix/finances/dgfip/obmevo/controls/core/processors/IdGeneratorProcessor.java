/*
 * Adds a generated identifier attribute to the attributes passed to process. setParameters loads
 * the IdGenerator class named by the "generator" parameter. process then takes that generator's
 * next id and stores it under the name given by "generated.attribute". setParameters must run
 * before process, and a prefixed attribute name also needs the namespace context to be set.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.core.processors;

import fr.quanenix.finances.dgfip.utils.xml.XmlAttributesImpl;
import fr.quanenix.finances.dgfip.obmevo.controls.core.models.ParamModel;
import fr.quanenix.finances.dgfip.obmevo.controls.core.processors.impl.IdGenerator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdGeneratorProcessor extends AbstractProcessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(IdGeneratorProcessor.class);

	private IdGenerator idGenerator = null;

	@Override
	public void setParameters(List<ParamModel> paramList) {
		super.setParameters(paramList);
		// "generator" must name an IdGenerator class with a public no-argument constructor. On any
		// failure the error is logged and an IllegalStateException is thrown.
		try {
			@SuppressWarnings("unchecked")
			Class<IdGenerator> clazz = (Class<IdGenerator>) Class
					.forName((String) getParamByName("generator").getValue());
			idGenerator = clazz.newInstance();
		} catch (Throwable t) {
			LOGGER.error("instanciating IdGenerator", t);
			throw new IllegalStateException("instanciating IdGenerator", t);
		}
	}

	@Override
	public void process(EVENT evt, String uri, String localName, String qName, XmlAttributesImpl atts) {
		// The parameter is read on every call, and if it is absent this throws
		// NullPointerException.
		String attributeName = getParamByName("generated.attribute").getValue().toString();
		String targetUri = null;
		String targetLocalName = null;
		String targetQName = null;
		int pos = -1;
		// For "x:id", the prefix "x" is mapped to its URI, and the qName is rebuilt from the
		// prefix the context returns for that URI.
		if ((pos = attributeName.indexOf(":")) >= 0) {
			final String prefix = attributeName.substring(0, pos);
			targetLocalName = attributeName.substring(pos + 1);
			targetUri = getNamespaceContext().getNamespaceURI(prefix);
			targetQName = getNamespaceContext().getPrefix(targetUri) + ":" + targetLocalName;
		} else {
			// An unprefixed name keeps a null namespace URI.
			targetLocalName = attributeName;
			targetQName = attributeName;
		}

		atts.addAttribute(targetUri, targetLocalName, targetQName, "CDATA", idGenerator.generateId());
	}

}

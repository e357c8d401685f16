/*
 * A test control that logs every engine callback it receives, with the path the engine passes, as
 * one string per call in the shared list APPELS, and the raw node-id attribute of each element in
 * NODE_IDS. Both lists are static, so they outlive any one instance or run, and a caller must
 * clear them before running the engine if it wants to compare only that run. The control sets its
 * status only at the end of the root element, and it never returns anomalies.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.core;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;

/**
 * Contrôle de test : note chaque appel du moteur (avec le chemin reçu) dans {@link #APPELS}.
 */
public class ControleEnregistreur extends AbstractUnitControl {

	/**
	 * Text lines in call order; each line is the callback name followed by what it received.
	 */
	static final List<String> APPELS = new ArrayList<String>();

	/**
	 * One entry per startElement, which is null when the element has no ano:node-id attribute.
	 */
	static final List<String> NODE_IDS = new ArrayList<String>();

	@Override
	public String getControlId() {
		return "ENREG";
	}

	@Override
	public void setParameters(Hashtable<String, Object> params) {
		// Copying into a TreeMap sorts the keys, so the line no longer depends on the Hashtable's
		// iteration order, e.g. "{nomencl=M14, secteur=Etat, votop=false}".
		APPELS.add("setParameters " + new TreeMap<String, Object>(params));
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		APPELS.add("setDocumentLocator");
	}

	@Override
	public void startDocument() {
		APPELS.add("startDocument " + getFileName());
	}

	@Override
	public void endDocument() {
		APPELS.add("endDocument");
	}

	@Override
	public void startPrefixMapping(String prefix, String uri, String xpath) {
		APPELS.add("startPrefixMapping " + prefix + " [" + xpath + "]");
	}

	@Override
	public void endPrefixMapping(String prefix, String xpath) {
		APPELS.add("endPrefixMapping " + prefix + " [" + xpath + "]");
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) {
		// Only whether the attribute is present goes into the log, so the expected lines do not
		// depend on generated ids; the value itself goes to NODE_IDS.
		APPELS.add("startElement [" + xpath + "] node-id " + (atts.getValue("ano:node-id") != null));
		NODE_IDS.add(atts.getValue("ano:node-id"));
	}

	@Override
	public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath) {
		APPELS.add("endElement [" + xpath + "]");
		// Paths end with '/', so only the root element's end matches "Racine/", and the status is
		// set once, to 0.
		if (xpath.equals("Racine/")) {
			setStatusControle(0);
		}
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length, String xpath) {
		// Whitespace-only text, such as indentation between elements, is dropped so that it never
		// appears in the log.
		if (new String(ch, start, length).trim().length() > 0) {
			APPELS.add("characters " + new String(ch, start, length) + " [" + xpath + "]");
		}
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length, String xpath) {
	}

	@Override
	public void processingInstruction(String target, String data, String xpath) {
		APPELS.add("processingInstruction " + target + " [" + xpath + "]");
	}

	@Override
	public void skippedEntity(String name, String xpath) {
	}
}

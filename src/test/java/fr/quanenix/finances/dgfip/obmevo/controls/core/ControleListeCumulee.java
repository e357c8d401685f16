/*
 * A test control that adds one anomaly, whose message is the element path, at the end of each
 * element, and then returns its whole list every time. The list is never emptied, so each return
 * also holds every anomaly already returned; the engine must report each anomaly only once. The
 * status is set to 1 at the first element end and stays there.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.core;

import java.util.ArrayList;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;

/**
 * Contrôle de test : ajoute une anomalie à chaque fin d'élément et rend chaque fois toute sa
 * liste, jamais vidée.
 */
public class ControleListeCumulee extends AbstractUnitControl {

	/**
	 * Grows by one at each element end and is shared by every return, e.g. the third end returns
	 * three anomalies, two of which were already returned.
	 */
	private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();

	@Override
	public String getControlId() {
		return "CUMUL";
	}

	@Override
	public void setParameters(Hashtable<String, Object> params) {
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void endPrefixMapping(String prefix, String xpath) {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) {
	}

	@Override
	public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath) {
		Anomalie ano = new Anomalie(getDocumentModel(), getControlId());
		ano.setMessage(xpath);
		anos.add(ano);
		setStatusControle(1);
		// The same list object is returned each time, not a copy.
		return anos;
	}

	@Override
	public void characters(char[] ch, int start, int length, String xpath) {
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length, String xpath) {
	}

	@Override
	public void processingInstruction(String target, String data, String xpath) {
	}

	@Override
	public void skippedEntity(String name, String xpath) {
	}
}

/*
 * A test control that asks for its reference table when the document starts and throws a
 * SAXException if none is found, which stops reading of the file. Its own id, "SANSTABLE", is also
 * the key for the table lookup. Apart from that check it does nothing: it ignores every callback
 * and endElement returns no anomalies.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.core;

import java.util.ArrayList;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Contrôle de test qui lit une table de référence (tables/SANSTABLE.xml, absente) et arrête la
 * lecture sans elle, comme les contrôles PES.
 */
public class ControleSansTable extends AbstractUnitControl {

	@Override
	public String getControlId() {
		return "SANSTABLE";
	}

	@Override
	public void startDocument() throws SAXException {
		// The check is made before any element is read, so a missing table stops the run before
		// any anomaly is produced.
		if (getTableReference(getControlId()) == null) {
			// The exception carries no message of its own; the test expects the message that
			// reaches the caller to name the control and the table path.
			throw new SAXException();
		}
	}

	@Override
	public void setParameters(Hashtable<String, Object> params) {
	}

	@Override
	public void setDocumentLocator(Locator locator) {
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
		return null;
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

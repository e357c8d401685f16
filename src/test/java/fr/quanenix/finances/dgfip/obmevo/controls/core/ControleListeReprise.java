/*
 * A test control that uses the older AbstractUnitControl and Anomalie types and a Vector return.
 * It empties its list at each element start and appends one anomaly at each element end, then
 * returns that same Vector. The engine therefore has to copy a returned list at once, because the
 * next startElement clears it in place.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.core;

import fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl;
import fr.quanenix.finances.cp.obmevo.controls.Anomalie;

import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;

/**
 * Contrôle de test de l'ancienne forme : rend à chaque fin d'élément la même liste, qu'il vide au
 * début de l'élément suivant ; une anomalie par élément.
 */
public class ControleListeReprise extends AbstractUnitControl {

	/**
	 * The one list object that every endElement call returns and every startElement call clears.
	 */
	private final Vector<Anomalie> anos = new Vector<Anomalie>();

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
		// Clears only at starts, so with Enfant then Autre inside Racine, Racine's end returns
		// [Autre, Racine]: Autre's anomaly comes back a second time.
		anos.clear();
	}

	@Override
	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) {
		// The control model is looked up under "REPRISE", because this class does not define
		// getControlId; the element's local name and path are among the arguments.
		anos.add(new Anomalie(IdGenerator.nextId(), getDocumentModel().getControlById("REPRISE"),
				getDocumentModel().getDocumentId(), "e", "racine", null, localName, "", xpath, "", "erreur", null,
				new Hashtable<String, Object>()));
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

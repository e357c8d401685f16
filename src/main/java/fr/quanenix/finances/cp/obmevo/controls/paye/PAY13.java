/*
 * Checks that some Remuneration line carries a PeriodeRef. startElement sets periodeRefExists when
 * an opening element's xpath matches the PeriodeRef pattern. endElement, when an xpath ending in
 * DocumentPaye/DonneesIndiv/ closes, adds one anomaly if the flag is still false and then returns
 * the instance's anos list. The flag and the list are instance state shared by these two
 * callbacks, so a PeriodeRef counts only if it opens before that DonneesIndiv closes.
 * startDocument only logs, and the other callbacks do nothing.
 */
package fr.quanenix.finances.cp.obmevo.controls.paye;

import fr.quanenix.finances.dgfip.obmevo.controls.core.AbstractUnitControl;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.IdGenerator;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Raises one anomaly when a DonneesIndiv closes and no PeriodeRef has been seen under any
 * Remuneration line.
 */
public class PAY13 extends AbstractUnitControl {

    private static final Logger logger = Logger.getLogger(PAY13.class);
	/**
	 * Equals the simple class name; every lookup of this control's message, label, rule and
	 * severity in the document model uses it.
	 */
	public static final transient String CTRL_ID = PAY13.class.getSimpleName(); // PAY13
	
	/**
	 * Kept for the life of the instance; endElement appends to this same list and returns it, so
	 * anomalies from earlier DonneesIndiv closings stay in it.
	 */
	private ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();
	
	/**
	 * Checked with endsWith, so the closing xpath "DocumentPaye/DonneesIndiv/" triggers the check.
	 */
	private static final String ON_RETURN_ANOMALIES = "DocumentPaye/DonneesIndiv/";
	
	/**
	 * Used with matches(), so the whole xpath must fit.
	 * "DocumentPaye/DonneesIndiv/PayeIndivMensuel/Remuneration/TraitBrut/PeriodeRef/" matches. A
	 * line name with digits or '/' does not match, because [a-zA-Z]* allows letters only.
	 */
	private static final String CHEMIN_PERIODE_REF = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/Remuneration/[a-zA-Z]*/PeriodeRef/";
	
	private static final String REPLACE_PAYE = "##PAYE##";
	/**
	 * Starts false for each new instance.
	 */
	private boolean periodeRefExists = false;
	
	@Override
	public void startDocument() throws SAXException {
		logger.info("In " + CTRL_ID);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
							 Attributes atts, String xpath) throws SAXException {
		// Once set, the flag stays true for the rest of the document; nothing clears it.
		if(!periodeRefExists && xpath.matches(CHEMIN_PERIODE_REF)) {
			periodeRefExists = true;
		}
	}

	@Override
	public void characters(char[] array, int offset, int length, String xpath)
			throws SAXException {
		
	}

	@Override
	public ArrayList<ControlReturn> endElement(String uri, String localName,
											   String qName, String xpath) throws SAXException {
		// Only DonneesIndiv closing returns a list; every other element returns null.
		if (xpath.endsWith(ON_RETURN_ANOMALIES)) {
			if (!periodeRefExists) {

				String msg = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();

				// The generated id identifies the anomaly and is also passed to the XSL parameters
				// below.
				String anoId = IdGenerator.nextId();
				String libelleLien = "";
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				// These parameters, elementId "Paye", browser-destination "internal" and the
				// anoId, are handed to the Anomalie as its last argument.
				xslParams.put("elementId", "Paye");
				xslParams.put("browser-destination", "internal");
				xslParams.put("anoId", anoId);

				// libelleLien, msg, regle , type
				Anomalie ano = new Anomalie(anoId, getDocumentModel().getControlById(CTRL_ID).getId(),
						getDocumentModel().getControlById(CTRL_ID)
								.getLibelle(), getDocumentModel().getDocumentId(),
						"etatPaye", "payeIndivMensuel", null, localName, libelleLien,
						msg, getDocumentModel().getControlById(CTRL_ID)
								.getRegle().getHtmlContent(), getDocumentModel().getControlById(CTRL_ID)
								.getSeverity(), null, xslParams);

				// The anomaly uses the closing element's localName and a null node reference.
				anos.add(ano);
			}
			// Returned whether or not an anomaly was just added, so it can be empty.
			return anos;
		}
		return null;
	}

	@Override
	public String getControlId() {
		return CTRL_ID;
	}

	/**
	 * Does nothing; all results leave this control through endElement.
	 */
	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void endPrefixMapping(String prefix, String xpath) throws SAXException {

	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length,
			String xpath) throws SAXException {

	}

	@Override
	public void processingInstruction(String target, String data, String xpath)
			throws SAXException {

	}

	@Override
	public void setDocumentLocator(Locator loc) {

	}

	@Override
	public void setParameters(Hashtable<String, Object> params) {

	}

	@Override
	public void skippedEntity(String name, String xpath) throws SAXException {

	}

	@Override
	public void startPrefixMapping(String prefix, String uri, String xpath)
			throws SAXException {

	}
}

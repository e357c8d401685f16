/*
 * Reports which of eleven required kinds of remuneration line are missing from an individual
 * monthly pay record. Opening PayeIndivMensuel clears the collected line names and the anomaly
 * list, and each element directly under its Remuneration adds its local name to a sorted set. When
 * DonneesIndiv closes, endElement lists the required names absent from that set as an HTML list
 * and puts that list into the control's message. It then returns one anomaly, or an empty list if
 * nothing is missing.
 */
package fr.quanenix.finances.cp.obmevo.controls.paye;

import fr.quanenix.finances.dgfip.obmevo.controls.core.AbstractUnitControl;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.IdGenerator;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class PAY16 extends AbstractUnitControl {

    private static final Logger logger = Logger.getLogger(PAY16.class);
	public static final transient String CTRL_ID = PAY16.class.getSimpleName(); // PAY16
	
	/**
	 * Anomalies for the current pay record; replaced with a new list each time PayeIndivMensuel
	 * opens.
	 */
	private ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();
	
	private static final String ON_RETURN_ANOMALIES = "DocumentPaye/DonneesIndiv/";

	private static final String CHEMIN_PAYE = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/";
	
	/**
	 * Required line types, checked in this order, so the missing ones appear in the message in the
	 * same order.
	 */
	private static final String[] typesLigneDevantEtrePresent = {"TraitBrut", "IndemResid", "SupFam", "AvantageNature", "Indemnite", "RemDivers", "Deduction", "Acompte", "Rappel", "Retenue", "Cotisation" };
	/**
	 * Used with String.matches, which needs the whole path to match, unlike the endsWith tests.
	 * The last segment may be any run of letters, so only elements one level below Remuneration
	 * are captured.
	 */
	private static final String CHEMIN_TYPES_LIGNES = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/Remuneration/[a-zA-Z]*/";
 	

	private static final String REPLACE_PAYE = "##PAYE##";
	private static final String REPLACE_LISTE = "##LISTE##";
	/**
	 * Local names of line elements seen since the last PayeIndivMensuel opened; a set, so a
	 * repeated line type counts once.
	 */
	private TreeSet<String> lignes = new TreeSet<String>();

	@Override
	public void startDocument() throws SAXException {
		logger.info("In " + CTRL_ID);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
							 Attributes atts, String xpath) throws SAXException {
		// Opening a new PayeIndivMensuel discards the lines and anomalies of the previous one, so
		// at DonneesIndiv close only the lines of the most recent PayeIndivMensuel are checked.
		if (xpath.endsWith(CHEMIN_PAYE)) {
			anos = new ArrayList<ControlReturn>();
			lignes = new TreeSet<String>();
		} else if (xpath.matches(CHEMIN_TYPES_LIGNES)) {
			lignes.add(localName);
		} 
		
	}

	@Override
	public void characters(char[] array, int offset, int length, String xpath)
			throws SAXException {

	}


	@Override
	public ArrayList<ControlReturn> endElement(String uri, String localName,
											   String qName, String xpath) throws SAXException {
		if (xpath.endsWith(ON_RETURN_ANOMALIES)) {

			ArrayList<String> liste = new ArrayList<String>();

			// Example: if only TraitBrut, Deduction and Cotisation were seen, the other eight
			// names go into liste.
			for (String s : typesLigneDevantEtrePresent) {
				if (!lignes.contains(s)) {
					liste.add(s);
				}
			}

			// When every required type is present, no anomaly is built and anos is returned empty.
			if(liste.size() > 0) {

				StringBuilder sb = new StringBuilder();
				sb.append("<ul>");
				for(String s : liste) {
					sb.append("<li>" + s + "</li>");
				}
				sb.append("</ul>");

				String msg = getDocumentModel().getControlById(CTRL_ID).getMessage()
						.getHtmlContent();
				// replaceAll reads ##LISTE## as a regex and the HTML as a replacement string; the
				// names hold letters only, so no $ or backslash reaches the replacement.
				msg = msg.replaceAll(REPLACE_LISTE, sb.toString());

				String anoId = IdGenerator.nextId();
				String libelleLien = "";
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("elementId", "Paye");
				xslParams.put("browser-destination", "internal");
				// anoId is the same generated id given to the Anomalie, so both refer to one
				// anomaly.
				xslParams.put("anoId", anoId);

				// libelleLien, msg, regle , type
				Anomalie ano = new Anomalie(anoId, getDocumentModel().getControlById(CTRL_ID).getId(),
						getDocumentModel().getControlById(CTRL_ID)
								.getLibelle(), getDocumentModel().getDocumentId(),
						"etatPaye", "payeIndivMensuel", "", localName,
						libelleLien, msg, getDocumentModel().getControlById(CTRL_ID)
								.getRegle().getHtmlContent(), getDocumentModel().getControlById(CTRL_ID)
								.getSeverity(), null, xslParams);

				// The anomaly is built with an empty string in the place where PAY14 passes its
				// node id, and no Node is attached to it.
				anos.add(ano);
			}
			return anos;
		}
		// Closing elements other than DonneesIndiv yield null.
		return null;
	}
	
	@Override
	public String getControlId() {
		return CTRL_ID;
	}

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

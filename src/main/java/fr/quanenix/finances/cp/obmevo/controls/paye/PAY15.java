/*
 * Checks that the employer has a SIRET value. startElement sets siret_exists when an element at
 * exactly DocumentPaye/Employeur/Siret/ opens with a non-empty V attribute. endElement, when an
 * xpath ending in DocumentPaye/ closes, adds one anomaly if the flag is still false and returns
 * the instance's anos list. Every other closing element returns null. The flag and the list are
 * instance state shared by the two callbacks, so a Siret counts only if it opens before the root
 * closes.
 */
package fr.quanenix.finances.cp.obmevo.controls.paye;

import fr.quanenix.finances.dgfip.obmevo.controls.core.AbstractUnitControl;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.IdGenerator;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Node;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * At the end of the document, raises an anomaly when no Employeur/Siret carries a non-empty V
 * attribute.
 */
public class PAY15 extends AbstractUnitControl {

    private static final Logger logger = Logger.getLogger(PAY15.class);
	public static final transient String CTRL_ID = PAY15.class.getSimpleName(); // PAY15
	
	/**
	 * The same list object is appended to and returned by endElement on each root close.
	 */
	private ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();
	
	private static final String ON_RETURN_ANOMALIES = "DocumentPaye/";
	
	private static final String CHEMIN_DOCUMENT = "DocumentPaye/";
	
	/**
	 * Passed both to the Anomalie constructor as its node reference and to the Node attached to
	 * it.
	 */
	private String refNodeId = "";
	
	/**
	 * Used with matches(), so the xpath must be exactly this path, not just end with it.
	 */
	private static final String CHEMIN_SIRET = "DocumentPaye/Employeur/Siret/";
	
	private static final String REPLACE_PAYE = "##PAYE##";
	/**
	 * Once set true, nothing in this class sets it back.
	 */
	private boolean siret_exists = false;

	@Override
	public void startDocument() throws SAXException {
		logger.info("In " + CTRL_ID);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
							 Attributes atts, String xpath) throws SAXException {
		// A Siret with no V attribute gives null and counts as missing, as does an
		// explicit V="".
		if (!siret_exists && xpath.matches(CHEMIN_SIRET) && atts.getValue("V") != null
				&& !"".equals(atts.getValue("V"))) {
			siret_exists = true;
		}
	}

	@Override
	public void characters(char[] array, int offset, int length, String xpath)
			throws SAXException {

	}

	@Override
	public ArrayList<ControlReturn> endElement(String uri, String localName,
											   String qName, String xpath) throws SAXException {
		// Returned when the root element closes; every other element returns null.
		if (xpath.endsWith(ON_RETURN_ANOMALIES)) {
			if (!siret_exists) {

				String msg = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();


				String anoId = IdGenerator.nextId();
				String libelleLien = "";
				// No XSL parameters are added here, so the Anomalie receives an empty table.
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();


				// libelleLien, msg, regle , type
				Anomalie ano = new Anomalie(anoId, getDocumentModel().getControlById(CTRL_ID).getId(),
						getDocumentModel().getControlById(CTRL_ID)
								.getLibelle(), getDocumentModel().getDocumentId(),
						"etatPaye", "payeIndivMensuel", refNodeId, localName,
						libelleLien, msg, getDocumentModel().getControlById(CTRL_ID)
								.getRegle().getHtmlContent(), getDocumentModel().getControlById(CTRL_ID)
								.getSeverity(), null, xslParams);

				// Attaches a Node built from refNodeId to the anomaly.
				ano.addNode(new Node(refNodeId));

				anos.add(ano);

			}
			// Returned whether or not an anomaly was added, so it can be empty.
			return anos;


		}
		return null;
	}

	@Override
	public String getControlId() {
		return CTRL_ID;
	}

	/**
	 * Does nothing; the check runs when the root element closes in endElement.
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

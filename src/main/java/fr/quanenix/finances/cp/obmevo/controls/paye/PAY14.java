/*
 * Flags a payroll document that holds fewer than ten Repartition entries under
 * RepartitionParNature. As the parser enters elements, startElement keeps the ano:node-id of the
 * DocumentPaye element and counts each Repartition it opens. When DocumentPaye closes, endElement
 * compares that count with ten and, if it falls short, adds one anomaly bound to that node. The
 * remaining callbacks do nothing.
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

public class PAY14 extends AbstractUnitControl {
	private static final Logger logger = Logger.getLogger(PAY14.class);
	public static final transient String CTRL_ID = PAY14.class.getSimpleName(); // PAY14
	
	/**
	 * Anomalies returned when DocumentPaye closes; the list is created once per instance and only
	 * appended to in this class.
	 */
	private ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();
	
	private static final String ON_RETURN_ANOMALIES = "DocumentPaye/";
	
	private static final String CHEMIN_DOCUMENT = "DocumentPaye/";
	
	/**
	 * Node id taken from the ano:node-id attribute of DocumentPaye. It stays empty until that
	 * element opens, and becomes null if the attribute is absent, since SAX getValue returns null
	 * then.
	 */
	private String refNodeId = "";
	
	private static final String CHEMIN_REPARTITION_PAR_NATURE = "DocumentPaye/RepartitionParNature/Repartition/";
	
	
	/**
	 * Number of Repartition elements opened so far; it is never reset within this instance.
	 */
	private int nb_repart = 0;

	@Override
	public void startDocument() throws SAXException {
		logger.info("In " + CTRL_ID);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
							 Attributes atts, String xpath) throws SAXException {
		// Paths are matched by suffix, so a Repartition path, which ends in Repartition/, falls
		// through to the counting branch.
		if (xpath.endsWith(CHEMIN_DOCUMENT)) {
			refNodeId = atts.getValue("ano:node-id");
		} else if (xpath.endsWith(CHEMIN_REPARTITION_PAR_NATURE)) {
			nb_repart++;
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

			// An anomaly is raised only when fewer than ten Repartition elements were seen: with
			// 9, !(9 >= 10) is true and one is added; with 10 or more, nothing is added.
			if (!(nb_repart >= 10)) {

				String msg = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();

				String anoId = IdGenerator.nextId();
				String libelleLien = "";
				// Parameters passed with the anomaly; anoId is the same generated id given to the
				// Anomalie.
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("elementId", "Paye");
				xslParams.put("browser-destination", "internal");
				xslParams.put("anoId", anoId);

				// libelleLien, msg, regle , type
				Anomalie ano = new Anomalie(anoId, getDocumentModel().getControlById(CTRL_ID).getId(),
						getDocumentModel().getControlById(CTRL_ID)
								.getLibelle(),getDocumentModel().getDocumentId(),
						"etatPaye", "payeIndivMensuel", refNodeId, localName,
						libelleLien, msg, getDocumentModel().getControlById(CTRL_ID)
								.getRegle().getHtmlContent(), getDocumentModel().getControlById(CTRL_ID)
								.getSeverity(), null, xslParams);

				// Ties the anomaly to the DocumentPaye node whose id was captured in startElement.
				ano.addNode(new Node(refNodeId));
				
				anos.add(ano);
			}
			// Returned whether or not an anomaly was added, so the caller gets an empty list
			// rather than null when the count reaches ten.
			return anos;
		}
		// Any other closing element yields null.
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

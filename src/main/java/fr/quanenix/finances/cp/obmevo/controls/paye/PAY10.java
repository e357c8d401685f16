/*
 * Reports each PayeIndivMensuel pay record in which no Grade element, one level inside a child of
 * the record, carries a non-empty V value. startElement resets the record's matricule and flag as
 * the record opens, stores year, month and matricule from their V attributes, and sets the flag on
 * a valued Grade. When the record closes, endElement adds one Anomalie keyed by year, month and
 * matricule if the flag is still false, then returns the record's list. It returns null for any
 * other element.
 */
package fr.quanenix.finances.cp.obmevo.controls.paye;

import fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl;
import fr.quanenix.finances.cp.obmevo.controls.Anomalie;
import fr.quanenix.finances.cp.obmevo.controls.IdGenerator;
import fr.quanenix.finances.cp.obmevo.controls.Node;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class PAY10 extends AbstractUnitControl {
	private static final Logger logger = Logger.getLogger(PAY10.class);
	/**
	 * PAY10, the simple class name, selects this control's configuration in the document model for
	 * each field of the anomaly.
	 */
	public static final transient String CTRL_ID = PAY10.class.getSimpleName();
	private Vector<Anomalie> anos = new Vector<Anomalie>();
	private String docId = null;

	private static final String ON_RETURN_ANOMALIES = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/";
	private static final String CHEMIN_PK_ANNEE = "DocumentPaye/Annee/";
	private static final String CHEMIN_PK_MOIS = "DocumentPaye/Mois/";
	private static final String CHEMIN_PAYE = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/";
	private static final String CHEMIN_PK_MATRICULE = CHEMIN_PAYE + "Agent/Matricule/";

	private String pk_annee = "";
	private String pk_mois = "";
	private String pk_matricule = "";
	private String payeNodeId = "";
	
	/**
	 * String.matches checks this against the whole xpath. The [^/]* allows exactly one element
	 * name between the record and Grade, so a Grade nested deeper or placed directly under the
	 * record does not count.
	 */
	private static final String CHEMIN_GRADE = CHEMIN_PAYE + "[^/]*/Grade/";
	private static final String REPLACE_PAYE = "##PAYE##";
	private boolean grade_exists = false;

	@Override
	public void startDocument() throws SAXException {
		logger.info("In " + CTRL_ID);
	}

	@Override
	public void setDocId(String docID) {
		this.docId = docID;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException {
		if (xpath.endsWith(ON_RETURN_ANOMALIES)) {
			// A fresh list and a false flag for each record keep one record's result from reaching
			// the next. Year and month stay as document-level values.
			anos = new Vector<Anomalie>();
			payeNodeId = atts.getValue("ano:node-id");
			pk_matricule = "";
			grade_exists = false;
		} else if (xpath.endsWith(CHEMIN_PK_ANNEE)) {
			pk_annee = atts.getValue("V");
		} else if (xpath.endsWith(CHEMIN_PK_MOIS)) {
			pk_mois = atts.getValue("V");
		} else if (xpath.endsWith(CHEMIN_PK_MATRICULE)) {
			pk_matricule = atts.getValue("V");
		} else if ( xpath.matches(CHEMIN_GRADE) && atts.getValue("V") != null && ( !"".equals(atts.getValue("V") )) ) {
			grade_exists = true;
		}
	}

	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
		// The list returned here is empty when a valued Grade was found and holds one anomaly
		// otherwise.
		if (xpath.endsWith(ON_RETURN_ANOMALIES)) { 
			if ( !grade_exists ) {
				String msg = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
				// String.replace substitutes every ##PAYE## literally, with no regex, e.g. 2010,
				// 03 and 123 give 2010 / 03 / 123.
				msg = msg.replace(REPLACE_PAYE, pk_annee + " / " + pk_mois + " / " + pk_matricule);
				String path = "@added:primary-key='" + pk_annee + "-" + pk_mois + "-" + pk_matricule + "'";
				String anoId = IdGenerator.nextId();
				String libelleLien = "";

				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("elementId", "Paye");
				xslParams.put("browser-destination", "internal");
				xslParams.put("anoId", anoId);

				Anomalie ano = new Anomalie(anoId, getDocumentModel().getControlById(CTRL_ID).getId(), getDocumentModel()
						.getControlById(CTRL_ID).getLibelle(), getDocumentModel().getDocumentId(), "etatPaye",
						"payeIndivMensuel", payeNodeId, localName, libelleLien, msg, getDocumentModel()
								.getControlById(CTRL_ID).getRegle().getHtmlContent(), getDocumentModel()
								.getControlById(CTRL_ID).getSeverity(), path, xslParams);
				// The anomaly is linked to the whole pay record, since what it reports is the
				// absence of a Grade element.
				ano.addNode(new Node(payeNodeId));
				anos.add(ano);
			}
			return (anos);
		} else {
			return null;
		}
	}

	/**
	 * Empty because values are read from attributes at element start, and the other SAX handlers
	 * that follow need no action either.
	 */
	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
	}

	public void endDocument() throws SAXException {
	}

	public void endPrefixMapping(String prefix, String xpath) throws SAXException {
	}

	public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException {
	}

	public void processingInstruction(String target, String data, String xpath) throws SAXException {
	}

	public void setDocumentLocator(Locator locator) {
	}

	public void setParameters(Hashtable<String, Object> params) {
	}

	public void skippedEntity(String name, String xpath) throws SAXException {
	}

	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {
	}
}

/*
 * Reports each PayeIndivMensuel pay record whose NbHeureSup overtime value is absent, not a number
 * or negative. startElement clears the record's matricule and overtime value when the record
 * opens, then keeps year, month, matricule and the NbHeureSup V value with its node id. When the
 * record closes, endElement parses that value and adds one Anomalie linked to the NbHeureSup node
 * if the check fails. It returns the record's list, or null for any other element.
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

public class PAY11 extends AbstractUnitControl {
	private static final Logger logger = Logger.getLogger(PAY11.class);
	/**
	 * PAY11, the simple class name, is the key used for each getControlById lookup.
	 */
	public static final transient String CTRL_ID = PAY11.class.getSimpleName();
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
	 * This is a direct child of the record; if several appear, the last one read is the one
	 * checked.
	 */
	private static final String CHEMIN_HEURES_SUPPLEMENTAIRES = CHEMIN_PAYE + "NbHeureSup/";
	private static final String REPLACE_PAYE = "##PAYE##";
	private String heure_sup = "";
	private String heure_supNodeId = "";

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
			anos = new Vector<Anomalie>();
			payeNodeId = atts.getValue("ano:node-id");
			pk_matricule = "";
			// These are cleared so a record lacking NbHeureSup does not reuse the previous
			// record's value. The empty string then fails parsing and is reported.
			heure_supNodeId = "";
			heure_sup = "";
		} else if (xpath.endsWith(CHEMIN_PK_ANNEE)) {
			pk_annee = atts.getValue("V");
		} else if (xpath.endsWith(CHEMIN_PK_MOIS)) {
			pk_mois = atts.getValue("V");
		} else if (xpath.endsWith(CHEMIN_PK_MATRICULE)) {
			pk_matricule = atts.getValue("V");
		} else if (xpath.endsWith(CHEMIN_HEURES_SUPPLEMENTAIRES)) {
			heure_sup = atts.getValue("V");
			// The node id is kept so the anomaly points at the overtime element itself rather than
			// the whole record.
			heure_supNodeId = atts.getValue("ano:node-id");
		}
	}

	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
		if (xpath.endsWith(ON_RETURN_ANOMALIES)) { 
			// missing, non-numeric or negative overtime hours are reported
			boolean err = false;
			try {
				// "12.5" parses and passes, while "-2" gives -2.0 and fails. "", "abc" or a null
				// from an absent V attribute throw and are caught. "NaN" parses, but NaN >= 0 is
				// false, so it fails as well.
				float f = Float.parseFloat(heure_sup);
				if (f >= 0)
					err = false;
				else
					err = true; 
			} catch (Exception e) {
				err = true; 
			}
			
			if (err) {
				String msg = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
				msg = msg.replace(REPLACE_PAYE, pk_annee + " / " + pk_mois + " / " + pk_matricule);
				// Year, month and matricule are joined by dashes, e.g. 2010, 03 and 123 give
				// primary-key='2010-03-123'.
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
				// This id is empty when the record had no NbHeureSup element, since it is cleared
				// at record start.
				ano.addNode(new Node(heure_supNodeId));
				anos.add(ano);
			}
			
			return (anos);
		} else {
			return null;
		}
	}

	/**
	 * Empty because only attributes are read, and the handlers below need no action for this
	 * check.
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

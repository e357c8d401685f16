/*
 * Reports each PayeIndivMensuel pay record whose agent name, Nom, is identical to its name
 * complement, ComplNom. startElement clears the matricule and both names with their node ids as a
 * record opens, then keeps year, month, matricule and each name's V value and node id. When the
 * record closes, endElement compares the two names and, on a match, adds one Anomalie linked to
 * both name nodes. It returns the record's list, or null for any other element.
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

public class PAY12 extends AbstractUnitControl {
	private static final Logger logger = Logger.getLogger(PAY12.class);
	/**
	 * PAY12, the simple class name, is the key for fetching this control's message, rule, label
	 * and severity.
	 */
	public static final transient String CTRL_ID = PAY12.class.getSimpleName();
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
	 * Both name paths sit under Agent, directly inside the record. The last element of each kind
	 * read in a record is the one compared.
	 */
	private static final String CHEMIN_NOM_AGENT = CHEMIN_PAYE + "Agent/Nom/";
	private static final String CHEMIN_COMPLEMENT_NOM_AGENT = CHEMIN_PAYE + "Agent/ComplNom/";
		
	private static final String REPLACE_PAYE = "##PAYE##";
	private String nom = "";
	private String cmpl_nom = "";
	
	private String nomNodeId = "";
	private String cmpl_nomNodeId = "";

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
			// The names are cleared for each record. If neither Nom nor ComplNom appears, both
			// stay empty, compare equal, and the record is flagged.
			cmpl_nom = "";
			nom = "";
			cmpl_nomNodeId = "";
			nomNodeId = "";
		} else if (xpath.endsWith(CHEMIN_PK_ANNEE)) {
			pk_annee = atts.getValue("V");
		} else if (xpath.endsWith(CHEMIN_PK_MOIS)) {
			pk_mois = atts.getValue("V");
		} else if (xpath.endsWith(CHEMIN_PK_MATRICULE)) {
			pk_matricule = atts.getValue("V");
		} else if (xpath.endsWith(CHEMIN_NOM_AGENT)) {
			nom = atts.getValue("V");
			nomNodeId = atts.getValue("ano:node-id");
		} else if (xpath.endsWith(CHEMIN_COMPLEMENT_NOM_AGENT)) {
			cmpl_nom = atts.getValue("V");
			cmpl_nomNodeId = atts.getValue("ano:node-id");
		} 
	}

	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
		if (xpath.endsWith(ON_RETURN_ANOMALIES)) { 
			// The comparison is exact and case-sensitive: ABC against abc raises nothing, while
			// ABC against ABC raises one anomaly.
			if ( nom.equals(cmpl_nom) ) {
				String msg = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
				// annee 2010, mois 03 and matricule 123 give "2010 / 03 / 123"; replace copies $
				// or \ in these values literally
				msg = msg.replace(REPLACE_PAYE, pk_annee + " / " + pk_mois + " / " + pk_matricule);
				// The primary key is year-month-matricule, so 2010, 03 and 123 give '2010-03-123'.
				String path = "@added:primary-key='" + pk_annee + "-" + pk_mois + "-" + pk_matricule + "'";
				// The same id names the anomaly and is handed to the XSL parameters as anoId.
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
				// Both name nodes are attached so the anomaly points at the matching pair. An
				// absent element leaves its id empty.
				ano.addNode(new Node(nomNodeId));
				ano.addNode(new Node(cmpl_nomNodeId));
				anos.add(ano);
			}
			return (anos);
		} else {
			return null;
		}
	}

	/**
	 * Empty because names and keys come from V attributes at element start, so text content plays
	 * no part; the handlers below do nothing.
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

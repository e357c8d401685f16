/*
 * Cross-checks the pay event codes used in the individual monthly data against those declared in
 * the event nomenclature, in both directions. It can report codes that are used but not declared,
 * and codes that are declared but not used, as up to two separate anomalies. startElement records
 * the root's ano:node-id and collects both code sets. endElement builds both lists when the
 * DocumentPaye root closes, after all of its children. Unlike the budget and fund checks, the
 * messages here are fixed text and do not come from the control configuration.
 */
package fr.quanenix.finances.cp.obmevo.controls.paye;

import fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl;
import fr.quanenix.finances.cp.obmevo.controls.Anomalie;
import fr.quanenix.finances.cp.obmevo.controls.IdGenerator;
import fr.quanenix.finances.cp.obmevo.controls.Node;

import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * 
 * Complétude de la nomenclature des évènements de paye
 * 
 */
public class PAY04 extends AbstractUnitControl {

	private static final Logger logger = Logger.getLogger(PAY04.class);

	public static final transient String CTRL_ID = PAY04.class.getSimpleName();

	/**
	 * Accumulates the anomalies built by endElement. The same Vector is returned, so earlier
	 * entries stay in it.
	 */
	private Vector<Anomalie> anos = new Vector<Anomalie>();

	private String docId = null;

	private static final String ON_RETURN_ANOMALIES = "DocumentPaye/";

	private static final String CHEMIN_DOCUMENT = "DocumentPaye/";

	/**
	 * Read from the root's ano:node-id attribute. It is null when the attribute is absent, because
	 * that is what SAX Attributes.getValue returns.
	 */
	private String refNodeId = "";

	private static final String CHEMIN_CODE_RUBRIQUE_EVENEMENT = CHEMIN_DOCUMENT
			+ "DonneesIndiv/PayeIndivMensuel/Evenement/Code/";

	private static final String CHEMIN_CODE_NOMENCLATURE_RUBRIQUE_EVENEMENT = CHEMIN_DOCUMENT
			+ "Nomenclatures/NomenclatureEvtPaye/Correspondance/Code/";

	private static final String REPLACE_LISTE = "##MESSAGE_MULTIPLE_DANS_LE_CODE##";

	/**
	 * Used event codes, sorted and deduplicated. They are also the lookup set for the second
	 * direction of the check.
	 */
	private TreeSet<String> codesEvt = new TreeSet<String>();

	/**
	 * Declared codes in document order, duplicates included.
	 */
	private Vector<String> codesEvtNomencl = new Vector<String>();

	public void startDocument() throws SAXException {
		logger.info("In " + CTRL_ID);
	}

	public void setDocId(String docID) {
		this.docId = docID;
	}

	public void startElement(String uri, String localName, String qName,
			Attributes atts, String xpath) throws SAXException {

		if (xpath.endsWith(ON_RETURN_ANOMALIES)) {
			refNodeId = atts.getValue("ano:node-id");
		} else if (xpath.endsWith(CHEMIN_CODE_NOMENCLATURE_RUBRIQUE_EVENEMENT) && atts.getValue("V") != null) {
			codesEvtNomencl.add(atts.getValue("V"));
		} else if (xpath.endsWith(CHEMIN_CODE_RUBRIQUE_EVENEMENT) && atts.getValue("V") != null) {
			codesEvt.add(atts.getValue("V"));
		}
	}

	public Vector<Anomalie> endElement(String uri, String localName,
			String qName, String xpath) throws SAXException {

		// Only the root's closing tag runs the check. Every other closing tag returns null.
		if (xpath.endsWith(ON_RETURN_ANOMALIES)) {
			String codesUtiliseNonDeclares = "<ul>";

			String codesDeclaresNonUtilises = "<ul>";

			// First direction: each used code that has no declaration. Because codesEvt is a
			// TreeSet, this list is sorted with no repeats.
			for (String s : codesEvt) {
				if (codesEvtNomencl.contains(s)) {
					// nothing to do
				} else {
					codesUtiliseNonDeclares += "<li>" + PAY05.escapeHtml(s) + "</li>";
				}
			}
			if ("<ul>".equals(codesUtiliseNonDeclares)) {
				codesUtiliseNonDeclares = "";
			} else {
				codesUtiliseNonDeclares += "</ul>";
			}
			// Second direction: each declaration with no matching use. The list follows document
			// order, and a code declared twice but never used is listed twice. Example: with used
			// {E1} and declared [E1, E2, E2], the list holds E2 twice.
			for (String s : codesEvtNomencl) {
				if (codesEvt.contains(s)) {
					// nothing to do
				} else {
					codesDeclaresNonUtilises += "<li>" + PAY05.escapeHtml(s) + "</li>";
				}
			}
			if ("<ul>".equals(codesDeclaresNonUtilises)) {
				codesDeclaresNonUtilises = "";
			} else {
				codesDeclaresNonUtilises += "</ul>";
			}

			// msg is shared by both branches. Each Anomalie receives the text as it stands at
			// construction, so the second assignment does not change the first anomaly.
			String msg = "";
			if (!"".equals(codesUtiliseNonDeclares)) {
				msg = "Les codes évènements suivants sont utilisés mais non déclarés dans la nomenclature : " + codesUtiliseNonDeclares;
				String anoId = IdGenerator.nextId();
				String libelleLien = "";
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("elementId", "Paye");
				xslParams.put("browser-destination", "internal");
				xslParams.put("anoId", anoId);
				// The label, rule HTML and severity come from the configuration under CTRL_ID. A
				// fresh id is generated for each anomaly and reused as its anoId XSL parameter.
				Anomalie ano = new Anomalie(anoId, getDocumentModel().getControlById(CTRL_ID).getId(), getDocumentModel().getControlById(CTRL_ID).getLibelle(), getDocumentModel().getDocumentId(), "etatPaye", "payeIndivMensuel", refNodeId, localName, libelleLien, msg, 
						getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(), 
						getDocumentModel().getControlById(CTRL_ID).getSeverity(), null, xslParams);
				ano.addNode(new Node(refNodeId));
				anos.add(ano);
			} 
			// This is an independent if, not an else, so a document can produce zero, one or two
			// anomalies from one root close.
			if (!"".equals(codesDeclaresNonUtilises)) {
				msg = "Les codes évènements suivants sont déclarés dans la nomenclature mais pas utilisés : " + codesDeclaresNonUtilises;
				String path = "";
				String anoId = IdGenerator.nextId();
				String libelleLien = "";
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("elementId", "Paye");
				xslParams.put("browser-destination", "internal");
				xslParams.put("anoId", anoId);
				Anomalie ano = new Anomalie(anoId, getDocumentModel().getControlById(CTRL_ID).getId(), getDocumentModel().getControlById(CTRL_ID).getLibelle(), getDocumentModel().getDocumentId(), "etatPaye", "payeIndivMensuel", refNodeId, localName, libelleLien, msg, 
						getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(), 
						getDocumentModel().getControlById(CTRL_ID).getSeverity(), path, xslParams);
				ano.addNode(new Node(refNodeId));
				anos.add(ano);
			}
			
			// Unlike the other checks, this branch returns anos even when neither list has
			// entries. The caller can therefore get an empty Vector rather than null.
			return anos;
		} else {
			return null;
		}

	}

	public void characters(char[] ch, int start, int length, String xpath)
			throws SAXException {
	}

	public void endDocument() throws SAXException {
	}

	public void endPrefixMapping(String prefix, String xpath)
			throws SAXException {
	}

	public void ignorableWhitespace(char[] ch, int start, int length,
			String xpath) throws SAXException {
	}

	public void processingInstruction(String target, String data, String xpath)
			throws SAXException {
	}

	public void setDocumentLocator(Locator locator) {
	}

	public void setParameters(Hashtable<String, Object> params) {
	}

	public void skippedEntity(String name, String xpath) throws SAXException {
	}

	public void startPrefixMapping(String prefix, String uri, String xpath)
			throws SAXException {
	}
}

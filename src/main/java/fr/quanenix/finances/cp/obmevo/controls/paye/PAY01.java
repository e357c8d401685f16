/*
 * Checks that each budget code used in the individual monthly pay distribution is declared in the
 * document's budget nomenclature, and reports any undeclared codes together as one anomaly. During
 * the SAX walk, startElement records three things: the root's ano:node-id, the declared
 * nomenclature codes and the used codes. endElement compares the two code collections when it
 * closes the DocumentPaye root, which comes after all of its children. The result is only complete
 * if the whole document has been fed in order before the root closes.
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
 * Complétude de la nomenclature
 */
public class PAY01 extends AbstractUnitControl {

	private static final Logger logger = Logger.getLogger(PAY01.class);

	public static final transient String CTRL_ID = PAY01.class.getSimpleName();

	/**
	 * Collects the anomalies built by endElement. The same Vector is returned, so an anomaly added
	 * at an earlier root close stays in it.
	 */
	private Vector<Anomalie> anos = new Vector<Anomalie>();

	private String docId = null;

	private static final String ON_RETURN_ANOMALIES = "DocumentPaye/";

	private static final String CHEMIN_DOCUMENT = "DocumentPaye/";

	/**
	 * Set from the root's ano:node-id attribute. SAX Attributes.getValue returns null when that
	 * attribute is absent, and that null is then passed on to the Anomalie and to its Node.
	 */
	private String refNodeId = "";

	private static final String CHEMIN_CODE_NOMENCLATURE_BUDGET = CHEMIN_DOCUMENT
			+ "Nomenclatures/NomenclatureBudget/Correspondance/Code/";

	private static final String CHEMIN_CODE_PAYE_BUDGET = CHEMIN_DOCUMENT
			+ "DonneesIndiv/PayeIndivMensuel/RepartitionBudget/CodeBudget/";

	private static final String REPLACE_LISTE = "##LISTE##";

	/**
	 * The used codes, sorted and without duplicates, so the reported list comes out in natural
	 * string order with each code listed once.
	 */
	private TreeSet<String> codesBudget = new TreeSet<String>();

	/**
	 * The declared codes, in document order. contains scans this Vector linearly, once for each
	 * used code.
	 */
	private Vector<String> codesBudgetNomencl = new Vector<String>();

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
		} else if (xpath.endsWith(CHEMIN_CODE_NOMENCLATURE_BUDGET)) {
			codesBudgetNomencl.add(atts.getValue("V"));
		} else if (xpath.endsWith(CHEMIN_CODE_PAYE_BUDGET) && atts.getValue("V") != null) {
			codesBudget.add(atts.getValue("V"));
		}
	}

	public Vector<Anomalie> endElement(String uri, String localName,
			String qName, String xpath) throws SAXException {

		// Only the root's closing tag starts the comparison. Every other closing tag returns null.
		if (xpath.endsWith(ON_RETURN_ANOMALIES)) {
			// Example: with used codes {A1, B2} and only A1 declared, the loop produces <ul>, one
			// <li> holding the escaped B2, then </ul>. If every code is declared, the string stays
			// exactly <ul> and is cleared below.
			String codeEnErreur = "<ul>";
			for (String s : codesBudget) {
				if (codesBudgetNomencl.contains(s)) {
					// nothing to do
				} else {
					codeEnErreur += "<li>" + PAY05.escapeHtml(s) + "</li>";
				}
			}
			if ("<ul>".equals(codeEnErreur)) {
				codeEnErreur = "";
			} else {
				codeEnErreur += "</ul>";
			}
			if (!"".equals(codeEnErreur)) {
				String msg = getDocumentModel()
						.getControlById(PAY01.CTRL_ID).getMessage()
						.getHtmlContent();
				// replace copies its second argument literally, so a $ or \ inside a code is kept
				// as is.
				msg = msg.replace(REPLACE_LISTE, codeEnErreur);
				String path = null;
				String anoId = IdGenerator.nextId();
				String libelleLien = "";
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("elementId", "Paye");
				xslParams.put("browser-destination", "internal");
				xslParams.put("anoId", anoId);
				// The control id, label, rule HTML and severity all come from the configuration
				// found under CTRL_ID in the document model. The generated id is used both as the
				// anomaly id and as the anoId XSL parameter.
				Anomalie ano = new Anomalie(anoId, getDocumentModel().getControlById(CTRL_ID).getId(), getDocumentModel().getControlById(CTRL_ID).getLibelle(), getDocumentModel().getDocumentId(), "etatPaye", "payeIndivMensuel", refNodeId, localName, libelleLien, msg, 
						getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(), 
						getDocumentModel().getControlById(CTRL_ID).getSeverity(), path, xslParams);
				ano.addNode(new Node(refNodeId));
				anos.add(ano);
				return anos;
			} else {
				return null;
			}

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

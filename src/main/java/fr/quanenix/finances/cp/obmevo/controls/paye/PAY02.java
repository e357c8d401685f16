/*
 * Checks that each budget code in the per-nature distribution is declared in the document's budget
 * nomenclature, and reports the undeclared ones as one anomaly. startElement collects the root's
 * ano:node-id, the declared codes and the distribution codes. endElement runs the comparison when
 * the DocumentPaye root closes, after all of its children have been seen. Empty codes are
 * collected but are never reported.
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
public class PAY02 extends AbstractUnitControl {

	private static final Logger logger = Logger.getLogger(PAY02.class);

	public static final transient String CTRL_ID = PAY02.class.getSimpleName();

	/**
	 * Collects the anomalies built by endElement. The same Vector is returned each time, so
	 * earlier entries remain in it.
	 */
	private Vector<Anomalie> anos = new Vector<Anomalie>();

	private String docId = null;

	private static final String ON_RETURN_ANOMALIES = "DocumentPaye/";

	private static final String CHEMIN_DOCUMENT = "DocumentPaye/";

	/**
	 * Set from the root's ano:node-id attribute. It is null when the attribute is absent, because
	 * that is what SAX Attributes.getValue returns.
	 */
	private String refNodeId = "";

	private static final String CHEMIN_CODE_NOMENCLATURE_BUDGET = CHEMIN_DOCUMENT
			+ "Nomenclatures/NomenclatureBudget/Correspondance/Code/";

	/**
	 * The used codes are taken from RepartitionParNature directly under the root, not from the
	 * individual pay data.
	 */
	private static final String CHEMIN_CODE_REPARTITION_BUDGET = CHEMIN_DOCUMENT
			+ "RepartitionParNature/Repartition/CodeBudget/";

	private static final String REPLACE_LISTE = "##LISTE##";

	/**
	 * Sorted and deduplicated, so each code appears at most once in the reported list, in natural
	 * string order.
	 */
	private TreeSet<String> codesBudget = new TreeSet<String>();

	/**
	 * Declared codes in document order. contains scans this list linearly for each used code.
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
		} else if (xpath.endsWith(CHEMIN_CODE_REPARTITION_BUDGET)) {
			String code = atts.getValue("V");
			// Needed because a naturally ordered TreeSet throws NullPointerException on a null
			// element.
			if (code != null) {
				codesBudget.add(code);
			}
		}
	}

	public Vector<Anomalie> endElement(String uri, String localName,
			String qName, String xpath) throws SAXException {

		// Only the closing of the root triggers the check. Any other closing tag yields null.
		if (xpath.endsWith(ON_RETURN_ANOMALIES)) {
			String codeEnErreur = "<ul>";
			// Example: with used codes {"", X} and nothing declared, only X is listed. With used
			// codes {""} alone, the string stays <ul>, is cleared, and the method returns null.
			for (String s : codesBudget) {
				// les codes vides ne sont pas vérifiés
				if (s == null || s.length() == 0 || codesBudgetNomencl.contains(s)) {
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
				String msg = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
				// replace copies the list literally, so $ and \ in a code are kept as they are.
				msg = msg.replace(REPLACE_LISTE, codeEnErreur);
				String path = "";
				String anoId = IdGenerator.nextId();
				String libelleLien = "";
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("elementId", "Paye");
				xslParams.put("browser-destination", "internal");
				xslParams.put("anoId", anoId);
				// The label, rule HTML and severity come from the configuration looked up by
				// CTRL_ID. The generated id serves both as the anomaly id and as the anoId XSL
				// parameter.
				Anomalie ano = new Anomalie(anoId, 
						getDocumentModel().getControlById(CTRL_ID).getId(), 
						getDocumentModel().getControlById(CTRL_ID).getLibelle(), 
						getDocumentModel().getDocumentId(), "etatPaye", "payeIndivMensuel", refNodeId, 
						localName, libelleLien, msg, 
						getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(), 
						getDocumentModel().getControlById(CTRL_ID).getSeverity(), path, xslParams);
				ano.addNode(new Node(refNodeId));
				anos.add(ano);
			} else {
				return null;
			}
			// This is reached only after an anomaly has been added, so a non-null return always
			// contains the anomaly just created.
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

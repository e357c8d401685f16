/*
 * Checks that each fund code carried by an element under the individual monthly remuneration is
 * declared in the document's fund nomenclature, and reports the undeclared ones as a single
 * anomaly. startElement records the root's ano:node-id and the declared codes, which it finds with
 * suffix tests. It finds the used codes by a full regular-expression match on the xpath.
 * endElement compares the two collections when the DocumentPaye root closes, after all of its
 * content has been read.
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
public class PAY03 extends AbstractUnitControl {

	private static final Logger logger = Logger.getLogger(PAY03.class);

	public static final transient String CTRL_ID = PAY03.class.getSimpleName();

	/**
	 * Accumulates the anomalies built by endElement. The same Vector is returned, so earlier
	 * anomalies stay in it.
	 */
	private Vector<Anomalie> anos = new Vector<Anomalie>();

	private String docId = null;

	private static final String ON_RETURN_ANOMALIES = "DocumentPaye/";

	private static final String CHEMIN_DOCUMENT = "DocumentPaye/";

	/**
	 * Taken from the root's ano:node-id attribute. It is null if the attribute is missing, because
	 * that is what SAX Attributes.getValue returns.
	 */
	private String refNodeId = "";

	// expression régulière : tout élément de Remuneration portant un CodeCaisse
	private static final String CHEMIN_CODE_RUBRIQUE_CAISSE = CHEMIN_DOCUMENT
			+ "DonneesIndiv/PayeIndivMensuel/Remuneration/[^/].*/CodeCaisse/";

	/**
	 * This is matched with endsWith, so any xpath ending in this suffix counts as a declaration.
	 */
	private static final String CHEMIN_CODE_NOMENCLATURE_RUBRIQUE_CAISSE = CHEMIN_DOCUMENT
			+ "Nomenclatures/NomenclatureCaisse/Correspondance/Code/";

	private static final String REPLACE_LISTE = "##LISTE##";

	/**
	 * A TreeSet, so the reported codes are unique and in natural string order.
	 */
	private TreeSet<String> codesCaisse = new TreeSet<String>();

	/**
	 * Declared codes in document order. contains on this Vector is a linear scan for each used
	 * code.
	 */
	private Vector<String> codesCaisseNomencl = new Vector<String>();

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
		} else if (xpath.endsWith(CHEMIN_CODE_NOMENCLATURE_RUBRIQUE_CAISSE)) {
			codesCaisseNomencl.add(atts.getValue("V"));
		} else if (xpath.matches(CHEMIN_CODE_RUBRIQUE_CAISSE) && atts.getValue("V") != null) {
			codesCaisse.add(atts.getValue("V"));
		}
	}

	public Vector<Anomalie> endElement(String uri, String localName,
			String qName, String xpath) throws SAXException {

		// Only the root's closing tag runs the check. Every other closing tag returns null.
		if (xpath.endsWith(ON_RETURN_ANOMALIES)) {
			String codeEnErreur = "<ul>";
			// Example: with used codes {C1, C2} and only C2 declared, the list is <ul>, one <li>
			// for the escaped C1, then </ul>. If nothing is missing, the string stays <ul> and is
			// cleared.
			for (String s : codesCaisse) {
				if (codesCaisseNomencl.contains(s)) {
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
				// The code list is inserted literally in place of the marker.
				msg = msg.replace(REPLACE_LISTE, codeEnErreur);
				String anoId = IdGenerator.nextId();
				String libelleLien = "";
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("elementId", "Paye");
				xslParams.put("browser-destination", "internal");
				xslParams.put("anoId", anoId);
				// The label, rule HTML and severity come from the configuration registered under
				// CTRL_ID. The generated id is both the anomaly id and the anoId XSL parameter.
				Anomalie ano = new Anomalie(anoId, getDocumentModel().getControlById(CTRL_ID).getId(), getDocumentModel().getControlById(CTRL_ID).getLibelle(), getDocumentModel().getDocumentId(), "etatPaye", "payeIndivMensuel", refNodeId, localName, libelleLien, msg, 
						getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(), 
						getDocumentModel().getControlById(CTRL_ID).getSeverity(), null, xslParams);
				ano.addNode(new Node(refNodeId));
				anos.add(ano);
			} else {
				return null;
			}
			// This is reached only after an anomaly has been added, so the returned Vector is
			// never null here.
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

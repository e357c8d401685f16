/*
 * Checks the payment method of each invoice line (LIGNE_POSTE). The method and its node id are
 * cleared when a line opens, filled when its PYMT_METH child closes, and tested when the line
 * closes. The values "1", "9", "F", empty and a single space pass; any other value becomes an
 * Anomalie carrying the header NUM_FACT, the line's POSTE text and the method. Text comes from a
 * stack of buffers, one pushed per element start and popped per end, and an invoice's anomalies
 * are returned only when its FACTURE element closes.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.facturessansengagementtiers;

import fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl;
import fr.quanenix.finances.cp.obmevo.controls.Anomalie;
import fr.quanenix.finances.cp.obmevo.controls.Node;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class M156 extends AbstractUnitControl {

	private static final Logger logger = Logger.getLogger(M156.class);

	public final static transient String CTRL_ID = "CTL-M156";

	private Hashtable<String, Object> hParams;

	/**
	 * Cleared at each FACTURE start and returned by reference when that FACTURE ends, so its
	 * contents must be used before the next invoice.
	 */
	Vector<Anomalie> anomalies = new Vector<Anomalie>();

	private static final String MSG_IDPOSTE = "#ID_POSTE#";
	private static final String MSG_ENTETE_IDFACTURE = "#ENTETE_IDFACTURE#";
	private static final String MSG_POSTE_PYMT_METH = "#ENTETE_PYMT_METH#";
	private static final String MSG_ERREUR = "#ERREUR#";

	private String pymt_meth = "";

	private String pymtmeth_NodeId = "";

	private String entete_numfact = "";

	private String ID_FACTURE_Unique = "";
	private String generatedId = "";

	private java.util.Stack<StringBuffer> chars = new Stack<StringBuffer>();

	private String numLigneTexte = "";

	/**
	 * Not cleared when a line opens, so a line without POSTE reports the value left by the
	 * previous line.
	 */
	private String idposte = "";

	private static final String CHEMIN_FACTURE = "/FACTURE/";
	private static final String CHEMIN_ENTETE_NUM_FACT = "/ENTETE/NUM_FACT/";
	private static final String CHEMIN_ENTETE = "/ENTETE/";
	private static final String CHEMIN_PYMT_METH = CHEMIN_FACTURE + "LIGNE_POSTE/PYMT_METH/";
	private static final String CHEMIN_POSTE = CHEMIN_FACTURE + "LIGNE_POSTE/";
	private static final String CHEMIN_POSTEID = CHEMIN_POSTE + "POSTE/";

	private static final String RETURN_ANOMALIES_PATH = CHEMIN_FACTURE;

	/**
	 * startDocument.
	 *
	 * @throws SAXException {@inheritDoc}.
	 */
	@Override
	public void startDocument() throws SAXException {
		logger.info("In " + CTRL_ID);
	}

	/**
	 * startElement.
	 *
	 * @param uri        {@inheritDoc}.
	 * @param localName  {@inheritDoc}.
	 * @param qName      {@inheritDoc}.
	 * @param atts       {@inheritDoc}.
	 * @param parentPath {@inheritDoc}.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts, String parentPath) {
		if (parentPath.endsWith(CHEMIN_FACTURE)) {
			anomalies.clear();
			generatedId = atts.getValue("added:generated-id");
			ID_FACTURE_Unique = atts.getValue("ano:unique-id");
		}

		if (parentPath.endsWith(CHEMIN_ENTETE)) {
			entete_numfact = "";
		}

		// Reset for each line, so a line without PYMT_METH is judged on the empty value, which
		// passes.
		if (parentPath.endsWith(CHEMIN_POSTE)) {
			pymtmeth_NodeId = "";
			pymt_meth = "";
		}

		// Overwritten at every element start, so the prefix reflects the last element opened
		// before the line closes, or is left out when that element lacks the attribute.
		if (atts.getValue("txt2xml:LineTxt") != null)
			numLigneTexte = atts.getValue("txt2xml:LineTxt");
		else
			numLigneTexte = "";

		// Only a PYMT_METH directly under LIGNE_POSTE inside FACTURE is recorded.
		if (parentPath.endsWith(CHEMIN_PYMT_METH))
			pymtmeth_NodeId = atts.getValue("ano:node-id");

		this.chars.push(new StringBuffer());
	}

	/**
	 * endElement.
	 *
	 * @param uri        {@inheritDoc}.
	 * @param localName  {@inheritDoc}.
	 * @param qName      {@inheritDoc}.
	 * @param parentPath {@inheritDoc}.
	 * @return {@inheritDoc}.
	 * @throws SAXException {@inheritDoc}.
	 */
	@Override
	public Vector<Anomalie> endElement(String uri, String localName, String qName, String parentPath)
			throws SAXException {

		String erreur = "";

		// POSTE must close before its line closes for its text to appear in #ID_POSTE#.
		if (parentPath.endsWith(CHEMIN_POSTEID)) {
			idposte = chars.peek().toString();
		}

		if (parentPath.endsWith(CHEMIN_ENTETE_NUM_FACT)) {
			entete_numfact = chars.peek().toString();
		}

		if (parentPath.endsWith(CHEMIN_PYMT_METH)) {
			pymt_meth = chars.peek().toString();
		}

		// The check is exact: for example, "9" passes with no anomaly, while "2", "f" or two
		// spaces each build one.
		if (parentPath.endsWith(CHEMIN_POSTE)) {
			if ((pymt_meth.equals("1")) || (pymt_meth.equals("9")) || (pymt_meth.equals("F")) || (pymt_meth.equals(""))
					|| (pymt_meth.equals(" "))) {
				// The accepted branch also pops, so the buffer stack stays balanced.
				chars.pop();
				return null;
			} else {
				String msg = (numLigneTexte.length() > 0 ? "Ligne n°" + numLigneTexte + " : " : "");

				msg += getDocumentModel().getControlById(CTRL_ID).getMessage()
						.getHtmlContent();
				// replace matches the placeholders and inserts the values
				// literally.
				msg = msg.replace(MSG_ENTETE_IDFACTURE, entete_numfact);
				msg = msg.replace(MSG_POSTE_PYMT_METH, pymt_meth);
				msg = msg.replace(MSG_IDPOSTE, idposte);

				// Designates the invoice by its unique-id attribute, as in @ano:unique-id='U7'.
				String path = "@ano:unique-id=" + "'" + ID_FACTURE_Unique + "'";

				String anoId = fr.quanenix.finances.cp.obmevo.controls.IdGenerator.nextId();

				String libelleLien = "Entete " + entete_numfact;

				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");

				Anomalie ano = new Anomalie(
						// i_id
						anoId,
						// i_controlId
						getDocumentModel().getControlById(CTRL_ID).getId(),
						// i_controlLabel
						getDocumentModel().getControlById(CTRL_ID).getLibelle(),
						// i_documentId
						getDocumentModel().getDocumentId(),
						// i_formatid
						"FEN0052A",
						// i_parentName
						"FACTURE",
						// i_parentId
						entete_numfact,
						// i_nodeName
						localName,
						// i_linkLabel
						libelleLien,
						// i_message
						msg,
						// i_rule
						getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
						// i_severity
						getDocumentModel().getControlById(CTRL_ID).getSeverity(),
						// i_srcXpath
						path,
						// i_xslParams
						xslParams);

				// Attaches the PYMT_METH node, which is empty when the line had no such child.
				ano.addNode(new Node(pymtmeth_NodeId));
				anomalies.add(ano);

				chars.pop();
				return null;
			}
		} else

		if (parentPath.endsWith(CHEMIN_FACTURE)) {
			// Closing the invoice hands back all anomalies raised by its lines.
			chars.pop();
			return anomalies;
		} else {
			chars.pop();
			return null;
		}
	}

	/**
	 * endDocument.
	 *
	 * @throws SAXException {@inheritDoc}.
	 */
	@Override
	public void endDocument() throws SAXException {

	}

	/**
	 * characters.
	 *
	 * @param ch   {@inheritDoc}.
	 * @param start  {@inheritDoc}.
	 * @param length {@inheritDoc}.
	 */
	@Override
	public void characters(char[] ch, int start, int length, String parentPath) {
		// Text always lands in the buffer of the innermost open element, even when it is delivered
		// in several chunks.
		StringBuffer content = this.chars.peek();
		content.append(ch, start, length);
	}

	/**
	 * ignorableWhitespace.
	 *
	 * @param ch   {@inheritDoc}.
	 * @param start  {@inheritDoc}.
	 * @param length {@inheritDoc}.
	 */
	@Override
	public void ignorableWhitespace(char[] ch, int start, int length, String parentPath) {

	}

	/**
	 * startPrefixMapping.
	 *
	 * @param prefix {@inheritDoc}.
	 * @param uri    {@inheritDoc}.
	 */
	@Override
	public void startPrefixMapping(String prefix, String uri, String parentPath) {

	}

	/**
	 * endPrefixMapping.
	 *
	 * @param prefix {@inheritDoc}.
	 */
	@Override
	public void endPrefixMapping(String prefix, String parentPath) {

	}

	/**
	 * processingInstruction.
	 *
	 * @param target {@inheritDoc}.
	 * @param data   {@inheritDoc}.
	 */
	@Override
	public void processingInstruction(String target, String data, String parentPath) {

	}

	/**
	 * skippedEntity.
	 *
	 * @param name {@inheritDoc}.
	 */
	@Override
	public void skippedEntity(String name, String parentPath) {

	}

	/**
	 * setParameters.
	 *
	 * @param params {@inheritDoc}.
	 */
	@Override
	public void setParameters(Hashtable<String, Object> params) {
		this.hParams = params;
	}

	
	@Override
	public void setDocumentLocator(Locator locator) {
		
	}
}

/*
 * Flags every unknown line found inside an invoice. Callbacks arrive with the current element's
 * path: startElement resets per-invoice and per-header state and pushes a text buffer, characters
 * fills the top buffer, and endElement reads that buffer before popping it. Each closing
 * FACTURE/LIGNE_INCONNUE/LIGNE_INCONNUE element produces an Anomalie built from the header ID_AE,
 * the header's text line number and the running invoice count. An invoice's anomalies are handed
 * back when its FACTURE element closes, and every other endElement returns null. Calls must follow
 * document order, since each buffer pushed at a start is popped at the matching end.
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

public class M001 extends AbstractUnitControl {

	private static final Logger logger = Logger.getLogger(M001.class);

	public final static transient String CTRL_ID = "CTL-M001";

	private Hashtable<String, Object> hParams;

	/**
	 * Holds the anomalies of the current invoice. It is cleared at each FACTURE start and returned
	 * by reference at FACTURE end, so the caller must use its contents before the next invoice
	 * begins.
	 */
	Vector<Anomalie> anomalies = new Vector<Anomalie>();

	private static final String MSG_COMPTEUR = "#NOMBRE_FAITFACTURE#";
	private static final String MSG_ENTETE_IDAE = "#ENTETE_IDAE#";
	private static final String MSG_ENTETE_TYPE_ENR = "#LIGNE_INCONNUE#";
	private static final String MSG_ERREUR = "#ERREUR#";

	private String LIGNE_INCONNUE = "";

	private String LIGNE_INCONNUE_NodeId = "";

	private String entete_IdAE = "";

	private String ID_SERVICE_FAIT_Unique = "";
	private String generatedId = "";

	/**
	 * Holds one buffer per open element, with the innermost element's text on top, so text of
	 * nested elements never mixes with that of their parents.
	 */
	private java.util.Stack<StringBuffer> chars = new Stack<StringBuffer>();

	/**
	 * Counts FACTURE starts over the whole run and nothing here resets it, so the third invoice
	 * reports 3 in its message.
	 */
	private int compteur = 0;
	private String numLigneTexte = "";

	private String TYPE_ENR = "";

	private static final String CHEMIN_FACTURE = "/FACTURE/";
	private static final String CHEMIN_ENTETE = "/ENTETE/";
	private static final String CHEMIN_ENTETE_IDAE = CHEMIN_ENTETE + "ID_AE/";

	private static final String CHEMIN_LIGNE_INCONNUE_CONTENUE = CHEMIN_FACTURE + "LIGNE_INCONNUE/LIGNE_INCONNUE/";
	private static final String CHEMIN_LIGNE_INCONNUE = CHEMIN_FACTURE + "LIGNE_INCONNUE/";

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
		// Starting an invoice discards the previous invoice's anomalies and records the unique-id
		// that later forms the anomaly's source path.
		if (parentPath.endsWith(CHEMIN_FACTURE)) {
			anomalies.clear();
			generatedId = atts.getValue("added:generated-id");
			ID_SERVICE_FAIT_Unique = atts.getValue("ano:unique-id");
			compteur++;
		}

		if (parentPath.endsWith(CHEMIN_ENTETE)) {
			entete_IdAE = "";

			// The header's text line number is kept for the message prefix; without the attribute
			// it becomes empty and the prefix is left out.
			if (atts.getValue("txt2xml:LineTxt") != null) {
				numLigneTexte = atts.getValue("txt2xml:LineTxt");
			} else
				numLigneTexte = "";

		}
		// The outer LIGNE_INCONNUE supplies the node id attached to the anomaly, while the text is
		// read from the inner element of the same name.
		if (parentPath.endsWith(CHEMIN_LIGNE_INCONNUE)) {
			LIGNE_INCONNUE_NodeId = atts.getValue("ano:node-id");
			LIGNE_INCONNUE = "";
		}

		// Pushed for every element, which matches the single pop made in every branch of
		// endElement.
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

		// The ID_AE text becomes the anomaly's parent id and link label, so the header has to
		// close before the unknown line for the value to be set.
		if (parentPath.endsWith(CHEMIN_ENTETE_IDAE)) {
			entete_IdAE = chars.peek().toString();
		}

		// Matching the doubled element name means only the inner element triggers this branch, and
		// it raises an anomaly whatever its content.
		if (parentPath.endsWith(CHEMIN_LIGNE_INCONNUE_CONTENUE)) {
			LIGNE_INCONNUE = chars.peek().toString();
			// Takes the first character as the record type, or an empty type when the inner
			// element has no text. For example, "Z123" gives "Z".
			TYPE_ENR = LIGNE_INCONNUE.length() > 0 ? LIGNE_INCONNUE.toString().substring(0, 1) : "";

			// With numLigneTexte "42", the message starts with "Ligne n°42 : " and continues with
			// the control's configured HTML message.
			String msg = (numLigneTexte.length() > 0 ? "Ligne n°" + numLigneTexte + " : " : "");
			msg += getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
			// The counter is made of digits only and needs no quoting, while TYPE_ENR goes through
			// quoteReplacement so that a '$' or '\' in the record is inserted literally.
			msg = msg.replaceAll(MSG_COMPTEUR, String.valueOf(compteur));
			msg = msg.replaceAll(MSG_ENTETE_TYPE_ENR, java.util.regex.Matcher.quoteReplacement(TYPE_ENR));

			// Designates the invoice element by its unique-id attribute; for example, id U7 gives
			// @ano:unique-id='U7'.
			String path = "@ano:unique-id=" + "'" + ID_SERVICE_FAIT_Unique + "'";

			String anoId = fr.quanenix.finances.cp.obmevo.controls.IdGenerator.nextId();

			String libelleLien = "Entete " + entete_IdAE;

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
					entete_IdAE,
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

			// Links the anomaly to the outer LIGNE_INCONNUE node captured when that element
			// opened.
			ano.addNode(new Node(LIGNE_INCONNUE_NodeId));
			anomalies.add(ano);

			// Every branch reads the buffer first and pops it just before returning.
			chars.pop();
			return null;
		} else

		if (parentPath.endsWith(CHEMIN_FACTURE)) {
			// Closing the invoice hands the collected vector to the caller.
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
		// Text goes to the innermost open element, and a text node delivered in several chunks is
		// appended to the same buffer.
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

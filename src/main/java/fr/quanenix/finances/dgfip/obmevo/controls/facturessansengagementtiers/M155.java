/*
 * Checks the TYPE_TITRE value of each block in an invoice: the header (ENTETE), each RESPONSABLE,
 * each LIGNE_POSTE and each LIGNE_NOTE. Entering any of these blocks clears the stored type and
 * its node id, a closing TYPE_TITRE element stores its text, and closing the block raises an
 * Anomalie unless the type is exactly "F" or "A". Text is gathered on a stack of buffers, pushed
 * in startElement and popped in endElement. The anomalies of one FACTURE are returned when it
 * closes, and null is returned at every other end.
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

public class M155 extends AbstractUnitControl {

	private static final Logger logger = Logger.getLogger(M155.class);

	public final static transient String CTRL_ID = "CTL-M155";

	private Hashtable<String, Object> hParams;

	/**
	 * Cleared at each FACTURE start and returned by reference at FACTURE end, so the caller must
	 * consume it before the next invoice opens.
	 */
	Vector<Anomalie> anomalies = new Vector<Anomalie>();

	private static final String MSG_ENTETE_IDFACTURE = "#ENTETE_IDFACTURE#";
	private static final String MSG_TYPE_TITRE = "#TYPE_TITRE#";

	private String type_titre = "";

	private String typetitre_NodeId = "";

	private String entete_numfact = "";

	private String ID_FACTURE_Unique = "";
	private String generatedId = "";

	private java.util.Stack<StringBuffer> chars = new Stack<StringBuffer>();

	private String numLigneTexte = "";

	private static final String CHEMIN_FACTURE = "/FACTURE/";
	private static final String CHEMIN_ENTETE_NUM_FACT = "/ENTETE/NUM_FACT/";
	private static final String CHEMIN_ENTETE = "/ENTETE/";
	private static final String CHEMIN_TYPE_TITRE = "/TYPE_TITRE/";
	private static final String CHEMIN_RESPONSABLE = "/RESPONSABLE/";
	private static final String CHEMIN_POSTE = CHEMIN_FACTURE + "LIGNE_POSTE/";
	private static final String CHEMIN_TEXTE = CHEMIN_FACTURE + "LIGNE_NOTE/";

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

		// The header also resets the invoice number, which then stays set for the RESPONSABLE,
		// LIGNE_POSTE and LIGNE_NOTE blocks that follow and labels their anomalies.
		if (parentPath.endsWith(CHEMIN_ENTETE)) {
			entete_numfact = "";
			typetitre_NodeId = "";
			type_titre = "";

		}
		// Each block starts with no type, so a block without a TYPE_TITRE child is judged on an
		// empty value and raises an anomaly.
		if (parentPath.endsWith(CHEMIN_RESPONSABLE)) {
			typetitre_NodeId = "";
			type_titre = "";
		}

		if (parentPath.endsWith(CHEMIN_POSTE)) {
			typetitre_NodeId = "";
			type_titre = "";
		}

		if (parentPath.endsWith(CHEMIN_TEXTE)) {
			typetitre_NodeId = "";
			type_titre = "";
		}

		// Overwritten at every element start. The message prefix therefore uses the line of the
		// last element opened before the block closes, and the prefix disappears if that element
		// has no line attribute.
		if (atts.getValue("txt2xml:LineTxt") != null)
			numLigneTexte = atts.getValue("txt2xml:LineTxt");
		else
			numLigneTexte = "";

		// The suffix names no parent, so a TYPE_TITRE under any element is recorded.
		if (parentPath.endsWith(CHEMIN_TYPE_TITRE))
			typetitre_NodeId = atts.getValue("ano:node-id");

		// One buffer is pushed per element, and every path through endElement pops it exactly
		// once.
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

		// The header NUM_FACT text supplies the parent id, the link label and the
		// #ENTETE_IDFACTURE# value.
		if (parentPath.endsWith(CHEMIN_ENTETE_NUM_FACT)) {
			entete_numfact = chars.peek().toString();
		}

		if (parentPath.endsWith(CHEMIN_TYPE_TITRE)) {
			type_titre = chars.peek().toString();
		}

		// Only the end of the path is compared, so these four names also match elements of the
		// same name at any depth.
		if ((parentPath.endsWith(CHEMIN_ENTETE)) || (parentPath.endsWith(CHEMIN_RESPONSABLE))
				|| (parentPath.endsWith(CHEMIN_POSTE)) || (parentPath.endsWith(CHEMIN_TEXTE))) {
			// The comparison is exact and case-sensitive: "F" and "A" pass, while "f", "B", "F "
			// or an empty value each raise an anomaly.
			if (!(type_titre.equals("F") || type_titre.equals("A"))) {

				String anoId = fr.quanenix.finances.cp.obmevo.controls.IdGenerator.nextId();

				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");

				String libelleLien = "Entete " + entete_numfact;

				String path = "@ano:unique-id=" + "'" + ID_FACTURE_Unique + "'";

				String msg = (numLigneTexte.length() > 0 ? "Ligne n°" + numLigneTexte + " : " : "");
				msg += getDocumentModel().getControlById(CTRL_ID).getMessage()
						.getHtmlContent();
				// String.replace substitutes literally, so the values need no regex quoting.
				msg = msg.replace(MSG_ENTETE_IDFACTURE, entete_numfact);
				msg = msg.replace(MSG_TYPE_TITRE, type_titre);

				// This constructor takes the control object itself rather than its separate id and
				// label.
				Anomalie ano = new Anomalie(
						// i_id
						anoId,
						// i_control
						getDocumentModel().getControlById(CTRL_ID),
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
				// The node id is empty when the block had no TYPE_TITRE child.
				ano.addNode(new Node(typetitre_NodeId));
				anomalies.add(ano);
			}
			chars.pop();
			return null;
		} else

		if (parentPath.endsWith(CHEMIN_FACTURE)) {
			// Closing the invoice returns every anomaly gathered for its blocks.
			chars.pop();
			return this.anomalies;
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
		// Appends each chunk of text to the buffer of the innermost open element.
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

/*
 * Checks each DP_DIRECTE record of a FEN0029A document and reports one anomaly when TYPE_TIERS is
 * anything other than ZCPD and both ID_CHORUS_TIERS and ID_FONCT_TIERS are absent, empty or a
 * single space. Opening a DP_DIRECTE resets the per-record state. Each element's text is collected
 * on a stack of buffers, and header values are captured as their elements close. The verdict is
 * reached when the DP_DIRECTE closes, and the anomaly message comes from the control's
 * configuration.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.dpdirecte;

import fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl;
import fr.quanenix.finances.cp.obmevo.controls.Anomalie;
import fr.quanenix.finances.cp.obmevo.controls.IdGenerator;
import fr.quanenix.finances.cp.obmevo.controls.Node;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;


public class M007 extends AbstractUnitControl {

	private static final Logger logger = Logger.getLogger(M007.class);

	public static final String CTRL_ID = "CTL-M007";

	private Hashtable<String, Object> hParams;

	Vector<Anomalie> anomalies = null;

	/**
	 * One buffer per open element: pushed at start, peeked and popped at end, so each close sees
	 * only its own direct text.
	 */
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();

	private String ENTETE_IDAE = "";

	private String entete_NodeId = "";

	private boolean ID_CHORUS_TIERS_exist = false;
	private boolean ID_FONCT_TIERS_exist = false;

	/**
	 * True once TYPE_TIERS closes with text other than ZCPD, empty text included; if no TYPE_TIERS
	 * closes, it stays false and the record is never checked.
	 */
	private boolean IS_CONTRALABLE;

	private String STRING_TO_COMPARE = "ZCPD";

	/**
	 * Not reset per record, so it is the running number of ID_AE elements closed by this instance.
	 */
	private int compteur = 0;

	private String ID_CHORUS_TIERS = "";
	/**
	 * Both identifiers restart at "" for each record, so an absent element counts as blank.
	 */
	private String ID_FONCT_TIERS = "";

	private String ID_DP_DIRECTE_Unique = "";

	private String numLigneTexte = "";

	private static final String MSG_COMPTEUR = "#NOMBRE_DPDIRECTE#";
	private static final String MSG_ENTETE_IDAE = "#ENTETE_IDAE#";
	private static final String MSG_ERREUR = "#ERREUR#";

	public static final transient String RESET_COUNTER_PATH = "FEN0029A/DP_DIRECTE/";
	public static final transient String REQUIRED_PATH = "FEN0029A/DP_DIRECTE/ENTETE/TYPE_TIERS/";
	public static final transient String ENTETE_PATH = "FEN0029A/DP_DIRECTE/ENTETE/";
	public static final transient String ID_CHORUS_TIERS_PATH = "FEN0029A/DP_DIRECTE/ENTETE/ID_CHORUS_TIERS/";
	public static final transient String ID_FONCT_TIERS_PATH = "FEN0029A/DP_DIRECTE/ENTETE/ID_FONCT_TIERS/";
	public static final transient String ID_AE_PATH = "FEN0029A/DP_DIRECTE/ENTETE/ID_AE/";
	public static final transient String RETURN_ANOMALIES_PATH = "FEN0029A/DP_DIRECTE/";



	public void endDocument() throws SAXException {
	}

	public void startElement(String uri, String localName, String qName, Attributes atts,
			String xpath) throws SAXException {
		if (xpath.equals(ENTETE_PATH)) {

			// Node id and line number of the header are kept for the anomaly; without LineTxt no
			// line prefix is written.
			entete_NodeId = atts.getValue("ano:node-id");
			if (atts.getValue("txt2xml:LineTxt") != null) {
				numLigneTexte = atts.getValue("txt2xml:LineTxt");
			} else {
				numLigneTexte = "";
			}
		}

		if (xpath.equals(RESET_COUNTER_PATH)) {
			ID_CHORUS_TIERS_exist = false;
			ID_FONCT_TIERS_exist = false;

			IS_CONTRALABLE = false;

			anomalies = new Vector<Anomalie>();

			ENTETE_IDAE = null;
			ID_CHORUS_TIERS = "";
			ID_FONCT_TIERS = "";

			ID_DP_DIRECTE_Unique = atts.getValue("ano:unique-id");
		}

		chars.push(new StringBuffer());
	}

	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath)
			throws SAXException {

		String erreur = "";

		if (xpath.equals(REQUIRED_PATH)) {
			// Inverse of the ZCPD test in the sibling controls: here any other value, such as
			// "ABC" or "", enables the check.
			if (!chars.peek().toString().equals(STRING_TO_COMPARE)) {
				IS_CONTRALABLE = true;
			}
		} else if (xpath.equals(ID_AE_PATH)) {
			ENTETE_IDAE = chars.peek().toString();
			compteur++;
		} else if (IS_CONTRALABLE && xpath.equals(ID_FONCT_TIERS_PATH)) {
			ID_FONCT_TIERS_exist = true;
			ID_FONCT_TIERS = chars.peek().toString();
		} else if (IS_CONTRALABLE && xpath.equals(ID_CHORUS_TIERS_PATH)) {
			ID_CHORUS_TIERS_exist = true;
			ID_CHORUS_TIERS = chars.peek().toString();
		} 
		
		// At the DP_DIRECTE close the record's vector is returned, empty when no anomaly is found;
		// every other close returns null.
		if(xpath.equals(RETURN_ANOMALIES_PATH)) {
			
			if(IS_CONTRALABLE) {

				// An anomaly needs both identifiers blank, where only "" and " " count as blank.
				// Example: ID_CHORUS_TIERS " " with ID_FONCT_TIERS "123" passes; both absent
				// fails.
				if(((ID_CHORUS_TIERS.equals("") || (ID_CHORUS_TIERS.equals(" "))) &&
						((ID_FONCT_TIERS.equals("")) || (ID_FONCT_TIERS.equals(" "))))) {
					erreur = "Pour un tiers hors ZCPD une des deux zones ID_CHORUS_TIERS ou ID_FONCT_TIERS doit etre renseignee";

					String msg = "";
					if(numLigneTexte.length() > 0) {
						msg = "Ligne n°" + numLigneTexte + " : ";
					}
					msg += getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
					// Markers in the configured message become the running ID_AE count, the header
					// ID_AE (empty if none closed) and the error text.
					msg = msg.replaceAll(MSG_COMPTEUR, String.valueOf(compteur));
					msg = msg.replace(MSG_ENTETE_IDAE, ENTETE_IDAE == null ? "" : ENTETE_IDAE);
					msg = msg.replaceAll(MSG_ERREUR, erreur);
					
					// The path selects the record by the unique-id captured when DP_DIRECTE
					// opened, and the anomaly also carries the header's node id.
					String path = "@ano:unique-id='" + ID_DP_DIRECTE_Unique + "'";
					String anoId = IdGenerator.nextId();
					String libelleLien = "Entete "  + ENTETE_IDAE;

					Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
					xslParams.put("anoId", anoId);
					xslParams.put("presentation", "src");

					Anomalie ano = new Anomalie(
							anoId, getDocumentModel().getControlById(CTRL_ID).getId(),
							getDocumentModel().getControlById(CTRL_ID).getLibelle(),
							getDocumentModel().getDocumentId(),
							"FEN0029A", "DP_DIRECTE", ENTETE_IDAE, localName, libelleLien, msg,
							getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
							getDocumentModel().getControlById(CTRL_ID).getSeverity(), path, xslParams);

					ano.addNode(new Node(entete_NodeId));
					anomalies.add(ano);
				}
			}

			chars.pop();
			return anomalies;
		}
		else {
			chars.pop();
			return null;
		}
	}

	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
		// Each text chunk goes to the innermost open element's buffer.
		chars.peek().append(ch, start, length);
	}

	public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException {
	}

	public void processingInstruction(String target, String data, String xpath) throws SAXException {
	}

	public void skippedEntity(String name, String xpath) throws SAXException {
	}

	public void setParameters(Hashtable<String, Object> params) {
		hParams = params;
	}

	public void setDocumentLocator(Locator locator) {
	}

	public void startDocument() throws SAXException {
		logger.info("In " + CTRL_ID);
	}

	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {
	}

	public void endPrefixMapping(String prefix, String xpath) throws SAXException {
	}
}

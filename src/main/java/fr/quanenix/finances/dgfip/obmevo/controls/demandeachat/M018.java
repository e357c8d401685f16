/*
 * Checks each TEXTE inside a DA element and records an anomaly whenever its TEXT_ID is not one of
 * four accepted codes. As elements close, fields capture the header ID_AE, the DA unique id, and
 * the current text's ID_AE, ID_LIG and TEXT_ID node id. The test runs when TEXT_ID closes, and the
 * DA's anomalies are returned when DA closes. Each element gets its own buffer on a stack that
 * startElement pushes and endElement pops once.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.demandeachat;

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

// TEXT_ID admis : ZFOU, ZGEN, ZNOT, ZTXT
// ID_LIG : fléchage de la ligne contrôlée dans la source texte d'origine

public class M018 extends AbstractUnitControl {

	public static final String CTRL_ID   = "CTL-M018";
	/**
	 * Matched with equals against full paths, so the root and the trailing slash must be exactly
	 * as written.
	 */
	public static final transient String RESET_COUNTER_PATH = "FEN0067A/DA/";
	public static final transient String CHEMIN_ENTETE_IDAE = "FEN0067A/DA/ENTETE/ID_AE/";

	public static final transient String CHEMIN_TEXT_ID = "FEN0067A/DA/TEXTE/TEXT_ID/";
	public static final transient String CHEMIN_IDTEXTE = "FEN0067A/DA/TEXTE/ID_AE/";
	public static final transient String CHEMIN_TEXTE = "FEN0067A/DA/TEXTE/";
	public static final transient String CHEMIN_ID_LIG = "FEN0067A/DA/TEXTE/ID_LIG/";

	public static final transient String RETURN_ANOMALIES_PATH = "FEN0067A/DA/";
	
	private static final Logger logger = Logger.getLogger(M018.class);
	
	private Hashtable<String, Object> hParams;

	private String ID_DA = null;
	private String ID_DA_Unique = "";
	private String texte_id = "";
	private String texte_id_Nod = "";
	private String texte_idAE ="";
    private String numLigneTexte = "";
    private String id_lig="";
    
	private static final String MSG_TEXTE_IDAE = "#TEXTE_IDAE#";
	private static final String MSG_TEXTE_ID = "#TEXTE_ID#";
	private static final String MSG_ID_LIG = "#ID_LIG#";
    
    private Stack<StringBuffer> chars = new Stack<StringBuffer>();

	/**
	 * Null until the first DA starts; each DA gets a new Vector, so earlier lists stay as
	 * returned.
	 */
	Vector<Anomalie> anomalies = null;

	
	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
			throws SAXException {
		// DA start: a new list, the header id cleared until ENTETE/ID_AE closes, and the unique id
		// kept for the anomaly path.
		if(xpath.equals(RESET_COUNTER_PATH)){
			anomalies = new Vector<Anomalie>();
		    ID_DA = "";
	        ID_DA_Unique = atts.getValue("ano:unique-id");
		} else if(xpath.equals(CHEMIN_TEXTE)){
			// Cleared at every TEXTE start. Because values are taken on close, an ID_AE or ID_LIG
			// that follows TEXT_ID in the same block is still "" in the message.
			texte_id = "";
			texte_idAE = "";
			id_lig = "";
			texte_id_Nod = "";
		} else if(xpath.equals(CHEMIN_TEXT_ID)){
			// Node id of TEXT_ID itself, later attached to the anomaly.
			texte_id_Nod = atts.getValue("ano:node-id");
		}
        chars.push(new StringBuffer());
	}

	@Override
	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {

		if(xpath.equals(CHEMIN_ENTETE_IDAE)){
			// A header placed after the text blocks leaves "" as the DA id in anomalies raised
			// before it.
			ID_DA = chars.peek().toString();
		}else if (xpath.equals(CHEMIN_ID_LIG)) {
			id_lig	 = chars.peek().toString();
		} else if (xpath.equals(CHEMIN_IDTEXTE)) {
			texte_idAE	 = chars.peek().toString();
		} else if(xpath.equals(CHEMIN_TEXT_ID)){
			texte_id = chars.peek().toString();

			// Case-sensitive exact match: "ZTXT" passes, while "ztxt" or "ZTXT " with a trailing
			// space raises an anomaly.
			if(!texte_id.equals("ZFOU") && !texte_id.equals("ZGEN") && !texte_id.equals("ZNOT") && !texte_id.equals("ZTXT")){

				String anoId = IdGenerator.nextId();
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");

				// "DA_ID " plus the header id labels the link, and the path picks the DA by its
				// unique id, for example @ano:unique-id='17'.
				String libelleLien = "DA_ID " + ID_DA;
				String path = "@ano:unique-id='" + ID_DA_Unique + "'";

				String msg = "";
	            if(numLigneTexte.length()>0) {
	                msg += "Ligne n°" + numLigneTexte + " : ";
	            }
				msg += getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
				// Fills the #DA_ID# placeholder, written inline, with the header ID_AE.
				msg = msg.replace("#DA_ID#", ID_DA);
				// replace inserts the values literally, so '$' and '\' are kept as they are.
				msg = msg.replace(MSG_TEXTE_IDAE, texte_idAE);
				msg = msg.replace(MSG_TEXTE_ID, texte_id);
				msg = msg.replace(MSG_ID_LIG, id_lig);

				Anomalie ano = new Anomalie(anoId, 
						getDocumentModel().getControlById(CTRL_ID),
						getDocumentModel().getDocumentId(), 
						"FEN0067A", "DA",
						ID_DA, 
						localName,
						libelleLien,
						msg,
						getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
						getDocumentModel().getControlById(CTRL_ID).getSeverity(), 
						path,
						xslParams);
				// The anomaly points at the TEXT_ID node that held the rejected code.
				ano.addNode(new Node(texte_id_Nod));
				anomalies.add(ano);
			}
			
            // TEXT_ID close pops its buffer and returns null, since anomalies are only returned at
            // DA close.
            chars.pop();
            return null;
		} else if(xpath.equals(RESET_COUNTER_PATH)) {
			chars.pop();
			// Returns every anomaly collected for this DA, possibly none.
			return anomalies;
		}
        chars.pop();
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
        // Appending handles SAX delivering one text node in several chunks.
        this.chars.peek().append(ch, start, length);		
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data, String xpath) throws SAXException {
	}

	@Override
	public void skippedEntity(String name, String xpath) throws SAXException {
	}

	@Override
	public void setParameters(Hashtable<String, Object> params) {
		this.hParams = params;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {	
	}

	@Override
	public void endPrefixMapping(String prefix, String xpath) throws SAXException {	
	}

}

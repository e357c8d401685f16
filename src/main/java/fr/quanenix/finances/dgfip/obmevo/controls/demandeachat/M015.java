/*
 * Checks each PARTENAIRE inside a DA element and records an anomaly whenever its PARTNER_FCT is
 * not one of four accepted codes. As elements close, fields capture the header ID_AE, the DA
 * unique id, and the current partner's ID_AE, ID_LIG and PARTNER_FCT node id. The check runs when
 * PARTNER_FCT closes, and the DA's list is returned when DA closes. A stack of text buffers,
 * pushed in startElement and popped once per endElement, gives each element only its own text.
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

// ID_LIG : fléchage de la ligne contrôlée dans la source texte d'origine

public class M015 extends AbstractUnitControl {

	public static final String CTRL_ID   = "CTL-M015";
	/**
	 * Paths are compared with equals, so only the exact full path, with this root and its trailing
	 * slash, matches.
	 */
	public static final transient String RESET_COUNTER_PATH = "FEN0067A/DA/";
	public static final transient String CHEMIN_ENTETE_IDAE = "FEN0067A/DA/ENTETE/ID_AE/";

	public static final transient String CHEMIN_PARTNER_FCT = "FEN0067A/DA/PARTENAIRE/PARTNER_FCT/";
	public static final transient String CHEMIN_IDPARTENAIRE = "FEN0067A/DA/PARTENAIRE/ID_AE/";
	public static final transient String CHEMIN_PARTENAIRE = "FEN0067A/DA/PARTENAIRE/";
	public static final transient String CHEMIN_ID_LIG = "FEN0067A/DA/PARTENAIRE/ID_LIG/";

	public static final transient String RETURN_ANOMALIES_PATH = "FEN0067A/DA/";
	
	private static final Logger logger = Logger.getLogger(M015.class);
	
	private Hashtable<String, Object> hParams;

	private String ID_DA = null;
	private String ID_DA_Unique = "";
	private String  partner_fonc = "";
	private String partnaire_foc_Nod = "";
	private String idIDPARTENAIRE ="";
    private String numLigneTexte = "";
    private String id_lig="";
    
	private static final String MSG_IDPARTENAIRE = "#IDPARTENAIRE#";
	private static final String MSG_PARTNER_FCT = "#PARTNER_FCT#";
	private static final String MSG_ID_AE = "#ID_AE#";
	private static final String MSG_ID_LIG = "#ID_LIG#";
    
    private Stack<StringBuffer> chars = new Stack<StringBuffer>();

	/**
	 * Stays null until the first DA starts. A new Vector is made for each DA, so lists already
	 * returned are not changed afterwards.
	 */
	Vector<Anomalie> anomalies = null;

	
	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
			throws SAXException {
		// DA start: a new anomaly list, an empty header id until ENTETE/ID_AE closes, and the
		// unique id used in the anomaly path.
		if(xpath.equals(RESET_COUNTER_PATH)){
			anomalies = new Vector<Anomalie>();
		    ID_DA = "";
	        ID_DA_Unique = atts.getValue("ano:unique-id");
		} else if(xpath.equals(CHEMIN_PARTENAIRE)){
			// Clearing at partner start stops values leaking from the previous partner. Values are
			// captured when their elements close, so an ID_AE or ID_LIG placed after PARTNER_FCT
			// is still "" when the message is built.
			id_lig = "";
			partner_fonc = "";
			idIDPARTENAIRE ="";
			partnaire_foc_Nod = "";
		} else if(xpath.equals(CHEMIN_PARTNER_FCT)){
			// Node id of PARTNER_FCT itself, attached to the anomaly so the display points at the
			// rejected code.
			partnaire_foc_Nod = atts.getValue("ano:node-id");
		}
        chars.push(new StringBuffer());
	}

	@Override
	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
		if(xpath.equals(CHEMIN_ENTETE_IDAE)){
			// If ENTETE follows the partners in the document, anomalies raised before it carry ""
			// as the DA id.
			ID_DA = chars.peek().toString();
		} else if(xpath.equals(CHEMIN_IDPARTENAIRE)) {
			idIDPARTENAIRE	 = chars.peek().toString();
		} else if (xpath.equals(CHEMIN_ID_LIG)) {
			id_lig	 = chars.peek().toString();
		} else if(xpath.equals(CHEMIN_PARTNER_FCT)){
			// Exact, case-sensitive string comparison: "00000075" passes, while "75" or "00000075
			// " with a trailing space raises an anomaly.
			partner_fonc = chars.peek().toString();
			// Seules les fonctions partenaire 00000075, 00000016, 00000027 et 00000039 sont admises

			if(!partner_fonc.equals("00000075") && !partner_fonc.equals("00000016") && !partner_fonc.equals("00000027") && !partner_fonc.equals("00000039")){

				String anoId = IdGenerator.nextId();
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");

				// The link label shows the header id, and the path selects the DA by its unique
				// id: "DA_ID 123" and @ano:unique-id='17'.
				String libelleLien = "DA_ID " + ID_DA;
				String path = "@ano:unique-id='" + ID_DA_Unique + "'";

				String msg = "";
	            if(numLigneTexte.length()>0) {
	                msg += "Ligne n°" + numLigneTexte + " : ";
	            }
				msg += getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
				// replace is literal, so '$' or '\' in a
				// value are copied as they are.
				msg = msg.replace(MSG_ID_AE, ID_DA);
				msg = msg.replace(MSG_IDPARTENAIRE, idIDPARTENAIRE);
				msg = msg.replace(MSG_PARTNER_FCT, partner_fonc);
				msg = msg.replace(MSG_ID_LIG, id_lig);

				// This constructor receives the control object itself, and the anomaly carries the
				// control's rule and severity.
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
				ano.addNode(new Node(partnaire_foc_Nod));
				anomalies.add(ano);
			}
			
            // Partner-function close pops its buffer and returns null; anomalies are handed back
            // only when DA closes.
            chars.pop();
            return null;
		} else if(xpath.equals(RESET_COUNTER_PATH)) {
			chars.pop();
			// Returns the list built since this DA started, which is empty when every partner
			// function was accepted.
			return anomalies;
		}
        chars.pop();
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
        // Chunks are appended because SAX may split one text node across several calls.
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

/*
 * Checks each DA element in a SAX stream and records one anomaly for every nested unknown-line
 * record it contains. The surrounding framework calls startElement and endElement with the current
 * xpath. startElement reads attributes and pushes a fresh text buffer, characters fills the top
 * buffer, and endElement reads that buffer and then pops it. The header ID_AE, the line number,
 * the DA unique id and a running DA count stay in fields between calls. The collected anomalies
 * are handed back only when the DA element closes.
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

//Types d'enregistrement attendus

public class M001 extends AbstractUnitControl {

    private static final Logger logger = Logger.getLogger(M001.class);
    public static final transient String CTRL_ID = "CTL-M001";	
    private Hashtable<String, Object> hParams;

    /**
     * The same Vector instance is cleared at each DA start and returned at each DA end, so a list
     * returned earlier is emptied when the next DA begins.
     */
    Vector<Anomalie> anomalies = new Vector<Anomalie>();

    // Stockage des variables locales
    // Valeurs à afficher dans le titre des messages d'anomalies
    private static final String MSG_COMPTEUR = "#NOMBRE_DA#";
    private static final String MSG_ENTETE_IDAE = "#ENTETE_IDAE#";
    private static final String MSG_ENTETE_TYPE_ENR = "#LIGNE_INCONNUE#";
    private static final String MSG_ERREUR = "#ERREUR#";

    /**
     * Text of the inner unknown-line element and the ano:node-id of its enclosing element; both
     * are reset each time a new enclosing element starts.
     */
    private String LIGNE_INCONNUE = "";
    private String LIGNE_INCONNUE_NodeId = "";
    private String entete_IdAE = "";
    private String ID_DA_Unique = "";
    private String generatedId = "";

    /**
     * One buffer per open element: startElement pushes one, and every path through endElement pops
     * exactly one. The top therefore always belongs to the innermost open element, and a parent's
     * buffer never holds its children's text.
     */
    private Stack<StringBuffer> chars = new Stack<StringBuffer>();

    /**
     * Counts DA elements since this instance was created and is never reset, so anomalies in the
     * third DA show 3.
     */
    private int compteur = 0;
    private String numLigneTexte = "";
    private String TYPE_ENR = "";

    // Chemins
    private static final String CHEMIN_DA = "/DA/";
    private static final String CHEMIN_ENTETE = "/ENTETE/";
    private static final String CHEMIN_ENTETE_IDAE = "/ENTETE/ID_AE/";
    private static final String CHEMIN_LIGNE_INCONNUE_CONTENUE = "/DA/LIGNE_INCONNUE/LIGNE_INCONNUE/";
    private static final String CHEMIN_LIGNE_INCONNUE =  "/DA/LIGNE_INCONNUE/";

    // Chemin de retour pour affichage en tree
    private static final String RETURN_ANOMALIES_PATH = "/DA/";

	@Override
	public void startDocument() throws SAXException {
		logger.info("In CTL-M001");
	}

	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) {		
		// Compter les documents demandeachats qui passent dans le contrôle
		if (xpath.endsWith(CHEMIN_DA))
		{
            // The unique id taken here later builds the anomaly path that selects this DA.
            anomalies.clear();
            generatedId = atts.getValue("added:generated-id");
            ID_DA_Unique = atts.getValue("ano:unique-id");
            compteur++;
		}

        // Réinitialiser l'ID_AE de l'entête et mémoriser le numéro de ligne texte
        if (xpath.endsWith(CHEMIN_ENTETE)){
            // Resetting at header start keeps a DA whose header has no ID_AE from reusing the
            // previous DA's value; the line number falls back to "" when the attribute is absent.
            entete_IdAE = "";
	        if (atts.getValue("txt2xml:LineTxt")!= null) {
	            numLigneTexte = atts.getValue("txt2xml:LineTxt");
	        } else {
	            numLigneTexte = "";
	        }
        }
        
        // Stocker les NodeId des balises de contenue LIGNE_INCONNUE
        if (xpath.endsWith(CHEMIN_LIGNE_INCONNUE)){
            // This node id is attached to each anomaly raised inside this element, so the display
            // points at the enclosing unknown-line element.
            LIGNE_INCONNUE_NodeId = atts.getValue("ano:node-id");
            LIGNE_INCONNUE = "";
        }

		// Nouvelle chaine pour stocker le contenu de la balise
        chars.push(new StringBuffer());
	}

	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
	    String erreur = "";

    // ENTETE
        // Stocker la valeur de l'ID_AE
        if (xpath.endsWith(CHEMIN_ENTETE_IDAE)){
            // peek rather than pop, because the single pop for this element happens at the end of
            // the method.
            entete_IdAE = chars.peek().toString();
        }
	
	// LIGNE_INCONNUE PRESENTE
        // Stocker type d'enregistrement non attendu
        if (xpath.endsWith(CHEMIN_LIGNE_INCONNUE_CONTENUE)){
            // The whole unknown record is kept and its first character taken as the record type:
            // "X12345" gives "X", and empty text gives "" instead of failing in substring.
            LIGNE_INCONNUE = chars.peek().toString();

            // Stocker le type d'enregistrement non conforme (1er caractère de la ligne)
            TYPE_ENR = LIGNE_INCONNUE.length() > 0 ? LIGNE_INCONNUE.substring(0,1) : "";

            // Anomalie détectée

			String msg = "";
            // The prefix appears only when the header supplied a line number; for example, 42
            // gives "Ligne n°42 : " before the control's message template.
            if(numLigneTexte.length()>0) {
                msg += "Ligne n°" + numLigneTexte + " : ";
            }

            msg += getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
            // replaceAll reads its first argument as a regex; "#NOMBRE_DA#" has no metacharacters,
            // and the replacement is digits only. The record type goes through literal replace, so
            // any character is inserted as it is.
            msg = msg.replaceAll(MSG_COMPTEUR, String.valueOf(compteur));
            msg = msg.replace(MSG_ENTETE_TYPE_ENR, TYPE_ENR);
			// Selects the DA by its unique id: an id of 17 gives @ano:unique-id='17'.
			String path = "@ano:unique-id='" + ID_DA_Unique + "'";

			// The fresh id is both the anomaly id and the anoId parameter for the XSL, and the
			// link label shows the header ID_AE.
			String anoId = IdGenerator.nextId(); 
			String libelleLien = "Entete " + entete_IdAE;			

			Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
			xslParams.put("anoId", anoId);
			xslParams.put("presentation", "src");
			
			Anomalie ano = new Anomalie(anoId, 
					   getDocumentModel().getControlById(CTRL_ID).getId(),
					   getDocumentModel().getControlById(CTRL_ID).getLibelle(),
					   getDocumentModel().getDocumentId(),
					   "FEN0067A", "DA",
					   entete_IdAE,
					   localName,
					   libelleLien,
					   msg,
					   getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
					   getDocumentModel().getControlById(CTRL_ID).getSeverity(),
					   path,xslParams);
 
			ano.addNode(new Node(LIGNE_INCONNUE_NodeId));

			anomalies.add(ano);

            // Vider la chaine de caractères
            chars.pop();

            // Returning null here leaves the list with the caller only at DA end.
            return null;
    	}
    	
		// Returns the DA's whole list, which is empty when no unknown line occurred.
		if (xpath.endsWith(CHEMIN_DA))
		{
            chars.pop();

            return anomalies;
		}
		
        // Every other element just discards its buffer.
        chars.pop();
		return null;	
	}

	
	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void characters(char[] ch, int start, int length, String xpath) {
		// SAX may deliver one text node in several calls, so chunks are appended to the current
		// element's buffer rather than replacing it.
		this.chars.peek().append(ch, start, length);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length, String xpath) {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri, String xpath) {
	}

	@Override
	public void endPrefixMapping(String prefix, String xpath) {
	}

	@Override
	public void processingInstruction(String target, String data, String xpath) {
	}

	@Override
	public void skippedEntity(String name, String xpath) {
	}

	public void setParameters(Hashtable<String, Object> params) {
		this.hParams = params;
		
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

}

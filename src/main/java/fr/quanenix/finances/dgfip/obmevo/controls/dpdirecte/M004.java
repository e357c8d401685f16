package fr.quanenix.finances.dgfip.obmevo.controls.dpdirecte;

import fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl;
import fr.quanenix.finances.cp.obmevo.controls.Anomalie;
import fr.quanenix.finances.cp.obmevo.controls.IdGenerator;
import fr.quanenix.finances.cp.obmevo.controls.Node;

import java.util.Hashtable;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * 
 * Contrôle DP_DIRECTE - Anomalie : Remise en cours dans le fichier<br>
 * 
 * Le dossier ne doit pas être repris avant son rejet.<br>
 * 
 * Figuration du même identifiant de dossier à deux reprises dans le fichier<br>
 * <br>
 * 
 * Déclenchement du contrôle :<br>
 * si IDAE est remis plusieurs fois dans le fichier<br>
 * 
 * - Anomalie à afficher :
 * ----------------------------------------------
 * 		#ERREUR#
 * ----------------------------------------------
 * - Conclusion de l'analyse :
 * ----------------------------------------------
 * 		Les données de la ligne ont été identifiées comme n'appartenant au périmètre de la maquette.
 * 		Le dossier a été rejeté par le système du fait de l'anomalie #ERREUR#
 * ----------------------------------------------
 *
 */
public class M004 extends AbstractUnitControl {

	/** logger */
	private final static Logger logger = Logger.getLogger( M004.class);

	/** identification du rôle */
	public static final transient String CTRL_ID = "CTL-M004";

	/** parametres du controle */
	private Hashtable<String,Object> hParams;

	/** Vecteur d'anomalies obtenues par type de dossier */
	Vector<Anomalie> anomalies = new Vector<Anomalie>();

	/** Marqueurs du message d'anomalie */
	private static final String MSG_ENTETE_IDAE = "#ENTETE_IDAE#";
	private static final String MSG_ERREUR = "#ERREUR#";

	/** Entete - Id_AE */
	private String entete_IdAE = "";
	/** Entete - Id_AE Node_Id*/
	private String entete_IdAE_NodeId = "";
	/** Unic id la table DP_DIRECTE */
	private String ID_DP_DIRECTE_Unique = "";
	/** Unic id la table DP_DIRECTE */
	private String DP_DIRECTE_Unique = "";
	/** Numero de ligne dans le fichier */
	private String numLigneTexte = "";

	/** StringBuffer / Noeud */
	private Stack<StringBuffer> chars = new Stack<StringBuffer> ();

	/** IdAE - on aurait pu parler "numeroDossier" */
	Vector<String> idAE_values = new Vector<String>();
	Vector<String> idAE_values_erreur = new Vector<String>();

	Hashtable<String, Vector<String>>  all_NodeId = new Hashtable<String, Vector<String>>();
	Hashtable<String, Vector<String>>  all_ID_DP_DIRECTE_Unique= new Hashtable<String, Vector<String>>();

	/** IdAE déjà rencontrés dans le fichier */
	private TreeSet<String> treeIdAe = new TreeSet<String>();
	
	/** Chemins XPath */
	private static final String CHEMIN_DPDIRECTE = "/DP_DIRECTE/";
	/**
	 * Leading and trailing '/' keep the suffix tests to whole element names only.
	 */
	private static final String CHEMIN_ENTETE = "/ENTETE/";
	private static final String CHEMIN_ENTETE_IDAE = CHEMIN_ENTETE+ "ID_AE/";
	/** Emplacement du renvoi des anomalies */
	private static final String RETURN_ANOMALIES_PATH = CHEMIN_DPDIRECTE;

	/**
	 * Init.
	 * @throws SAXException
	 */
	@Override
	public void startDocument() throws SAXException {
		logger.info("In " + CTRL_ID);
	}

	/**
	 * Balise de début.
	 * @param uri 
	 * @param localName 
	 * @param qName
	 * @param atts 
	 * @param xpath 
	 */
	public void startElement( String uri, String localName, String qName, Attributes atts, String xpath) {
		if (xpath.endsWith(CHEMIN_DPDIRECTE))
		{
			ID_DP_DIRECTE_Unique = atts.getValue("ano:unique-id");
			anomalies.clear();
		}
		if (xpath.endsWith(CHEMIN_ENTETE))
		{
			// Reset per ENTETE, so a dossier without ID_AE is checked as "". Two such dossiers are
			// then reported as duplicates of each other.
			entete_IdAE_NodeId = "";							// Node id de l'IDAE à blanc
			entete_IdAE = "";							// IDAE à blanc
			if (atts.getValue("txt2xml:LineTxt")!= null)		// numero de ligne dans le fichier TXT
				numLigneTexte = atts.getValue("txt2xml:LineTxt");
			else
				numLigneTexte = ""; 
		}
		// Id AE
		if (xpath.endsWith(CHEMIN_ENTETE_IDAE))
		{
			// Kept so the anomaly can point at the ID_AE node.
			entete_IdAE_NodeId 	= atts.getValue("ano:node-id");							// Node Id de Id_AE
		}
		// One buffer per open element, popped exactly once in endElement.
		this.chars.push (new StringBuffer());
	}

	/**
	 * Balise de clôture
	 * @param uri 
	 * @param localName 
	 * @param qName
	 * @param xpath 
	 * @return les anomalies en fin de DP_DIRECTE, sinon null
	 * @throws SAXException
	 */
	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath)
			throws SAXException {

		if (xpath.endsWith(CHEMIN_ENTETE_IDAE))
		{
			// Read before this call's pop, while the top buffer still belongs to ID_AE.
			entete_IdAE = chars.peek().toString();			// récupération de IDAE
		}

		// fin de DP_DIRECTE
		if (xpath.endsWith(CHEMIN_DPDIRECTE))
		{
			// Tested when DP_DIRECTE closes, using the last ID_AE read. treeIdAe holds every
			// earlier identifier of the document and is only added to, so the first occurrence
			// passes and each later one is flagged. A, B, A, A gives anomalies on the third and
			// fourth dossiers.
			if (treeIdAe.contains(entete_IdAE))
			{
				String erreur = "Le dossier est présent plusieurs fois dans le fichier";
				// The line number comes from the latest ENTETE, e.g. "Ligne n°42 : ".
				String msg =  numLigneTexte.length() > 0? "Ligne n°" + numLigneTexte + " : " : "";
				msg +=  this.getDocumentModel().getControlById (CTRL_ID).getMessage().getHtmlContent();
				// The markers hold no regex metacharacters, so replaceAll matches them literally.
				msg = msg.replaceAll(MSG_ENTETE_IDAE, Matcher.quoteReplacement(entete_IdAE));
				msg = msg.replaceAll(MSG_ERREUR, erreur);
				String path = "@ano:unique-id='"+ID_DP_DIRECTE_Unique+"'";
				// The same id goes into the anomaly and the XSL parameters.
				String anoId = IdGenerator.nextId ();
				String libelleLien = "Entete " + entete_IdAE;
				// paramètres à passer au controle.xsl
				Hashtable<String, Object> xslParams = new Hashtable<String, Object> ();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");
				Anomalie ano = new Anomalie (anoId, this.getDocumentModel().getControlById (CTRL_ID).getId(),
						this.getDocumentModel().getControlById (CTRL_ID).getLibelle(),
						this.getDocumentModel().getDocumentId(),
						"FEN0029A", "DP_DIRECTE",	entete_IdAE,localName,
						libelleLien, msg,
						this.getDocumentModel().getControlById (CTRL_ID).getRegle().getHtmlContent(),
						this.getDocumentModel().getControlById (CTRL_ID).getSeverity(),
						path, xslParams);

				ano.addNode (new Node (entete_IdAE_NodeId));
				
				
				anomalies.add(ano);
			}
			// Added after the test so a dossier is never compared with itself. Adding an
			// identifier already present leaves the TreeSet unchanged.
			treeIdAe.add(entete_IdAE);

			chars.pop();
			// The same Vector instance is returned each time, empty when the dossier is not a
			// duplicate, and is cleared when the next DP_DIRECTE starts.
			return anomalies;

		}

		chars.pop();
		return null;
	}

	/**
	 * Fin de document.
	 * @throws SAXException
	 */
	public void endDocument() throws SAXException {
	}

	/**
	 * @param ch
	 * @param start
	 * @param length
	 * @param xpath 
	 */
	public void characters(char[] ch, int start, int length, String xpath) {
		// SAX may split one text node across several calls, so chunks are appended to the
		// innermost buffer.
		this.chars.peek().append(ch, start, length);

	}

	/**
	 * @param ch
	 * @param start
	 * @param length
	 * @param xpath 
	 */
	public void ignorableWhitespace(char[] ch, int start, int length, String xpath) {
		// nothing to do
	}

	/**
	 * @param prefix
	 * @param uri
	 * @param xpath 
	 */
	public void startPrefixMapping(String prefix, String uri, String xpath) {
		// nothing to do
	}

	/**
	 * @param prefix
	 * @param xpath 
	 */
	public void endPrefixMapping(String prefix, String xpath) {
		// nothing to do
	}

	/**
	 * @param target
	 * @param data
	 * @param xpath 
	 */
	public void processingInstruction(String target, String data, String xpath) {
		// nothing to do
	}

	/**
	 * @param name
	 * @param xpath 
	 */
	public void skippedEntity(String name, String xpath) {
		// nothing to do
	}


	@Override
	public void setParameters(Hashtable<String, Object> params) {
		hParams = params;
	}

	public void setDocumentLocator(Locator locator) {
		// nothing to do
	}
}

package fr.quanenix.finances.dgfip.obmevo.controls.dpdirecte;

import fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl;
import fr.quanenix.finances.cp.obmevo.controls.Anomalie;
import fr.quanenix.finances.cp.obmevo.controls.IdGenerator;
import fr.quanenix.finances.cp.obmevo.controls.Node;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * 
 * Contrôle DP_DIRECTE - Verification du TYPE_DP<br>
 * 
 * Enregistrement avec type_dp différent des possibles<br>
 * 
 * Le dossier doit faire l'objet d'une non-recevabilité avec prise en compte des dossiers correctement formatés<br>
 * <br>
 * 
 * Déclenchement du contrôle :<br>
 * Si la valeur de la zone TYPE_DP est différente des possibles suivant le fichier Contrôle référentiel du nommage V1
 * 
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
public class M002 extends AbstractUnitControl {

	/** logger */
	private final static Logger logger = Logger.getLogger( M002.class);

	/** identification du rôle */
	public static final transient String CTRL_ID = "CTL-M002";

	/** parametres du controle */
	private Hashtable<String,Object> hParams;

	/** Vecteur d'anomalies obtenues par type de dossier */
	Vector<Anomalie> anomalies = new Vector<Anomalie>();


	/** Nombre de dossiers chargés dans le fichier */
	private static final String MSG_COMPTEUR = "#NOMBRE_DPDIRECTE#";

	/** Marqueurs du message d'anomalie */
	private static final String MSG_ENTETE_IDAE = "#ENTETE_IDAE#";
	private static final String MSG_ENTETE_TYPEDP = "#ENTETE_TYPEDP#";
	private static final String MSG_ERREUR = "#ERREUR#";

	/** Entete - TypeDP*/
	private String entete_TypeDP = "";
	/** Entete - TypeDP Node_Id*/
	private String entete_TypeDP_NodeId = "";

	/** Entete - Id_AE */
	private String entete_IdAE = "";
	/** Unic id la table DP_DIRECTE */
	private String ID_DP_DIRECTE_Unique = "";
	/** Generated id la table ENTETE */
	private String generatedId = "";

	/** StringBuffer / Noeud */
	private Stack<StringBuffer> chars = new Stack<StringBuffer> ();

	/** Compteur de points départ DP-DIRECTE */
	private int compteur = 0;

	/** Numero de ligne dans le fichier TXT */
	private String numLigneTexte = "";
	/** Chemins XPath */
	private static final String CHEMIN_DPDIRECTE = "/DP_DIRECTE/";
	/**
	 * Paths keep a leading and trailing '/' so the endsWith tests match whole element names only.
	 */
	private static final String CHEMIN_ENTETE = "/ENTETE/";
	private static final String CHEMIN_ENTETE_IDAE = CHEMIN_ENTETE+ "ID_AE/";
	private static final String CHEMIN_ENTETE_TYPEDP = CHEMIN_ENTETE+ "TYPE_DP/";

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
		// Unlike ENTETE, opening a DP_DIRECTE does not touch the counter here.
		if (xpath.endsWith(CHEMIN_DPDIRECTE))
		{
			anomalies.clear();								// première ligne du DP-DIRECTE , on initialise le vecteur d'anomalies
			generatedId = atts.getValue("added:generated-id");
			ID_DP_DIRECTE_Unique = atts.getValue("ano:unique-id");
		}
		if (xpath.endsWith(CHEMIN_ENTETE))
		{
			// Reset so that a missing TYPE_DP leaves "" and raises the anomaly, and the node id
			// never points at the previous dossier's node.
			entete_TypeDP_NodeId	= "";							// Node id du type_dp à blanc
			entete_TypeDP 			= "";							// Type_dp à blanc
			entete_IdAE 	= "";									// initialisation IDAE
			// Counts ENTETE elements from 1 over the whole document. The second ENTETE gives "2"
			// in the message.
			compteur ++;
			if (atts.getValue("txt2xml:LineTxt")!= null)		// numero de ligne dans le fichier TXT
				numLigneTexte = atts.getValue("txt2xml:LineTxt");
			else 
				numLigneTexte = ""; 
		}
		// Type DP
		if (xpath.endsWith(CHEMIN_ENTETE_TYPEDP))
		{
			// Kept so the anomaly can point at the TYPE_DP node.
			entete_TypeDP_NodeId 	= atts.getValue("ano:node-id");							// Node Id de Type_DP
		}


		// One buffer per open element, popped exactly once in endElement whichever branch runs.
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

		String erreur = "";
		if (xpath.endsWith(CHEMIN_ENTETE_IDAE))
		{
			entete_IdAE = chars.peek().toString();			// récupération de IDAE
		}

		if (xpath.endsWith(CHEMIN_ENTETE_TYPEDP))
		{
			// Read before this call's pop, while the top buffer still belongs to TYPE_DP.
			entete_TypeDP = chars.peek().toString();		// Récupération de Type_DP
		}

		// contrôle TypeDP et construction du message d'erreur
		if (xpath.endsWith(CHEMIN_ENTETE))
		{			
			// Checked when ENTETE closes, after its ID_AE and TYPE_DP children have been read.
			// Only the exact, case-sensitive values KR, KS, KL and RS pass. "kr", "KR " or an
			// empty value raise the anomaly.
			if (! entete_TypeDP.equals("KR") && ! entete_TypeDP.equals("KS") && ! entete_TypeDP.equals("KL") && ! entete_TypeDP.equals("RS") )
			{
				erreur = "La zone AE TYPE_DP ne peut prendre que les valeurs KR, KS, KL et RS";
				// Prefix such as "Ligne n°42 : " when the text line is known, otherwise nothing.
				String msg =  numLigneTexte.length() > 0? "Ligne n°" + numLigneTexte + " : " : "";
				msg +=  this.getDocumentModel().getControlById (CTRL_ID).getMessage().getHtmlContent();
				// The markers hold no regex metacharacters, so replaceAll matches them literally.
				msg = msg.replaceAll(MSG_COMPTEUR, String.valueOf(compteur));
				msg = msg.replaceAll(MSG_ENTETE_IDAE, Matcher.quoteReplacement(entete_IdAE));
				msg = msg.replaceAll(MSG_ENTETE_TYPEDP, Matcher.quoteReplacement(entete_TypeDP));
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

				ano.addNode (new Node (entete_TypeDP_NodeId));
				anomalies.add(ano);		
			}

			// Popped here because this return skips the final pop. Anomalies stay in the vector
			// until the DP_DIRECTE closes.
			chars.pop();
			return null;
		}

		if (xpath.endsWith(CHEMIN_DPDIRECTE))
		{
			chars.pop();
			// The same Vector instance is returned each time and is cleared when the next
			// DP_DIRECTE starts.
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

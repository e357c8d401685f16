/*
 * Checks that every ENTETE record in an SDS block has a CODE_MVT among 501, 521, 701, 702, 201 and
 * 551, and collects one anomaly per failing record. The collected anomalies are all returned
 * together when the SDS element closes. startElement resets the per-record fields at each ENTETE,
 * counts records, and saves the line number and the CODE_MVT node id. endElement captures the
 * ID_AE and CODE_MVT text, tests the code when ENTETE closes, and returns the list only when SDS
 * closes. Text is gathered in a stack of buffers, one pushed at each element start and popped at
 * each element end.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.sortiesdirectesstock;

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

public class M108 extends AbstractUnitControl {
	
	private static final Logger logger = Logger.getLogger(M108.class);

	public static final transient String CTRL_ID = "CTL-M108";
	
	private Hashtable<String, Object> hParams;

	/**
	 * Anomalies of the current SDS block, cleared when an SDS starts. The field itself is
	 * returned, not a copy, when the block ends, so a caller holding it sees it emptied when the
	 * next SDS starts.
	 */
	Vector<Anomalie> anomalies = new Vector<Anomalie>();
	
	private static final String MSG_COMPTEUR = "#NOMBRE_EDS#";
	private static final String MSG_ENTETE_IDAE = "#ENTETE_IDAE#";
	private static final String MSG_ENTETE_CODE_MVT = "#ENTETE_CODE_MVT#";
	private static final String MSG_ERREUR = "#ERREUR#";
	
	private String entete_codeMVT = "";
	private String entete_codeMVT_NodeId = "";
	private String entete_IdAE = "";
	private String ID_SDS_Unique  = "";
	private String generatedId    = "";
	
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	/**
	 * Counts ENTETE starts over the whole document and is never reset at SDS start, so the third
	 * record of the document gives 3 even if it is the first of its SDS block.
	 */
	private int compteur = 0;

	private String numLigneTexte = "";
	// chemin d'accès aux balises
	private static final String CHEMIN_SDS = "/SDS/";
	private static final String CHEMIN_ENTETE  = "/ENTETE/";
	private static final String CHEMIN_ENTETE_IDAE  = "/ENTETE/ID_AE/";
	private static final String CHEMIN_CODE_MVT  = "/ENTETE/CODE_MVT/";
	private static final String RETURN_ANOMALIES_PATH  = "/SDS/";
			
	public void startDocument() throws SAXException {
		logger.info("In CTL-M108");
	}

	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) {
	
		if(xpath.endsWith(CHEMIN_SDS)){
			anomalies.clear();
			generatedId = atts.getValue("added:generated-id");
			ID_SDS_Unique = atts.getValue("ano:unique-id");
		}
		
		// Resetting here keeps a record without ID_AE or CODE_MVT from reusing the previous
		// record's values; a missing CODE_MVT stays "" and therefore fails the check.
		if(xpath.endsWith(CHEMIN_ENTETE)){
			entete_codeMVT_NodeId = "";
			entete_codeMVT = "";
			entete_IdAE  = "";
			compteur++;
			// Memo N° de ligne du txte si existant
			if (atts.getValue("txt2xml:LineTxt")!=null){
				numLigneTexte = atts.getValue("txt2xml:LineTxt");
			} else {
				numLigneTexte = "";
			}
		}
		
		//Initialisation du Code MVT
		if(xpath.endsWith(CHEMIN_CODE_MVT)){
			entete_codeMVT_NodeId = atts.getValue("ano:node-id");
		}			
		// Every element gets a buffer, so the single pop in each branch of endElement keeps the
		// stack aligned with nesting.
		chars.push(new StringBuffer());
	}

	/**
	 * Returns null for every element except SDS, whose close returns the accumulated anomalies.
	 * The check runs when ENTETE closes, after its ID_AE and CODE_MVT children have closed and
	 * stored their text.
	 */
	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
		String path, anoId, msg;
		Hashtable<String, Object> xslParams;
		String erreur = "";


		//Affectation de la variable entete_IdAE
		if(xpath.endsWith(CHEMIN_ENTETE_IDAE)){
			
			entete_IdAE = chars.peek().toString();
		}   
		
		//STOCKE LA VALEUR de CODE_MVT
		if(xpath.endsWith(CHEMIN_CODE_MVT)){
			entete_codeMVT = chars.peek().toString();
		} 
		
		//RENVOIE DES ANOMALIES SI ERREUR ---------------
		if (xpath.endsWith(CHEMIN_ENTETE)) {
			//---- CLE DE RUPTURE ------
			//Si le code MVT n'est pas dans la liste des codes autorisés (501, 521, 701, 702, 201 ou 551) 
			if (!(entete_codeMVT.equals("501") || entete_codeMVT.equals("521") || 
					entete_codeMVT.equals("701") || entete_codeMVT.equals("702") || 
					entete_codeMVT.equals("201") || entete_codeMVT.equals("551"))) {
				
				//CREATION ANOMALIE ****************************************
				msg = (numLigneTexte.length() > 0) ? "Ligne n°"+numLigneTexte+" : " : "";
				msg += this.getDocumentModel().getControlById("CTL-M108").getMessage().getHtmlContent();
				// Fills the placeholders of the configured message: with compteur 4, ID_AE "X" and
				// code "601", #NOMBRE_EDS# becomes 4, #ENTETE_IDAE# becomes X and
				// #ENTETE_CODE_MVT# becomes 601.
				msg = msg.replaceAll(MSG_COMPTEUR, String.valueOf(compteur));
				msg = msg.replace(MSG_ENTETE_IDAE, entete_IdAE);
				msg = msg.replace(MSG_ENTETE_CODE_MVT, entete_codeMVT);
				// Targets the enclosing SDS element through the unique id saved at its start.
				path = "@ano:unique-id='" + ID_SDS_Unique + "'";
				anoId = IdGenerator.nextId();
				
				String libelleLien = "Entete " + entete_IdAE; 
				xslParams = new Hashtable<String, Object>();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");
				
				Anomalie ano = new Anomalie(
						anoId,
						this.getDocumentModel().getControlById("CTL-M108").getId(), 
						this.getDocumentModel().getControlById("CTL-M108").getLibelle(), 
						this.getDocumentModel().getDocumentId(),
						"FEN0071A", "SDS", entete_IdAE, localName, 
						libelleLien, msg, 
						this.getDocumentModel().getControlById("CTL-M108").getRegle().getHtmlContent(), 
						this.getDocumentModel().getControlById("CTL-M108").getSeverity(), 
						path,
						xslParams
				);

				// Points the anomaly at the CODE_MVT element; the node id is empty when the record
				// had no CODE_MVT element.
				ano.addNode( new Node(entete_codeMVT_NodeId));
				
				//Ajoute l'anomalie à la collection anomalies 
				anomalies.add(ano);
				//FIN CREATION ANOMALIE ****************************************  
			}
			//FIN CLE DE RUPTURE   ------------
			//On dépile le sommet de la pile
			chars.pop();			
			// Anomalies stay in the list until SDS closes, so nothing is returned per record.
			return null;
		} else if (xpath.endsWith(CHEMIN_SDS)) {
			//On dépile le sommet de la pile
			chars.pop();
			return anomalies;
		} else {
			chars.pop();
			return null;
		}
	}

	public void endDocument() throws SAXException {
		// Nothing to do.
	}

	public void characters(char[] ch, int start, int length, String xpath){
		chars.peek().append(ch, start, length);
	}

	public void ignorableWhitespace(char[] ch, int start, int length, String xpath) {
		// Nothing to do.
	}

	public void startPrefixMapping(String prefix, String uri, String xpath) {
		// Nothing to do.
	}

	public void endPrefixMapping(String prefix, String xpath) {
		// Nothing to do.
	}

	public void processingInstruction(String target, String data, String xpath) {
		// Nothing to do.
	}

	public void skippedEntity(String name, String xpath) {
		// Nothing to do.
	}


	@Override
	public void setParameters(Hashtable<String, Object> params) {
		hParams = params;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		// Nothing to do.
	}
}

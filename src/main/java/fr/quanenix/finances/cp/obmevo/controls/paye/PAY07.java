package fr.quanenix.finances.cp.obmevo.controls.paye;

import fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl;
import fr.quanenix.finances.cp.obmevo.controls.Anomalie;
import fr.quanenix.finances.cp.obmevo.controls.IdGenerator;
import fr.quanenix.finances.cp.obmevo.controls.Node;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Contrôle la clef RIB du compte bancaire de chaque agent d'un bulletin de
 * paye ; une anomalie est remontée si elle est incorrecte.
 */
public class PAY07 extends AbstractUnitControl{
	private static final Logger logger = Logger.getLogger(PAY07.class);
	
	public final static transient String CTRL_ID = PAY07.class.getSimpleName();
	private Vector<Anomalie> anos = new Vector<Anomalie>();
	private String docId = null;

	// au moment où on détecte le retour à une racine, on sort du noeud -> push de l'anomalie
	private static final String ON_RETURN_ANOMALIES = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/";
	
	private static final String CHEMIN_PK_ANNEE = "DocumentPaye/Annee/";
	private static final String CHEMIN_PK_MOIS 	= "DocumentPaye/Mois/";
	private static final String CHEMIN_PAYE 	= "DocumentPaye/DonneesIndiv/PayeIndivMensuel/";
	private static final String CHEMIN_PK_MATRICULE = 
						"DocumentPaye/DonneesIndiv/PayeIndivMensuel/Agent/Matricule/";
	private String pk_annee = "";
	private String pk_mois = "";
	private String pk_matricule = "";
	private String payeNodeId = "";
	
	// Vérification de la clef du RIB
	private static final String CHEMIN_COMPTE = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/Agent/CptBancaire/";
	private static final String CHEMIN_COMPTE_CODE_ETAB = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/Agent/CptBancaire/CodeEtab/";
	private static final String CHEMIN_COMPTE_CODE_GUIC = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/Agent/CptBancaire/CodeGuic/";
	private static final String CHEMIN_COMPTE_ID_COMPTE = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/Agent/CptBancaire/IdCpte/";
	private static final String CHEMIN_COMPTE_CLE_RIB = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/Agent/CptBancaire/CleRib/";

	private static final String REPLACE_PAYE = "##PAYE##";
	private static final String REPLACE_COMPTE = "##COMPTE##";
	
	private String compte_code_etab = "";
	private String compte_code_guic = "";
	private String compte_id_compte = "";
	private String compte_cle_rib = "";

	private String compte_code_etabNodeId = "";
	private String compte_code_guicNodeId = "";
	private String compte_id_compteNodeId = "";
	private String compte_cle_ribNodeId = "";

	@Override
	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) 
		throws SAXException {
		// The list was reset when this bulletin opened. It holds one anomaly per invalid account
		// closed inside the bulletin, or none.
		if(xpath.endsWith(ON_RETURN_ANOMALIES)){
			// les anos sont créées quand les noeuds 'bulletin de paye' sont fermés.
			// à ce stade, il n'y a rien à vérifier.
			return anos; 
		} else if(xpath.endsWith(CHEMIN_COMPTE)){
			// sortie du noeud 'Compte Bancaire'
			boolean ribValid = validateRib(compte_code_etab, compte_code_guic, compte_id_compte, compte_cle_rib);
			if(ribValid==false){
				String msg = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
				msg = msg.replace(REPLACE_PAYE, escapeHtml(pk_annee) + " / " + escapeHtml(pk_mois) + " / " + escapeHtml(pk_matricule));
				msg = msg.replace(REPLACE_COMPTE, escapeHtml(compte_code_etab) + " / " + escapeHtml(compte_code_guic) 
					+ " / " + escapeHtml(compte_id_compte) + " / " + escapeHtml(compte_cle_rib));
				// The raw, unescaped values are used here. For example, Annee A, Mois M and
				// Matricule X give @added:primary-key='A-M-X'.
				String path = "@added:primary-key='" + pk_annee + "-" + pk_mois + "-" + pk_matricule + "'";
				String anoId 		= IdGenerator.nextId();
				String libelleLien 	= "";
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("elementId", "Paye");
				xslParams.put("browser-destination", "internal");
				xslParams.put("anoId", anoId);						
	            Anomalie ano = new Anomalie(anoId, getDocumentModel().getControlById(CTRL_ID).getId(),
						getDocumentModel().getControlById(CTRL_ID).getLibelle(),
						getDocumentModel().getDocumentId(), 
						"etatPaye", 
						"payeIndivMensuel", 
						payeNodeId, 
						localName,
						libelleLien,
						msg, 
						getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(), 
						getDocumentModel().getControlById(CTRL_ID).getSeverity(), 
						path, 
						xslParams);
				// A node id stays "" when its element was absent from this account.
				ano.addNode(new Node(compte_code_etabNodeId));
				ano.addNode(new Node(compte_code_guicNodeId));
				ano.addNode(new Node(compte_id_compteNodeId));
				ano.addNode(new Node(compte_cle_ribNodeId));
				anos.add(ano);
			}
			// Returns null so that the anomaly waits in anos until the bulletin closes.
			return null;

		} 
		return null;
	}

	@Override
	public void endPrefixMapping(String prefix, String xpath) throws SAXException {
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length,
			String xpath) throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data, String xpath)
			throws SAXException {
	}

	@Override
	public void setDocId(String docID) {
		docId = docID;
	}
	
	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void setParameters(Hashtable<String, Object> params) {
	}

	@Override
	public void skippedEntity(String name, String xpath) throws SAXException {
	}

	@Override
	public void startDocument() throws SAXException {
		logger.info("In " + CTRL_ID);
	}

	/**
	 * Mémorisation des valeurs et identifiants de noeuds nécessaires au contrôle
	 * et au libellé des anomalies.
	 */
	@Override
	public void startElement(String uri, String localName, String qName,Attributes atts, String xpath) throws SAXException {
		if(xpath.endsWith(CHEMIN_PAYE)){
			// ici, on alloue un nouveau tableau d'anoamlies à insérer dans la liste 
			// principale quand c'est possible.
			anos = new Vector<Anomalie>();
			payeNodeId = atts.getValue("ano:node-id");
			// Reset so that a bulletin without a Matricule does not show the previous agent's
			// matricule.
			pk_matricule = "";
		} else if(xpath.endsWith(CHEMIN_PK_ANNEE)){
			pk_annee = atts.getValue("V");
		} else if(xpath.endsWith(CHEMIN_PK_MOIS)){
			pk_mois = atts.getValue("V");
		} else if(xpath.endsWith(CHEMIN_PK_MATRICULE)){
			// récupération de la PK comprenant le matricule.
			pk_matricule = atts.getValue("V");
		}
		else if(xpath.endsWith(CHEMIN_COMPTE)){
			// entrée dans le noeud 'Compte Bancaire'
			compte_cle_rib = "";	compte_id_compte = "";
			// Reset on entering each account, so a missing sub-element yields "" instead of the
			// previous account's value.
			compte_code_guic = "";	compte_code_etab = "";
			compte_cle_ribNodeId = ""; compte_id_compteNodeId = "";
			compte_code_guicNodeId = ""; compte_code_etabNodeId = "";
		}
		else if(xpath.endsWith(CHEMIN_COMPTE_CLE_RIB)){
			compte_cle_rib = atts.getValue("V");
			compte_cle_ribNodeId = atts.getValue("ano:node-id");
		}
		else if(xpath.endsWith(CHEMIN_COMPTE_ID_COMPTE)){
			compte_id_compte = atts.getValue("V");
			compte_id_compteNodeId = atts.getValue("ano:node-id");
		}
		else if(xpath.endsWith(CHEMIN_COMPTE_CODE_GUIC)){
			compte_code_guic = atts.getValue("V");
			compte_code_guicNodeId = atts.getValue("ano:node-id");
		}
		else if(xpath.endsWith(CHEMIN_COMPTE_CODE_ETAB)){
			compte_code_etab = atts.getValue("V");
			compte_code_etabNodeId = atts.getValue("ano:node-id");
		}

		
	}

	/**
	 * Vérifie la clef d'un RIB à partir des codes établissement et guichet
	 * et du numéro de compte.
	 * 
	 * @param codeEtab
	 * @param codeGuich
	 * @param idCpte
	 * @param cleRib
	 * @return true si la clef est correcte
	 */
	public boolean validateRib(String codeEtab, String codeGuich, String idCpte, String cleRib){

		// Each character is replaced by the digit at the same position. A..I map to 1..9, J..R map
		// to 1..9, S..Z map to 2..9, and digits stay unchanged. For example, "12AB" becomes
		// "1212".
		String tabPossibles = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		char[] tabTranscrit = "123456789123456789234567890123456789".toCharArray();
		String compte = "";

		idCpte = idCpte.toUpperCase();
		// on transcrit de manière à n'avoir que des chiffres
		for(int i=0; i<idCpte.length(); i++){
			int idx = tabPossibles.indexOf(idCpte.charAt(i));
			if(idx < 0) return false;
			compte += tabTranscrit[idx];
		}

		// parseLong safe !
		int bqe = 0 ;
		// An empty or non-numeric code counts as 0.
		try { bqe = Integer.parseInt(codeEtab); } catch(NumberFormatException nfEx){}
		int gui = 0;
		try { gui = Integer.parseInt(codeGuich); } catch(NumberFormatException nfEx){}
		long cp = 0; 
		// An empty account, or one longer than 18 digits, fails parseLong and counts as 0.
		try { cp = Long.parseLong(compte); } catch(NumberFormatException nfEx){}
		// Reducing modulo 97 at each step keeps a below 97, so the long never overflows. At most,
		// a*10^11 + cp is about 9.7*10^12.
		long a = (bqe % 97);
		a = a * 100000 + gui;
		a = a % 97; // (bqe * 100000 + gui) % 97;
		// Multiplying by 10^11 places the bank/branch remainder ahead of the 11-digit account
		// number. Math.pow is exact for these small values.
		a = (long)(a * Math.pow(10, 11));
		a += cp;
		a = a % 97; 
		// Multiplying by 100 appends two zero digits where the key would sit.
		a = a * 100; 
		a = a % 97; 
		// The key ranges from 1 to 97, and a remainder of 0 gives 97. Worked example: bank 0,
		// branch 0, account 1 gives 1, then 100 % 97 = 3, so the key is 94.
		a = 97 - a ;
		// une clef absente ou non numérique ne peut pas être valide
		double cr = -1;
		// cr stays -1 when the key cannot be parsed, so it can never equal a value in 1..97.
		try { cr = Integer.parseInt(cleRib); } catch(NumberFormatException nfEx){}
		
		// This compares a double with a long. Whole numbers compare exactly.
		return cr==a;
	}

	private static String escapeHtml(String s){
		StringBuilder sb = new StringBuilder();
		for(char c : String.valueOf(s).toCharArray()){
			switch(c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}

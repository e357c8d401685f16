/*
 * Checks each expense piece against the natures of its lines (LigneDePiece Nature), raising MDEP03
 * to MDEP07. startElement records the Bordereau and piece fields and appends every line nature and
 * its node id. At each Piece end, endElement applies the rules to those collected values, keyed on
 * natures that match prefix patterns such as 64.* or 673.*. Anomalies accumulate per Bordereau in
 * one list, cleared at Bordereau start and returned at Bordereau end.
 */
package fr.quanenix.finances.cp.obmevo.controls.pesv2.dep;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Type et nature de pièce cohérents avec les natures des lignes de pièce
 * 
 */
public class DEP02 extends ControlUtilsPes {
	public static final String CTRL_ID = DEP02.class.getSimpleName();
	private static final Logger logger = Logger.getLogger(DEP02.class);

	/**
	 * The same list object is returned at every Bordereau end and cleared at the next Bordereau
	 * start.
	 */
	private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();

	private MessagesProvider messageAnomalie;
	private int compteurAnos = 0;

	private String typeBordereauNodeId;
    private String typPceNodeId;
    private String natPceNodeId = "";
    
    private String exercice;
    private String idBordereau;
    private String typeBordereau;
    private String typPce;
    private String natPce 		= null;

    /**
     * Natures and node ids of the current piece's lines, kept in step at the same index. MDEP04
     * uses the second list to point at every line.
     */
    private final ArrayList<String> lignePiece_nature = new ArrayList<String>();
    private final ArrayList<String> lignePiece_natureNodeId = new ArrayList<String>();

	private static final String ON_RETURN_ANOMALIE = "/PES_DepenseAller/Bordereau/";

	private static final String CHEMIN_LIGNEPIECE_NATURE = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/Nature/";
	
	public void startDocument() throws SAXException {
		logger.info(CTRL_ID + " : " + "Début du controle.");
		this.messageAnomalie = getMessagesProvider();
		// Status 2 until the first Bordereau end; unlike DEP01 no reference table is loaded.
		setStatusControle(2);
	}

	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException {

		if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
			anos.clear();
		}
		
        if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/TypPce/")) {
        	typPce = atts.getValue("V");
        	typPceNodeId = atts.getValue("ano:node-id");
        	// The line lists are reset when TypPce is read, not at the Piece start, so they hold
        	// only the lines read after this piece's TypPce.
        	lignePiece_nature.clear();
        	lignePiece_natureNodeId.clear();
        }
        
        if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/NatPce/")) {
        	natPce   = atts.getValue("V");
        	natPceNodeId = atts.getValue("ano:node-id");
        }
        if (xpath.endsWith("/Bordereau/BlocBordereau/Exer/")) {
        	exercice = atts.getValue("V");
        }
        if (xpath.endsWith("/Bordereau/BlocBordereau/IdBord/")) {
        	idBordereau   = atts.getValue("V");
        }
        if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
        	typeBordereau   = atts.getValue("V");
        	typeBordereauNodeId = atts.getValue("ano:node-id");
        }
        
		if (xpath.endsWith(CHEMIN_LIGNEPIECE_NATURE)) {
			// One entry is added per line even when V or ano:node-id is missing (getValue then
			// gives null), so both lists keep the same length.
			lignePiece_nature.add(atts.getValue("V"));
			lignePiece_natureNodeId.add(atts.getValue("ano:node-id"));
		} 
        
	}

	/**
	 * Piece-end rules read the fields and lists as last set. A Piece lacking TypPce still carries
	 * the previous piece's lines, and one lacking NatPce carries the previous NatPce.
	 */
	public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
			throws SAXException {

		/*
		 *  Fin de la Pièce
		 *  MDEP03
		 *  Nature de pièce incohérente avec les lignes de pièces de dépenses
		 *  TypBord = 01 && piece.NatPce != '11' && présence naturesnomen commençant par 64,
		 *  621, 631 ou 633
		 */
		if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/")) {
			// Example: TypBord 01, line natures 6411 and 6061, NatPce 01. 6411 matches 64.* and
			// NatPce is not 11, so MDEP03 points at NatPce.
			if(typeBordereau.equals("01") && (
					containsRegex(lignePiece_nature,"64.*")
	            ||  containsRegex(lignePiece_nature,"621.*")
	            ||  containsRegex(lignePiece_nature,"631.*")
	            ||  containsRegex(lignePiece_nature,"633.*")) 
					&& !natPce.equals("11")) {
    			anos.add(
        			addPesAnomalie(this, getDocumentModel() , messageAnomalie, true,
        					exercice, typeBordereau, idBordereau, "MDEP03", natPceNodeId, "Bordereau", null));
			}

			/*
			 *  Fin de la Pièce
			 *  MDEP04
			 *  Nature de pièce incohérente avec les lignes de pièces de dépenses
			 *  piece.NatPce = '11' && (absence naturesnomen commençant par
			 *  64, 621, 631 ou 633 || TypBord != 01)
			 */
			if(natPce.equals("11") && (!(
							containsRegex(lignePiece_nature,"64.*")
			            ||  containsRegex(lignePiece_nature,"621.*")
			            ||  containsRegex(lignePiece_nature,"631.*")
			            ||  containsRegex(lignePiece_nature,"633.*")) 
							|| !typeBordereau.equals("01"))) {
				// This is the converse of MDEP03. Example: TypBord 02 with NatPce 11 raises it
				// even when a 64 nature is present, and only the TypBord node is attached.
				Anomalie ano =	addPesAnomalie(this, getDocumentModel() , messageAnomalie, true,
		    			exercice, typeBordereau, idBordereau, "MDEP04", null, "Bordereau", null);
				if(!(	containsRegex(lignePiece_nature,"64.*")||
						containsRegex(lignePiece_nature,"621.*")||
						containsRegex(lignePiece_nature,"631.*")||
						containsRegex(lignePiece_nature,"633.*"))
						) {
					// When no line nature matches a listed prefix, every line nature node is
					// attached, since none of them justifies NatPce 11.
					for(int i= 0; i<lignePiece_natureNodeId.size(); i++) {
						ano.addNode(lignePiece_natureNodeId.get(i));	
					}	
				}
				if(!typeBordereau.equals("01")) {
					ano.addNode(typeBordereauNodeId);	
				}
				anos.add(ano);
			}

			/*
			 *  Fin de la Pièce
			 *  MDEP05
			 *  Nature de pièce incohérente avec les lignes de pièces de dépenses
			 *  Présence d'un compte 654 mais TypPce != 07 ou NatPce != 01
			 */
			if(typeBordereau.equals("01") &&	
					containsRegex(lignePiece_nature,"654.*")
					&& (!typPce.equals("07") || !natPce.equals("01"))) {
				// A 654 nature requires TypPce 07 and NatPce 01. Example: TypPce 07 and NatPce 05
				// attaches only the NatPce node.
				Anomalie ano =	addPesAnomalie(this, getDocumentModel() , messageAnomalie, true,
		    			exercice, typeBordereau, idBordereau, "MDEP05", null, "Bordereau", null);
				if(!typPce.equals("07")) {
					ano.addNode(typPceNodeId);	
				}
				if(!natPce.equals("01")) {
					ano.addNode(natPceNodeId);
				}
				anos.add(ano);
			}

			/*
			 *  Fin de la Pièce
			 *  MDEP06
			 *  Nature de pièce incohérente avec les lignes de pièces de dépenses
			 *  	Présence d'un compte 673 mais TypPce != 02 ou NatPce != 09
			 */
			if(typeBordereau.equals("01") &&	
					containsRegex(lignePiece_nature,"673.*")
					&& (!typPce.equals("02") || !natPce.equals("09"))) {
				// A 673 nature requires TypPce 02 and NatPce 09, and each mismatching field adds
				// its node.
				Anomalie ano =	addPesAnomalie(this, getDocumentModel() , messageAnomalie, true,
		    			exercice, typeBordereau, idBordereau, "MDEP06", null, "Bordereau", null);
				if(!typPce.equals("02")) {
					ano.addNode(typPceNodeId);	
				}
				if(!natPce.equals("09")) {
					ano.addNode(natPceNodeId);	
				}
				anos.add(ano);
			}
			
			/*
			 *  Fin de la Pièce
			 *  MDEP07
			 *  Nature de pièce incohérente avec les lignes de pièces de dépenses
			 *  Présence d'un compte 675, 676 ou 192 mais TypPce != 03 ou NatPce != 18
			 */
			if(typeBordereau.equals("01") &&	
					(containsRegex(lignePiece_nature,"675.*")
					|| containsRegex(lignePiece_nature,"676.*")
					|| containsRegex(lignePiece_nature,"192.*"))
					&& (!typPce.equals("03") || !natPce.equals("18"))) {
				// Any 675, 676 or 192 nature requires TypPce 03 and NatPce 18. Example: a 192 line
				// with TypPce 03 and NatPce 01 attaches only the NatPce node.
				Anomalie ano =	addPesAnomalie(this, getDocumentModel() , messageAnomalie, true,
		    			exercice, typeBordereau, idBordereau, "MDEP07", null, "Bordereau", null);
				if(!typPce.equals("03")) {
					ano.addNode(typPceNodeId);	
				}
				if(!natPce.equals("18")) {
					ano.addNode(natPceNodeId);	
				}
				anos.add(ano);
			}
			
			
			
		}
			
		
		/*
		 *  Fin du Bordereau
		 */
		if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
			// Status 2 moves to 0 at the first Bordereau end; any other value stays.
			if (getStatusControle() == 2) {
				setStatusControle(0);
			}
			// Running total, reported by endDocument.
			compteurAnos += anos.size();
			return anos;
		}
		// Piece ends also return null here: their anomalies are handed over with the Bordereau.
		return null;
	}

	public void setDocumentLocator(Locator locator) {
	}

	public void endDocument() throws SAXException {
		// The status value is used as the index into ControlUtilsPes.vStatuts.
		logger.info(new StringBuilder(CTRL_ID).append(" : " + "Fin du controle. ").append(compteurAnos)
				.append(" anomalie(s). Statut : ").append(ControlUtilsPes.vStatuts[getStatusControle()]));
	}

	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {
	}

	public void endPrefixMapping(String prefix, String xpath) throws SAXException {
	}

	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
	}

	public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException {
	}

	public void processingInstruction(String target, String data, String xpath) throws SAXException {
	}

	public void skippedEntity(String name, String xpath) throws SAXException {
	}

	/**
	 * No parameters are read.
	 */
	public void setParameters(Hashtable<String, Object> params) {
	}

	@Override
	public String getControlId() {
		// Identifier of this control, taken from the class's simple name.
		return CTRL_ID;
	}
}

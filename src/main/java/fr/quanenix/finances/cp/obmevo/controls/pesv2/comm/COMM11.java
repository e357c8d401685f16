/*
 * Checks each Piece's service code against two configured lists, one of services subject to TVA
 * and one of administrative services. setParameters must supply the parameter table before
 * startDocument, which copies the servTVA and servADM arrays into sorted lists. During the parse,
 * startElement stores the Piece's CodServ and, for each LigneDePiece, whether an MtTVA is present.
 * endElement raises MCOM36 or MCOM35 at the end of each line and MCOM34 at the end of the piece.
 * All anomalies of a piece, line-level ones first, are returned together when the Piece closes.
 */
package fr.quanenix.finances.cp.obmevo.controls.pesv2.comm;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class COMM11 extends ControlUtilsPes {

  private static final Logger logger = Logger.getLogger(COMM11.class);
  public static final transient String CTRL_ID  = COMM11.class.getSimpleName();
  /**
   * Anomalies of the current Piece, cleared at each Piece start; the same instance is returned at
   * each Piece end.
   */
  private final ArrayList<ControlReturn> anos_piece = new ArrayList<ControlReturn>();

  /**
   * startDocument reads the service lists from this table, so setParameters must run before it.
   */
  private Hashtable<String, Object> hParams;
  private MessagesProvider messageAnomalie;
  private int compteurAnos                  = 0;
  private String codServNodeId;
  private String ligneNodeId;
  private String mtTVANodeId = null;

  // variables globales
  private String exercice;
  private String idBordereau;
  private String typeBordereau;
  private String idPce;
  
  // variables du contrôle
  private String codServ = null;
  /**
   * Built by startDocument; an absent parameter leaves the list empty rather than null.
   */
  private ArrayList<String> servTVA = null;
  private ArrayList<String> servADM = null;

  // contexte
  private boolean isDepense;

  // variables utilisées dans le contrôle
  private boolean indCodServPresent;
  /**
   * Per-line flag, reset at each LigneDePiece start.
   */
  private boolean indMtTVAPresent;
  
  // chemins utilisés pour le contrôle
  private static final String CHEMIN_LIGNEPIECE_DEPENSE_MTTVA           = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/MtTVA/";
  private static final String CHEMIN_LIGNEPIECE_RECETTE_MTTVA           = "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePiece/MtTVA/";
 
  /**
   * The depense CodServ sits under InfoPce; the recette CodServ sits directly under BlocPiece.
   */
  private static final String CHEMIN_PIECE_DEPENSE_CODSERV              = "/PES_DepenseAller/Bordereau/Piece/BlocPiece/InfoPce/CodServ/";
  private static final String CHEMIN_PIECE_RECETTE_CODSERV              = "/PES_RecetteAller/Bordereau/Piece/BlocPiece/CodServ/";

  
  // Constructeur
  public COMM11() {
    
  }

  // Evénements SAX
  @Override
  public void startDocument() throws SAXException {
    logger.info(CTRL_ID + " : Début du controle.");
    messageAnomalie = getMessagesProvider();
    // Status stays 2 until a Bordereau closes.
    setStatusControle(2);
    
    servADM = new ArrayList<String>();
    servTVA = new ArrayList<String>();

    // récupération des paramètres liste de services TVA et ADM
    if (hParams.get("servTVA") != null) {
      String[] sTVA = (String[]) hParams.get("servTVA"); 
      // Arrays.sort reorders the array held in the parameter table itself before it is copied.
      Arrays.sort(sTVA);
      for (String code:sTVA) {
        servTVA.add(code);
      }
      logger.debug("liste des services soumis à la TVA = " + servTVA);
    }

    if (hParams.get("servADM") != null) {
      String[] sADM = (String[]) hParams.get("servADM"); 
      Arrays.sort(sADM);
      for (String code:sADM) {
        servADM.add(code);
      }
      logger.debug("liste des services administratifs = " + servADM);
    }
    
    // vérification préalable
    if ( servTVA == null || servADM == null) {
      logger.info("Le contrôle " + CTRL_ID + " ne peut pas s'exécuter car les paramètres listes de service ne sont pas valorisées");
    }
    
  }

  public void setDocumentLocator(Locator locator) {
  }

  public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException {
    // listes de services absentes : contrôle inactif
    if (servTVA == null || servADM == null) {
      return;
    }
        
    if (xpath.endsWith("/PES_DepenseAller/")) {
      isDepense = true;
    }    
    if (xpath.endsWith("/PES_RecetteAller/")) {
      isDepense = false;
    }
    
    // A Piece start resets the per-piece state, so a piece without CodServ raises nothing even
    // when the previous piece had one.
    if (xpath.endsWith("/Bordereau/Piece/")) {
      anos_piece.clear();
      // initialisation des variables locales à la pièce
      indCodServPresent = false;
      codServ = "";
      codServNodeId="";
    }

    // A line start resets only the TVA state, so every line check sees the codServ of the
    // enclosing piece.
    if (xpath.endsWith("/Bordereau/Piece/LigneDePiece/")) {
      // initialisation des variables locales à la ligne de pièce
      indMtTVAPresent = false;
      mtTVANodeId = "";
    }
    

    // variables globales
    if (xpath.endsWith("/Bordereau/BlocBordereau/Exer/")) {
      exercice=atts.getValue("V");
    }
    
    if (xpath.endsWith("/Bordereau/BlocBordereau/IdBord/")) {
      idBordereau=atts.getValue("V");
    }
    
    if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
      typeBordereau=atts.getValue("V");
    }

    // Depense and recette place IdPce differently; the value labels each anomaly of the piece.
    if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/IdPce/") || xpath.endsWith("/Bordereau/Piece/BlocPiece/IdPce/")) {
      idPce=atts.getValue("V");
    }

    // récupération des infos pour le contrôle
    
    // Ligne node-id
    if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/")
        || xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/LigneDePiece/")) {
        // Anchors MCOM35, which is raised when the line has no MtTVA node to point to.
        ligneNodeId = atts.getValue("ano:node-id");
    }
    
    // MtTVA
    if (xpath.endsWith(CHEMIN_LIGNEPIECE_DEPENSE_MTTVA) || xpath.endsWith(CHEMIN_LIGNEPIECE_RECETTE_MTTVA)) {
      indMtTVAPresent = true;
      mtTVANodeId = atts.getValue("ano:node-id");
    }
    
    // CodServ
    if ((xpath.endsWith(CHEMIN_PIECE_DEPENSE_CODSERV) || xpath.endsWith(CHEMIN_PIECE_RECETTE_CODSERV))) {
      // Line checks run at each line end, so a line that closes before CodServ is read sees
      // indCodServPresent as false.
      codServ = atts.getValue("V");
      codServNodeId = atts.getValue("ano:node-id");
      indCodServPresent = true;
    }
  }
  

  public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
    // listes de services absentes : contrôle inactif
    if (servTVA == null || servADM == null) {
      return null;
    }    
    
    // anomalie au niveau de la pièce
    if (xpath.endsWith("/Bordereau/Piece/")) {      
      // ServCod non présent dans une liste (TVA ou ADM)
      if (indCodServPresent && (! containsRegex(servTVA,codServ)) && (! containsRegex(servADM,codServ))) {
        anos_piece.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie,
        		isDepense, exercice,typeBordereau,idBordereau,"MCOM34", codServNodeId,"Piece",idPce));
      }
    }
    
    // anomalie au niveau de la ligne
    if (xpath.endsWith("/Bordereau/Piece/LigneDePiece/")) {      
      // ServCod en ADM et ligne de pièce avec TVA
      if (indCodServPresent && containsRegex(servADM,codServ) && indMtTVAPresent) {
        // A code in both lists is treated as ADM here and as TVA below, so each of its lines
        // raises MCOM36 if it has TVA or MCOM35 if it has none.
        anos_piece.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie,
        		isDepense, exercice,typeBordereau,idBordereau,"MCOM36", mtTVANodeId,"Piece",idPce));
      }
      
      // ServCod en TVA et ligne de pièce sans TVA
      if (indCodServPresent && containsRegex(servTVA,codServ) && ! indMtTVAPresent) {
        // The tag variant names the absent MtTVA element and anchors it on the line node.
        anos_piece.add(addPesAnomalieWithTag(this, getDocumentModel(), messageAnomalie,
        		isDepense, exercice,typeBordereau,idBordereau,"MCOM35", ligneNodeId,"MtTVA","Piece",idPce));
      }
    }

    // on laisse a "OK" à la fin du Bordereau
    if (xpath.endsWith("/Bordereau/")) {
      if (getStatusControle() == 2) {
        setStatusControle(0);
      }
      return null;
    } else if (xpath.endsWith("/Bordereau/Piece/")) {
      // fin de pièce on stocke les anomalies de la pièce
      compteurAnos += anos_piece.size();
      return anos_piece;
    } else {
      return null;
    }
  }

  public void endDocument() throws SAXException {
    // vStatuts is indexed by the status value, so it must hold entries for 0 and 2.
    logger.info(new StringBuilder(CTRL_ID).append(" : Fin du controle. ").append(compteurAnos).append(" anomalie(s). Statut : ").append(vStatuts[getStatusControle()]));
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

  public void setParameters(Hashtable<String, Object> params) {
    // Keeps the caller's table by reference; startDocument later reads servTVA and servADM from
    // it.
    hParams = params;
  }
  
  @Override
  public String getControlId() {
    return CTRL_ID;
  }

}

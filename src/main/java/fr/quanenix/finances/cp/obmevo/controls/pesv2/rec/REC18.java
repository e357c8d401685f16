package fr.quanenix.finances.cp.obmevo.controls.pesv2.rec;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;

import java.util.ArrayList;
import java.util.Hashtable;

import nu.xom.Document;
import nu.xom.Nodes;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * 
 * Contrôle REC18.
 * 
 * Ce contrôle consiste à vérifier si la présence de ou des informations liées
 * à la pièce d'origine permettant de retrouver (certains groupes d'information
 * sont nécessaires pour le rattachement) la pièce d'origine est obligatoire
 * suivant le code indiqué dans la table de référence
 *
 */
public class REC18 extends ControlUtilsPes {
  /**
   * Also used as the key passed to getTableReference, so the reference table must be registered
   * under the simple class name "REC18".
   */
  public static final String CTRL_ID = REC18.class.getSimpleName();
  private static final Logger logger = Logger.getLogger(REC18.class);

  /**
   * Holds the anomalies of the current Piece only. The same list instance is returned at the Piece
   * end and cleared when the next Piece starts, so the caller must consume it before then.
   */
  private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();
  private MessagesProvider messageAnomalie;
  
  private int compteurAnos = 0;
  
  // Pour gérer les cas : année ratt < N; année ratt = N-1; année ratt = N
  private static String exerRatInfExer = "infN";
  private static String exerRatEgalExer = "N";
  private static String exerRatEgalExerMoins1 = "N-1";
 
  // Les NodeId des éléments de la ligne
  private String natPceOrigNodeId;
  private String exerRatNodeId;
  private String idPceOrigNodeId;
  private String idLigneOrigNodeId;
  private String ligneNodeId = "";
  
  private String exercice; // Exercice de la pièce
  private String idBordereau; // Identifiant du bordereau de la pièce
  private String typeBordereau; // Type de bordereau de la pièce
  private String typPce; // Type de pièce de la pièce
  private String natPce; // Nature de la pièce

  private String natPceOrig;
  private String idPce;
  private String exerciceRat; // Année de la pièce ratattachée
  private String idPceOrig;
  private String idLigneOrig = "";
  private boolean isRattachPcePresent = false;

  private Document tableRef;
  private Nodes ref_rattachPce; // Type de rattachement de la pièce
  private Nodes ref_natPceOrig; // Indique si la nature de la pièce d'origine est contrôlée
  private Nodes ref_exerRat; // Indique si l'année de la pièce ratattachée est contrôlée
  private Nodes ref_idLigneOrig; // Indique si l'id de la ligne d'origine est contrôlé
  
  private Integer exer; // Année d'exercice : N
  private Integer exerMoins1; // Année d'exercice : N - 1
  private Integer exerRat; // Année d'exercice de la pièce rattachée
  
  private static final String ON_RETURN_ANOMALIE = "/PES_RecetteAller/Bordereau/Piece/";
  private static final String CHEMIN_LIGNEPIECE_RATTACHPCE_NATPCEORIG = "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/RattachPiece/NatPceOrig/";
  private static final String CHEMIN_LIGNEPIECE_RATTACHPCE_EXERRAT = "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/RattachPiece/ExerRat/";
  private static final String CHEMIN_LIGNEPIECE_RATTACHPCE_IDPCEORIG = "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/RattachPiece/IdPceOrig/";
  private static final String CHEMIN_LIGNEPIECE_RATTACHPCE_IDLIGNEORIG = "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/RattachPiece/IdLigneOrig/";
  
  
  @Override
  public void startDocument() throws SAXException {
    logger.info(CTRL_ID + " : Début du controle.");
    messageAnomalie = getMessagesProvider();
    // Status 2 lasts until the first Piece ends, when it becomes 0. endDocument uses the status as
    // an index into vStatuts.
    setStatusControle(2);
    
    tableRef = getTableReference(CTRL_ID);
    
    // Without a reference table no rule can be evaluated, so parsing is stopped.
    if (tableRef == null) {
      logger.error(new StringBuffer("La/Les table(s) de référence du controle").append(CTRL_ID).append("n'est pas définie").toString());
      throw new SAXException();
    }
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException {
    if(xpath.endsWith(ON_RETURN_ANOMALIE)){
      anos.clear();
      typPce = null;
      natPce = null;
    }
    if(xpath.endsWith("/Bordereau/Piece/BlocPiece/IdPce/")){
      idPce = atts.getValue("V");
    }
    if(xpath.endsWith("/Bordereau/Piece/BlocPiece/NatPce/")){
      natPce = atts.getValue("V");
    }
    if(xpath.endsWith("/Bordereau/Piece/BlocPiece/TypPce/")){
      typPce = atts.getValue("V");
    }
    // Resets the attachment state for each line so a line without RattachPiece is not judged on
    // the previous line's values.
    if(xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/LigneDePiece/")){
      this.isRattachPcePresent = false;
      idPceOrig = "";
      exerciceRat = "";
      exerRat = null;
      natPceOrig = "";
      idLigneOrig = "";
      idPceOrigNodeId = "";
      exerRatNodeId = "";
      natPceOrigNodeId = "";
      idLigneOrigNodeId = "";
    }
    if(xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/LigneDePiece/")){
      // Anchor for anomalies about children that are absent and so have no node id of their own.
      this.ligneNodeId = atts.getValue("ano:node-id");
    }
    if(xpath.endsWith(CHEMIN_LIGNEPIECE_RATTACHPCE_NATPCEORIG)){
      // Presence of the attachment is decided by NatPceOrig alone. A RattachPiece without
      // NatPceOrig counts as absent.
      this.isRattachPcePresent = true;
      natPceOrig = atts.getValue("V");
      natPceOrigNodeId = atts.getValue("ano:node-id");
    }
    if(xpath.endsWith(CHEMIN_LIGNEPIECE_RATTACHPCE_EXERRAT)){
      exerciceRat = atts.getValue("V");
      exerRatNodeId = atts.getValue("ano:node-id");
      // A non-numeric value makes the Integer constructor throw NumberFormatException. Not read
      // without a valid Exer.
      exerRat = exer == null ? null : new Integer(exerciceRat);
    }
    if(xpath.endsWith(CHEMIN_LIGNEPIECE_RATTACHPCE_IDPCEORIG)){
      idPceOrig = atts.getValue("V");
      idPceOrigNodeId = atts.getValue("ano:node-id");
    }
    if(xpath.endsWith(CHEMIN_LIGNEPIECE_RATTACHPCE_IDLIGNEORIG)){
      idLigneOrig = atts.getValue("V");
      idLigneOrigNodeId = atts.getValue("ano:node-id");
    }
    if (xpath.endsWith("/Bordereau/BlocBordereau/Exer/")) {
      exercice = atts.getValue("V");
      // Example: Exer 2024 gives exer 2024 and exerMoins1 2023, used by the ExerRat checks of
      // every line.
      // Exer absent ou non numérique (relevé par COMM05) : pas de contrôle de ExerRat
      try {
        exer = new Integer(exercice);
      } catch (NumberFormatException e) {
        exer = null;
      }
      exerMoins1 = exer == null ? null : exer - 1;
    }
    if (xpath.endsWith("/Bordereau/BlocBordereau/IdBord/")) {
      idBordereau = atts.getValue("V");
    }
    if(xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")){
      typeBordereau = atts.getValue("V");
    }
  }
  
  @Override
  public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
    if(xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/LigneDePiece/")){
      // The rule is keyed on the triple TypBord / TypPce / NatPce, with the values inserted as
      // they were read. Only the first text node of each query is used. An empty result disables
      // the matching check.
      ref_rattachPce = tableRef.query("/triplets/recette/triplet[@typbord = '" + typeBordereau + "' and @typpce = '" + typPce + "' and @natpce = '" + natPce +"']/rattachpce/text()");
      ref_natPceOrig = tableRef.query("/triplets/recette/triplet[@typbord = '" + typeBordereau + "' and @typpce = '" + typPce + "' and @natpce = '" + natPce +"']/natpceorig/text()");
      ref_exerRat = tableRef.query("/triplets/recette/triplet[@typbord = '" + typeBordereau + "' and @typpce = '" + typPce + "' and @natpce = '" + natPce +"']/exerrat/text()");
      ref_idLigneOrig = tableRef.query("/triplets/recette/triplet[@typbord = '" + typeBordereau + "' and @typpce = '" + typPce + "' and @natpce = '" + natPce +"']/idligneorig/text()");
      
      // Cas : rattachement obligatoire
      if (ref_rattachPce.size() > 0 && ref_rattachPce.get(0).getValue().equals("1")) {
        // Si le rattachement n'est pas présent alors on émet une anomalie
        if (!isRattachPcePresent) {
          // No attachment element exists, so the four expected child names are highlighted under
          // the line node.
          Anomalie ano = addPesAnomalie(this, getDocumentModel(), messageAnomalie, false, exercice, typeBordereau, idBordereau, "MREC39", null, "Piece", idPce);
          ano.addNode(ligneNodeId, "NatPceOrig");
          ano.addNode(ligneNodeId, "ExerRat");
          ano.addNode(ligneNodeId, "IdPceOrig");
          ano.addNode(ligneNodeId, "IdLigneOrig");
          this.anos.add(ano);
        } else { // Rattachement présent (On va vérifier les sous-éléments du rattachement
          boolean erreurNatPce = false;
          boolean erreurExerRat = false;
          boolean erreurIdPceOrig = false;
          boolean erreurIdLigneOrig = false;
          
          // On vérifie si la nature de la pièce d’origine est contrôlée
          if (ref_natPceOrig.size() > 0 && (!natPceOrig.equals(ref_natPceOrig.get(0).getValue()))) {
            erreurNatPce = true;
          }
          // On vérifie si l'année de la pièce ratattachée est contrôlée
          if (ref_exerRat.size() > 0 && exerRat != null && ref_exerRat.get(0).getValue().equals(exerRatEgalExer) && exerRat.intValue() != exer.intValue()) {
            erreurExerRat = true;
          } else if (ref_exerRat.size() > 0 && exerRat != null && ref_exerRat.get(0).getValue().equals(exerRatEgalExerMoins1) && exerRat.intValue() != exerMoins1.intValue()) {
            erreurExerRat = true;
          } else if (ref_exerRat.size() > 0 && exerRat != null && ref_exerRat.get(0).getValue().equals(exerRatInfExer) && exerRat >= exer) {
            erreurExerRat = true;
          }
          // On vérifie si l'identifiant de la pièce d’origine = 0 ou '00'
          if (idPceOrig.equals("0") || idPceOrig.equals("00")) {
            erreurIdPceOrig = true;
          }
          // On vérifie si l'identifiant de la ligne d'origine est contrôlé
          if (ref_idLigneOrig.size() > 0 && ref_idLigneOrig.get(0).getValue().equals("true") && (idLigneOrig.equals("") || idLigneOrig.equals("0") || idLigneOrig.equals("00"))) {
            erreurIdLigneOrig = true;
          } else if (ref_idLigneOrig.size() > 0 && ref_idLigneOrig.get(0).getValue().equals("false") && !idLigneOrig.equals("") && !idLigneOrig.equals("0")) {
            erreurIdLigneOrig = true;
          }
          
          // Si une erreur sur un des champs du rattachement : on créé une anomalie
          if (erreurNatPce || erreurExerRat || erreurIdPceOrig || erreurIdLigneOrig) {
            Anomalie ano = addPesAnomalie(this, getDocumentModel(), messageAnomalie, false, exercice, typeBordereau, idBordereau, "MREC39", null, "Piece", idPce);
            if (erreurNatPce) {
              ano.addNode(natPceOrigNodeId);
            }
            if (erreurExerRat) {
              ano.addNode(exerRatNodeId);
            }
            if (erreurIdPceOrig) {
              ano.addNode(idPceOrigNodeId);
            }
            if (erreurIdLigneOrig) {
              // When IdLigneOrig is empty, the anomaly is attached to the line under the name
              // IdLigneOrig rather than to an element node.
              if (!idLigneOrig.equals("")) {
                ano.addNode(idLigneOrigNodeId);
              } else { 
                ano.addNode(ligneNodeId, "IdLigneOrig");
              }
            }
            this.anos.add(ano);
          }
        }
      }
      
      // Cas : rattachement facultatif et rattachement présent (On va vérifier les sous-éléments du rattachement
      if (ref_rattachPce.size() > 0 && ref_rattachPce.get(0).getValue().equals("2") && isRattachPcePresent) {
        boolean erreurNatPce = false;
        boolean erreurExerRat = false;
        boolean erreurIdPceOrig = false;
        boolean erreurIdLigneOrig = false;
        
        // On vérifie si la nature de la pièce d’origine est contrôlée
        if (ref_natPceOrig.size() > 0 && (!natPceOrig.equals(ref_natPceOrig.get(0).getValue()))) {
          erreurNatPce = true;
        }
        // On vérifie si l'année de la pièce ratattachée est contrôlée
        if (ref_exerRat.size() > 0 && exerRat != null && ref_exerRat.get(0).getValue().equals(exerRatEgalExer) && exerRat.intValue() != exer.intValue()) {
          erreurExerRat = true;
        } else if (ref_exerRat.size() > 0 && exerRat != null && ref_exerRat.get(0).getValue().equals(exerRatEgalExerMoins1) && exerRat.intValue() != exerMoins1.intValue()) {
          erreurExerRat = true;
        } else if (ref_exerRat.size() > 0 && exerRat != null && ref_exerRat.get(0).getValue().equals(exerRatInfExer) && exerRat >= exer) {
          erreurExerRat = true;
        }
        // On vérifie si l'identifiant de la pièce d’origine = 0 ou '00'
        if (idPceOrig.equals("0") || idPceOrig.equals("00")) {
          erreurIdPceOrig = true;
        }
        // On vérifie si l'identifiant de la ligne d'origine est à contrôler
        if (ref_idLigneOrig.size() > 0 && ref_idLigneOrig.get(0).getValue().equals("true") && (idLigneOrig.equals("") || idLigneOrig.equals("0") || idLigneOrig.equals("00"))) {
          erreurIdLigneOrig = true;
        } else if (ref_idLigneOrig.size() > 0 && ref_idLigneOrig.get(0).getValue().equals("false") && !idLigneOrig.equals("") && !idLigneOrig.equals("0")) {
          erreurIdLigneOrig = true;
        }
        
        // Si une erreur sur un des champs du rattachement : on créé une anomalie
        if (erreurNatPce || erreurExerRat || erreurIdPceOrig || erreurIdLigneOrig) {
          Anomalie ano = addPesAnomalie(this, getDocumentModel(), messageAnomalie, false, exercice, typeBordereau, idBordereau, "MREC40", null, "Piece", idPce);
          if (erreurNatPce) {
            ano.addNode(natPceOrigNodeId);
          }
          if (erreurExerRat) {
            ano.addNode(exerRatNodeId);
          }
          if (erreurIdPceOrig) {
            ano.addNode(idPceOrigNodeId);
          }
          if (erreurIdLigneOrig) {
            if (!idLigneOrig.equals("")) {
              ano.addNode(idLigneOrigNodeId);
            } else { 
              ano.addNode(ligneNodeId, "IdLigneOrig");
            }
          }
          this.anos.add(ano);
        }
      }
    }
    if(xpath.endsWith(ON_RETURN_ANOMALIE)){
      // Only the initial status 2 is changed. Any other status set elsewhere is kept.
      if(getStatusControle() == 2){
        setStatusControle(0);
      }
      compteurAnos += anos.size();
      return anos;
    }
    // Null for every other element, meaning nothing to report at this point.
    return null;
  }
  
  public void setDocumentLocator(Locator locator) {
    
  }
  
  @Override
  public void endDocument() throws SAXException {
    logger.info(new StringBuilder(CTRL_ID).append(" : Fin du controle. ").append(compteurAnos).append(" anomalie(s). Statut : ")
        .append(vStatuts[getStatusControle()]));
  }
  
  @Override
  public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {
    
  }
  
  @Override
  public void endPrefixMapping(String prefix, String xpath) throws SAXException {
    
  }
  
  @Override
  public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
    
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

  }
  
  @Override
  public String getControlId() {
    return CTRL_ID;
  }
}

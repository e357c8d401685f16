/*
 * Checks each revenue piece against a reference table and reports pieces whose combination of
 * bordereau type, piece type and piece nature is not listed. The header values of the Bordereau
 * and the TypPce and NatPce of each Piece are stored as start tags arrive. When a Piece ends, its
 * triplet is looked up in the table. When a Bordereau ends, all anomalies collected for that
 * bordereau are returned.
 */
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
 * Contrôle REC19.
 * 
 * Ce contrôle consiste à vérifier la présence des codes Nat pièce (NatPce) dans
 * la table de référence.
 */
public class REC19 extends ControlUtilsPes {
  public static final String CTRL_ID = REC19.class.getSimpleName();

  private static final Logger logger = Logger.getLogger(REC19.class);

  private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();

  private MessagesProvider messageAnomalie;
  private int compteurAnos = 0;

  // Le NodeId à surligner
  private String typeBordereauNodeId;
  /**
   * These node ids come from each element's ano:node-id attribute and mark the nodes highlighted
   * in an MREC41 anomaly.
   */
  private String typPceNodeId;
  private String natPceNodeId = "";

  private String exercice;
  private String idBordereau;
  private String typeBordereau;
  private String typPce;
  private String natPce = null;

  private Document tableRef;
  private Nodes nodesListe;

  /**
   * The anomaly list is cleared when this element starts and returned when it ends, so each
   * Bordereau yields only its own anomalies.
   */
  private static final String ON_RETURN_ANOMALIE = "/PES_RecetteAller/Bordereau/";

  @Override
  public void startDocument() throws SAXException {
    logger.info(CTRL_ID + " : Début du controle.");
    messageAnomalie = getMessagesProvider();
    // Status 2 holds until the first Bordereau ends, when it becomes 0; endDocument uses the
    // status as an index into vStatuts.
    setStatusControle(2);

    tableRef = getTableReference(CTRL_ID);

    // Without the table no triplet can be looked up, so the whole parse is stopped.
    if (tableRef == null) {
      logger.error(new StringBuffer("La/Les table(s) de référence du controle").append(CTRL_ID).append("n'est pas définie").toString());
      throw new SAXException();
    }
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException {
    if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
      // endElement returns this same list instance, so clearing it here also empties the list
      // handed back at the previous Bordereau end.
      this.anos.clear();
    }
    // Piece values are reset so that a Piece lacking TypPce or NatPce does not reuse the previous
    // Piece's codes; a null code becomes the text null in the query string.
    if (xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/")) {
      typPce = null;
      typPceNodeId = null;
      natPce = null;
      natPceNodeId = "";
    }
    if(xpath.endsWith("/Bordereau/Piece/BlocPiece/TypPce/")){
      typPce = atts.getValue("V");
      typPceNodeId = atts.getValue("ano:node-id");
    }
    if(xpath.endsWith("/Bordereau/Piece/BlocPiece/NatPce/")){
      natPce = atts.getValue("V");
      natPceNodeId = atts.getValue("ano:node-id");
    }
    if (xpath.endsWith("/Bordereau/BlocBordereau/Exer/")) {
      exercice = atts.getValue("V");
    }
    if (xpath.endsWith("/Bordereau/BlocBordereau/IdBord/")) {
      idBordereau = atts.getValue("V");
    }
    if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
      typeBordereau = atts.getValue("V");
      typeBordereauNodeId = atts.getValue("ano:node-id");
    }
  }

  @Override
  public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
    if (xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/")) {
      // The bordereau fields are read as they stand when the Piece closes, so BlocBordereau must
      // come before the pieces. For example, TypBord 01, TypPce 02 and NatPce 03 select
      // triplet[@typbord = '01' and @typpce = '02' and @natpce = '03'].
      nodesListe = tableRef.query("/triplets/recette/triplet[@typbord = '" + typeBordereau + "' and @typpce = '" + typPce + "' and @natpce = '" + natPce +"']");
      
      // An empty result means the triplet is not listed in the table; one anomaly is raised per
      // such Piece.
      if (nodesListe.size() == 0) {
        Anomalie ano = addPesAnomalie(this, getDocumentModel(), messageAnomalie, false, exercice, typeBordereau, idBordereau, "MREC41", null, "Bordereau", null);
        ano.addNode(natPceNodeId);
        ano.addNode(typPceNodeId);
        ano.addNode(typeBordereauNodeId);
        this.anos.add(ano);
      }
    }
    if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
      if (getStatusControle() == 2) {
        setStatusControle(0);
      }
      this.compteurAnos += this.anos.size();
      return this.anos;
    }
    // Only a Bordereau end returns a list; every other element returns null.
    return null;
  }

  public void setDocumentLocator(Locator locator) {

  }

  @Override
  public void endDocument() throws SAXException {
    logger.info(new StringBuilder(CTRL_ID).append(" : Fin du controle. ").append(this.compteurAnos).append(" anomalie(s). Statut : ")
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

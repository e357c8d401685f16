/*
 * Checks, for each Bordereau of a PES depense or recette stream, that the header amounts match the
 * totals of its piece lines. startElement records the flow type, the Bordereau identifiers and
 * node ids, and adds every line MtHT and MtTVA to running totals. endElement, when the Bordereau
 * closes, compares those totals with MtBordHT and MtBordTVA and raises MCOM32, MCOM31 or MCOM33.
 * Totals and presence flags are reset at that same close, so each Bordereau is checked against its
 * own lines only, and amounts are compared as strings rounded to two decimals.
 */
package fr.quanenix.finances.cp.obmevo.controls.pesv2.comm;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class COMM10 extends ControlUtilsPes {

  private static final Logger logger = Logger.getLogger(COMM10.class);
  public static final transient String CTRL_ID = COMM10.class.getSimpleName();
  /**
   * Anomalies of the current Bordereau; the same instance is returned by endElement and cleared at
   * the next Bordereau start, so its content is valid only until then.
   */
  private final ArrayList<ControlReturn> anos   = new ArrayList<ControlReturn>();
  private MessagesProvider messageAnomalie;
  /**
   * Running total of anomalies over all Bordereaux, reported by endDocument.
   */
  private int compteurAnos                 = 0;
  /**
   * Suffix of the Bordereau element: its start resets the node ids and anomalies, and its end runs
   * the checks.
   */
  private static String onReturnAnomalie   = "/Bordereau/";

  private String mtBordHTNodeId  = "";
  private String mtBordTVANodeId = "";
  private String bordNodeId      = "";
 
  // variables locales globales
  private String exercice;
  private String idBordereau;
  private String typeBordereau = null;

  // contexte
  private boolean isDepense;

  
  // variables utilisées dans le contrôle
  private boolean indMtBordTVAPresent;
  /**
   * Set by any line MtTVA; together with indMtBordTVAPresent it decides which TVA check applies.
   */
  private boolean indMtTVAPresent = false;
  
  private double mtBordHT;
  private double mtBordTVA;
  private double mtHTCumul;
  private double mtTVACumul = 0.00d;
  
  /**
   * Two decimals with an explicit minus subpattern and DecimalFormat's default HALF_EVEN rounding,
   * e.g. 12.5 gives 12.50 and -3.456 gives -3.46; both sides of a comparison use this instance, so
   * the locale's decimal separator does not matter.
   */
  DecimalFormat df = new DecimalFormat("#0.00;-#0.00");
  
  // chemins utilisés pour le contrôle
  private static final String CHEMIN_BLOCBORDEREAU_MTBORDHT_RECETTE     = "/Bordereau/BlocBordereau/MtBordHt/";
  /**
   * The recette header is spelled MtBordHt and the depense header MtBordHT, so both spellings are
   * matched.
   */
  private static final String CHEMIN_BLOCBORDEREAU_MTBORDHT_DEPENSE     = "/Bordereau/BlocBordereau/MtBordHT/";
  private static final String CHEMIN_BLOCBORDEREAU_MTBORDTVA            = "/Bordereau/BlocBordereau/MtBordTVA/";
  /**
   * Depense lines sit under InfoLignePce, recette lines under InfoLignePiece.
   */
  private static final String CHEMIN_LIGNEPIECE_DEPENSE_MTHT            = "/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/MtHT/";
  private static final String CHEMIN_LIGNEPIECE_RECETTE_MTHT            = "/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePiece/MtHT/";
  private static final String CHEMIN_LIGNEPIECE_DEPENSE_MTTVA           = "/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/MtTVA/";
  private static final String CHEMIN_LIGNEPIECE_RECETTE_MTTVA           = "/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePiece/MtTVA/";
 
  
  // Constructeur
  public COMM10() {
    
  }
  
  // Evénements SAX
  @Override
  public void startDocument() throws SAXException {
    logger.info(CTRL_ID + " : Début du controle.");
    messageAnomalie = getMessagesProvider();
    // Status stays 2 until a Bordereau closes, so a document with no Bordereau ends with status 2
    // in the endDocument log.
    setStatusControle(2);
  }

  public void setDocumentLocator(Locator locator) {
  }

  public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException {
        
    // The flow type comes from the root element and is passed to every anomaly raised afterwards.
    if (xpath.endsWith("/PES_DepenseAller/")) {
      isDepense = true;
    }    
    if (xpath.endsWith("/PES_RecetteAller/")) {
      isDepense = false;
    }
    
    if (xpath.endsWith(onReturnAnomalie)) {
      // The Bordereau node id anchors MCOM31, which has no MtBordTVA node to point to; clearing
      // the amount node ids keeps an absent header amount from pointing into the previous
      // Bordereau.
      bordNodeId = atts.getValue("ano:node-id");
      anos.clear();
      mtBordTVANodeId = "";
      mtBordHTNodeId = "";
    }

    // Exer, IdBord and TypBord are kept until overwritten and label every anomaly of the
    // Bordereau.
    if (xpath.endsWith("/Bordereau/BlocBordereau/Exer/")) {
      exercice=atts.getValue("V");
    }
    
    if (xpath.endsWith("/Bordereau/BlocBordereau/IdBord/")) {
      idBordereau=atts.getValue("V");
    }
    
    if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
      typeBordereau=atts.getValue("V");
    }

    // récupération des infos pour le contrôle
    if (xpath.endsWith(CHEMIN_BLOCBORDEREAU_MTBORDHT_DEPENSE) || xpath.endsWith(CHEMIN_BLOCBORDEREAU_MTBORDHT_RECETTE)) {
      // A missing or non-numeric V makes parseDouble throw and stops the SAX pass; if MtBordHT is
      // absent, mtBordHT keeps the 0 set by the last reset.
      mtBordHT = Double.parseDouble(atts.getValue("V"));
      mtBordHTNodeId = atts.getValue("ano:node-id");
    }
    
    if (xpath.endsWith(CHEMIN_BLOCBORDEREAU_MTBORDTVA)) {
      mtBordTVA = Double.parseDouble(atts.getValue("V"));
      mtBordTVANodeId = atts.getValue("ano:node-id");
      indMtBordTVAPresent = true;
    }

    if (xpath.endsWith(CHEMIN_LIGNEPIECE_DEPENSE_MTHT) || xpath.endsWith(CHEMIN_LIGNEPIECE_RECETTE_MTHT)) {
      mtHTCumul = mtHTCumul + Double.parseDouble(atts.getValue("V"));
    }

    if (xpath.endsWith(CHEMIN_LIGNEPIECE_DEPENSE_MTTVA) || xpath.endsWith(CHEMIN_LIGNEPIECE_RECETTE_MTTVA)) {
      mtTVACumul = mtTVACumul + Double.parseDouble(atts.getValue("V"));
      indMtTVAPresent = true;
    }
        
  }

  public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
    if (xpath.endsWith(onReturnAnomalie)) {
      // on laisse a "OK" après le début du Bordereau
      if (getStatusControle() == 2) {
        setStatusControle(0);
      }
    	
      // tests pour compléter les 3 anomalies potentielles

      // test MtBordHT dans Bordereau par rapport à somme des lignes MtHt du Bordereau
      if (!montantsEgaux(mtBordHT, mtHTCumul)) {
        // This check runs every time: a Bordereau with neither header nor lines compares 0.00 with
        // 0.00 and passes, while a missing header with lines totalling 5.00 raises MCOM32 on an
        // empty node id.
        anos.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie,
        		isDepense, exercice,typeBordereau,idBordereau,"MCOM32", mtBordHTNodeId,"Bordereau",null));
      }
    
      // test contrôle MtBordTva non renseigné alors que les lignes ont un montant Tva
      if (! indMtBordTVAPresent && indMtTVAPresent) {
        // The tag variant names the absent MtBordTVA element and anchors it on the Bordereau node.
        anos.add(addPesAnomalieWithTag(this, getDocumentModel(), messageAnomalie,
	        		isDepense, exercice,typeBordereau,idBordereau,"MCOM31", bordNodeId,"MtBordTVA","Bordereau",null));
     }
    
      // test contrôle MtBordTva par rapport à la somme des lignes MtTva du Bordereau
      if (indMtBordTVAPresent && indMtTVAPresent) {
        if (!montantsEgaux(mtBordTVA, mtTVACumul)) {
        anos.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie,
        		isDepense, exercice,typeBordereau,idBordereau,"MCOM33", mtBordTVANodeId,"Bordereau",null));
        }
      }

      // on initialise
      indMtTVAPresent = false;
      indMtBordTVAPresent = false;
      
      mtHTCumul = 0.00d;
      mtTVACumul = 0.00d;
      mtBordTVA = 0.00d;
      mtBordHT = 0.00d;
      
      compteurAnos += anos.size();
      return anos;
    }
    // Any other element closes without anomalies.
    return null;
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
  }
  
  // comparaison des montants arrondis à deux décimales
  private boolean montantsEgaux (double mt1, double mt2) {
    // Rounded strings are compared: 100.004 and 100.0 both give 100.00 and are equal, while
    // 100.006 gives 100.01 and differs.
    if (formatMontant(mt1).equals (formatMontant(mt2))) {
      return true;
    }
    return false;
  }

  // un montant qui s'arrondit à zéro se formate sans signe
  private String formatMontant (double mt) {
    String s = df.format(mt);
    // The minus subpattern prints a value such as -0.001 the same way as -0.0, which would not
    // equal the 0.0 text; this substitution makes -0.001 and 0.0 compare equal.
    return s.equals(df.format(-0.0d)) ? df.format(0.0d) : s;
  }

  @Override
  public String getControlId() {
    return CTRL_ID;
  }

}

package fr.quanenix.finances.dgfip.obmevo.controls.etatFrais.chorus;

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

/**
 * CTL-M047
 * AdditionalItemProperty/Name CH_LOCALISATION_MINISTERIELLE doit etre unique
 */
public class M047 extends AbstractUnitControl {

  private static final Logger logger = Logger.getLogger(M047.class);

  public static final String CTRL_ID = "CTL-M047"; // Will be used to check DocumentModel meta data
  private Hashtable<String, Object> hParams;
  
  // Vecteur de contenant les anomalies de type "CTL-M047"
  Vector<Anomalie> anomalies = null;

  /**
   * Pile qui contient les chaines de caracteres
   */
  private Stack<StringBuffer> chars = new Stack<StringBuffer>();
  /**
   * Id du noeud qui contient Item 
   */
  private String Item_NodeId = "";
  /**
   * Variable qui contient le estimation du nombre de comptage 
   */
  private int compteur_Name =0;
  /**
   * La chaine a compater
   */
  private String STRING_TO_COMPARE="CH_LOCALISATION_MINISTERIELLE";
  /**
   * ID=Invoice/ID et ID=InvoiceLine/ID
   */
  private String ID_Invoice = "";
  private String ID_InvoiceLine = "";
  /**
   * Id unique de Invoice
   */
  private String ID_Invoice_Unique = "";

  /**
   * Chaine a remplacer par le N° de ligne (msg).
   */
  private static final String MSG_IDLINE = "#IDLINE#";
  /**
   * Chaine a remplacer par ID (msg)
   */
  private static final String MSG_IDInvoice = "#ID_Invoice#";
  /**
   * Chaine a remplacer par le text d'erreur (msg)
   */
  private static final String MSG_ERREUR = "#ERREUR#";
  /**
   * Niveau de recherche des anomalies dans arborescence XML
   */
  public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
  /**
   * Chemin minimal que doit respecter la balise prise en compte pour le controle.
   */
  public static final transient String REQUIRED_PATH = "EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/Name/";
  /**
   * Chemin vers le InvoiceLine.
   */
  public static final transient String InvoiceLine_PATH= "EtatsFrais/Invoice/InvoiceLine/";
  /**
   * Chemin vers le ID pour IDLINE.
   */
  public static final transient String  InvoiceLine_ID= "EtatsFrais/Invoice/InvoiceLine/ID/";
  /**
   * Chemin vers le Item
   */
  public static final transient String  InvoiceLine_Item= "EtatsFrais/Invoice/InvoiceLine/Item/";

  /**
   * Chemin pour les balises a retourner en anomalie.
  */
  public static final transient String RETURN_ANOMALIES_PATH ="EtatsFrais/Invoice/";
  /**
   * Chemin vers le ID de Invoice.
   */
  public static final transient String ID_Invoice_PATH = "EtatsFrais/Invoice/ID/";

  @Override
  public void endDocument() throws SAXException {
  
  }

  /**
   * Sauve l'id du noeud Item et reinitialise l'etat a chaque InvoiceLine
   * et a chaque Invoice.
   */
  @Override
  public void startElement(
  		String uri,
  		String localName,
  		String qName,
  		Attributes atts,
  		String xpath) throws SAXException {
    if(xpath.equals(InvoiceLine_Item))
    {
    	// Keeps the id of the Item being opened. When a line has several Items, only the last one
    	// started is kept and reported.
    	Item_NodeId=atts.getValue("ano:node-id");
    }
    if(xpath.equals(InvoiceLine_PATH))
    {
    	// Counter, node id and line ID restart at each InvoiceLine, so occurrences are counted per
    	// line across all its Items and properties.
    	compteur_Name=0;
    	Item_NodeId="";
    	ID_InvoiceLine="";
    }
   if (xpath.equals(RETURN_ANOMALIES_PATH)) {
    	anomalies = new Vector<Anomalie>();
    	ID_Invoice="";
    	// Anomalies are gathered per Invoice. This vector is returned when the same Invoice
    	// closes.
    	ID_Invoice_Unique =atts.getValue("ano:unique-id");
    }
    // One buffer per open element, popped in every branch of endElement. Characters therefore
    // always go to the innermost element only.
    chars.push(new StringBuffer());
  }

  /**
   * Collecte le contenu des noeuds fermes et cree une anomalie a la fin d'une
   * InvoiceLine ou le Name apparait plus d'une fois.
   * @return Retourne notre vecteur qui contient les Anomalies de type M047 a la fin de Invoice, null sinon
   */
  @Override
  public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
  	String erreur ="";//message d'erreur final
    if (xpath.equals(REQUIRED_PATH))
    {
    	// Exact, case-sensitive comparison on untrimmed text. A Name with extra whitespace is not
    	// counted.
    	if(chars.peek().toString().equals(STRING_TO_COMPARE))//egal STRING_TO_COMPARE="CH_LOCALISATION_MINISTERIELLE"
  		{
    		compteur_Name++;
    	}
    }
    
    if (xpath.equals(InvoiceLine_ID)) {
    	// Because the line ID is reset at line start and read when the line closes, an ID found
    	// anywhere inside the line is the one reported.
    	ID_InvoiceLine=chars.peek().toString();
    }
    
  	if (xpath.equals(ID_Invoice_PATH)) {
    	// Reset at each Invoice start, so Invoice/ID must close before a faulty line does, or the
    	// anomaly carries an empty ID.
    	ID_Invoice=chars.peek().toString();
    }
    
    if (xpath.equals(InvoiceLine_PATH)) {
    	// Zero or one occurrence is valid. Two or more give one anomaly for the line, so three
    	// occurrences still yield a single anomaly.
    	if(compteur_Name>1)
    	{	
    		erreur="AdditionalItemProperty/Name CH_LOCALISATION_MINISTERIELLE doit etre unique pour chaque ligne d EF";//message d'erreur final
			String msg =getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();		
			// On remplace dans l'anomalie la chaine MSG_IDLINE par l'ID
			msg=msg.replace(MSG_IDLINE, String.valueOf(ID_InvoiceLine));
			// On remplace dans l'anomalie la chaine MSG_IDInvoice par l'ID de Invoice
			msg=msg.replace(MSG_IDInvoice, ID_Invoice);
			// On remplace dans l'anomalie la chaine MSG_ERREUR parl a source de l'erreur
			msg=msg.replaceAll(MSG_ERREUR, erreur);
			// On definit le chemin de la balise en erreur
			String path = "@ano:unique-id='"+ID_Invoice_Unique+"'";
			// On definit l'identifiant de l`anomalie
			String anoId = IdGenerator.nextId();
			//On definit le lien vers la balise en erreur
			String libelleLien="Invoice "+ID_Invoice;
			//USe for lien source XSLT
			Hashtable<String, Object> xslParams = new Hashtable<String, Object>();    
			xslParams.put("anoId", anoId);
			xslParams.put("presentation", "src");
			Anomalie ano = new Anomalie(															
					anoId,
					getDocumentModel().getControlById(CTRL_ID),
					getDocumentModel().getDocumentId(),
					"EtatFrais",
					"invoice",
					ID_Invoice,
					localName,
					libelleLien,
					msg,
					getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
					getDocumentModel().getControlById(CTRL_ID).getSeverity(),
					path,
					xslParams);
			// Highlights the Item node saved in startElement, the last Item opened in this line.
			ano.addNode(new Node(Item_NodeId));
			anomalies.add(ano);
    		
    	}

      // Exactly one pop per branch keeps the stack aligned with the open elements.
      chars.pop();
      return null;
    } 
    
    if (xpath.equals(RETURN_ANOMALIES_PATH)) {
      // On retourne les anomalies 
      chars.pop();
      // Only the close of an Invoice returns the vector; all other closes return null.
      return anomalies;
    }
    chars.pop();
    return null;
  }
  
  private void Println(String partyIdentification) {

	}

//on implemente la méthode abstraite characters
  @Override
  public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
    // Text may arrive in several chunks for one element, hence the append.
    chars.peek().append(ch, start, length);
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
    hParams = params;
  }

  @Override
  public void setDocumentLocator(Locator locator) {

  }

  @Override
  public void startDocument() throws SAXException {
    logger.info("In CTL-M047");
  }

  @Override
  public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {

  }

@Override
public void endPrefixMapping(String prefix, String xpath) throws SAXException {
	
}

}

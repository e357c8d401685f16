package fr.quanenix.finances.dgfip.obmevo.controls.etatFrais.chorus;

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
 * CTL-M048
 * Longueur de AdditionalItemProperty/Value associee a CH_LOCALISATION_MINISTERIELLE incorrecte
 */
public class M048 extends AbstractUnitControl {

  private static final Logger logger = Logger.getLogger(M048.class);

  public static final String CTRL_ID = "CTL-M048"; // Will be used to check DocumentModel meta data
  private Hashtable<String, Object> hParams;
  
  // Vecteur de contenant les anomalies de type "CTL-M048"
  Vector<Anomalie> anomalies = null;

  /**
   * Pile qui contient les chaines de caracteres
   */
  private Stack<StringBuffer> chars = new Stack<StringBuffer>();
  /**
   * Id du noeud qui contient la Value 
   */
  private String value_NodeId = "";
  /**
   * Variable qui contient le compteur d'erreur
   */
  private int compteur_erreur=0;
  /**
   * La chaine a compater
   */
  private String STRING_TO_COMPARE = "CH_LOCALISATION_MINISTERIELLE";
  /**
   * ID=Invoice/ID et ID=InvoiceLine/ID
   */
  private String ID_Invoice = "";
  private String ID_InvoiceLine = "";
  /**
   * Pour choisir le noeud a contralber 
   */
  private boolean is_contralable = false;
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
   * Chemin minimal que doit respecter la balise value prise en compte pour le controle.
   */
  public static final transient String VALUE_PATH = "EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/Value/";
  /**
   * Chemin minimal que doit respecter la balise ID prise en compte pour le controle.
   */
  public static final transient String  InvoiceLine_ID= "EtatsFrais/Invoice/InvoiceLine/ID/";
  /**
   * Chemin pour les balises a retourner en anomalie.
  */
  public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";
  /**
   * Chemin vers le ID de Invoice.
   */
  public static final transient String ID_Invoice_PATH = "EtatsFrais/Invoice/ID/";
  /**
   * Chemin AdditionalItemProperty
   */
  public static final transient String AdditionalItemProperty_PATH = "EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/";


  @Override
  public void endDocument() throws SAXException {
  
  }

  /**
   * Sauve l'id du noeud Value et reinitialise l'etat a chaque AdditionalItemProperty
   * et a chaque Invoice.
   */
  @Override
  public void startElement(
  		String uri,
  		String localName,
  		String qName,
  		Attributes atts,
  		String xpath) throws SAXException {
  	if(xpath.equals(VALUE_PATH))
  	{
  		// getValue returns null when ano:node-id is missing, and that null ends up in the
  		// anomaly's Node.
  		value_NodeId=atts.getValue("ano:node-id");
  	}
  	if(xpath.equals(AdditionalItemProperty_PATH))
  	{
  		// Cleared at each AdditionalItemProperty start, so the flag set by a Name never carries
  		// over to another property. Only a Value closing after its Name is checked.
  		is_contralable=false;
  		value_NodeId="";
  		compteur_erreur=0;
  	}
  	if (xpath.equals(RETURN_ANOMALIES_PATH)) {
  		// A new vector is created per Invoice and handed back when that Invoice closes.
  		anomalies = new Vector<Anomalie>();
  		ID_Invoice="";
  		ID_Invoice_Unique =atts.getValue("ano:unique-id");
  	}
    // Pushed for every element and popped in every branch of endElement. The top buffer therefore
    // only gathers the innermost element's text.
    chars.push(new StringBuffer());
  }

  /**
   * Collecte le contenu des noeuds fermes et cree une anomalie a la fin d'un
   * AdditionalItemProperty en erreur.
   * @return Retourne notre vecteur qui contient les Anomalies de type M048 a la fin de Invoice, null sinon
   */
  @Override
  public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
  	String erreur ="";//message d'erreur final
    if (xpath.equals(REQUIRED_PATH))
    {
    	// Plain equals on the raw text: case and surrounding whitespace must match exactly.
    	if(chars.peek().toString().equals(STRING_TO_COMPARE))//egal STRING_TO_COMPARE="CH_LOCALISATION_MINISTERIELLE"
  		{
    		
    		is_contralable=true;
    	}

    }
    if (xpath.equals(VALUE_PATH))
    {
    	if(is_contralable==true)
    	{
    		// Length of the untrimmed text. For example, 22 characters pass and 23 are counted as
    		// an error.
    		if(chars.peek().toString().length()>22) // Nb de char de value >22
    		{
    			compteur_erreur++;
    		}
    	}
    }	
    
    if (xpath.equals(InvoiceLine_ID)) {
    	// Not reset per line, so it still holds the previous line's ID until this line's ID
    	// closes. It is correct only when ID precedes Item.
    	ID_InvoiceLine=chars.peek().toString();
    }
    
  	if (xpath.equals(ID_Invoice_PATH)) {
    	// Reset to empty at Invoice start. Anomalies get the real ID only if Invoice/ID closes
    	// before the faulty property.
    	ID_Invoice=chars.peek().toString();
    }
    if (xpath.equals(AdditionalItemProperty_PATH)) {
    	// Any non-zero count gives exactly one anomaly for this property.
    	if(compteur_erreur!=0)
    	{
    		erreur="Longueur de AdditionalItemProperty/Value associee a CH_LOCALISATION_MINISTERIELLE incorrecte";//message d'erreur final
			String msg =getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();		
			// On remplace dans l'anomalie la chaine MSG_IDLINE par l'ID
			msg=msg.replaceAll(MSG_IDLINE, Matcher.quoteReplacement(String.valueOf(ID_InvoiceLine)));
			// On remplace dans l'anomalie la chaine MSG_IDInvoice par l'ID de Invoice
			msg=msg.replaceAll(MSG_IDInvoice, Matcher.quoteReplacement(ID_Invoice));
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
			// Uses the Value node id saved when the Value element opened.
			ano.addNode(new Node(value_NodeId));
			anomalies.add(ano);
    		
    	}

      // A single pop per branch keeps each buffer paired with its element.
      chars.pop();
      return null;
    } 
    
    if (xpath.equals(RETURN_ANOMALIES_PATH)) {
      // On retourne les anomalies 
      chars.pop();
      // Anomalies leave the control only at the end of an Invoice; other closes return null.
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
    // A parser may deliver one text node in pieces, so the pieces are concatenated.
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
    logger.info("In CTL-M048");
  }

  @Override
  public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {

  }

@Override
public void endPrefixMapping(String prefix, String xpath) throws SAXException {
	
}

}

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
 * Flags each AdditionalItemProperty of an invoice line whose Name is exactly
 * CH_DOMAINE_FONCTIONNEL and whose Value text is longer than 16 characters. Anomalies are
 * collected per Invoice and returned when that Invoice closes.
 */
public class M042 extends AbstractUnitControl
{
	private final static Logger logger = Logger.getLogger(M042.class);
	
	// Identifiant unique du controle.
	public final static String CTRL_ID = "CTL-M042";

	private Hashtable<String, Object> hParams;	
	// Un Vector d'anomalies qui va gérer les anomalies d'une même facture
	Vector<Anomalie> anomalies = null;

	/**
	 * One buffer per open element. It is pushed in startElement and popped exactly once on every
	 * branch of endElement, so peek() reads only the direct text of the element being closed,
	 * never its children's text.
	 */
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	// On stocke le node_id de la <Value> pour pouvoir contextualiser la balise
	// fautive dans le XML.
	private String value_NodeId = "";
	/**
	 * Counts the over-long Values in the current AdditionalItemProperty. Any non-zero count gives
	 * a single anomaly, not one per Value.
	 */
	private int compteur_erreur = 0;
	// On compare le contenu de la balise <Name> avec "CH_DOMAINE_FONCTIONNEL" pour voir si l'on doit vérifier la valeur qui suit.
	private String STRING_TO_COMPARE="CH_DOMAINE_FONCTIONNEL";
	// On stocke l'id de la ligne d'EF et de la facture pour enrichir le message d'anomalie (XML Source).
	private String ID_Invoice = "";

	private String ID_InvoiceLine = "";
	/**
	 * Set only when a Name closes with exactly the compared text, with no trimming. A Value that
	 * closes before its Name is never checked.
	 */
	private boolean is_contralable = false;
	// On stocke le ID unique de la facture pour enrichir le lien de sorti
	private String ID_Invoice_Unique = "";

	// placeholder pour gérer le lien dynamique en cas d'anomalie.
	private static final String MSG_IDLINE = "#IDLINE#";
	private static final String MSG_IDInvoice = "#ID_Invoice#";
	private static final String MSG_ERREUR = "#ERREUR#";
		
	//Définition des chemins à capturer
	//Branche générique
	public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
	/**
	 * Every path ends with '/' and is compared with equals, so it must match the xpath argument
	 * character for character.
	 */
	public static final transient String REQUIRED_PATH = RESET_COUNTER_PATH + "InvoiceLine/Item/AdditionalItemProperty/Name/";
	public static final transient String VALUE_PATH = RESET_COUNTER_PATH +  "InvoiceLine/Item/AdditionalItemProperty/Value/";
	public static final transient String InvoiceLine_ID =   RESET_COUNTER_PATH +  "InvoiceLine/ID/";
	/**
	 * Same path as the invoice. The anomaly list is created when an Invoice opens and handed back
	 * when it closes.
	 */
	public static final transient String RETURN_ANOMALIES_PATH = RESET_COUNTER_PATH;
	public static final transient String ID_Invoice_PATH = RESET_COUNTER_PATH + "ID/";
	//Branche spécifique
	public static final transient String AdditionalItemProperty_PATH = RESET_COUNTER_PATH + "InvoiceLine/Item/AdditionalItemProperty/";



	public void endDocument () throws SAXException {}

	/**
	 * Callback appelé lorsqu'on rencontre l'ouverture d'un élément XML
	 * 
	 * @see org.xml.sax.ContentHandler#startElement(String, String, String,
	 *      Attributes)
	 */
	public void startElement (String uri, String localName,
							  String qName, Attributes atts, String xpath) throws SAXException 
	{
		
		if ( xpath.equals(VALUE_PATH))
		{
			// If one property has several Values, the anomaly points at the last one opened.
			// getValue returns null when the attribute is absent.
			value_NodeId = atts.getValue("ano:node-id");
		}

		if ( xpath.equals(AdditionalItemProperty_PATH)) 
		{
			// Reset for each property so that a flag or count never carries over from the previous
			// property.
			is_contralable = false;
			value_NodeId = "";
			compteur_erreur = 0;
		}
		
		if (xpath.equals(RETURN_ANOMALIES_PATH))
		{
				// on cree une nouvelle collection d'anomalies
				anomalies = new Vector<Anomalie>();
				// Stays empty until Invoice/ID closes. Anomalies raised before then carry an empty
				// invoice id.
				ID_Invoice = "";
				ID_Invoice_Unique = atts.getValue("ano:unique-id");
		}

																
		chars.push(new StringBuffer());
	}

	/**
	 * Callback appelé à la fermeture de chaque balise. On créé une nouvelle
	 * anomalie à la fermeture d'une balise
	 * /Invoice/InvoiceLine/Item/AdditionalItemProperty dont la Value est trop longue
	 * 
	 * @see org.xml.sax.ContentHandler#endElement(String, String, String)
	 */
	public Vector<Anomalie> endElement (String uri, String localName, String qName, String xpath) throws SAXException
	{

		String erreur ="";
		// Si le contenu de la balise est "CH_DOMAINE_FONCTIONNEL", alors on passe la variable is_contralable à True pour effectuer le contrôle. 
		if (xpath.equals(REQUIRED_PATH) && (chars.peek().toString().equals(STRING_TO_COMPARE)))
			{
				is_contralable = true;
			}
		// Lors de la fermeture de la balise /VALUE, si la variable is_contralable = True (vrai), ET que la longueur de la balise /VALUE est superieure à 16 : on incrémente le compteur d'erreurs.
		if ( (xpath.equals(VALUE_PATH) )&& (is_contralable == true) && (chars.peek().toString().length() > 16))
			{
				// The test is strictly greater than 16: a 16-character Value passes, and a
				// 17-character one such as ABCDEFGHIJKLMNOPQ is counted.
				compteur_erreur ++ ;
			}
		// A la fermeture de la balise /InvoiceLine/ID on met en cache l'id de l'EF pour enrichir le message d'anomalie
		if ( xpath.equals	(InvoiceLine_ID) )
			{
			// Not reset per line, so the message uses the most recently closed InvoiceLine/ID.
			// That belongs to an earlier line if the ID follows the Item.
			ID_InvoiceLine = chars.peek().toString();
			}
	
		// A la fermeture de la balise /ID?? on récupère l'ID de la facture pour enrichir le message d'anomalie
		if ( xpath.equals(ID_Invoice_PATH) )
			{
			ID_Invoice = chars.peek().toString();
			}
		
				
		// anomalies is non-null here because this path lies inside the Invoice whose start created
		// the list.
		if ( (xpath.equals(AdditionalItemProperty_PATH))&& (compteur_erreur != 0))
		{
			
			erreur = "Longueur de AdditionalItemProperty/Value associee a CH_DOMAINE_FONCTIONNEL incorrecte";
			// On récupère dans la description des contrôles celui qui nous intéresse
			String msg = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
			// On personnalise le message d'erreur, en fonction de l'erreur
			msg = msg.replace(MSG_IDLINE, String.valueOf(ID_InvoiceLine));
			msg = msg.replace(MSG_IDInvoice, ID_Invoice );	
			msg = msg.replaceAll(MSG_ERREUR, erreur );	
			
     	    // The display path selects the whole invoice by its unique id, not the line.
     	    String path = "@ano:unique-id='" + this.ID_Invoice_Unique +"'";

			// On cree une nouvelle Anomalie
			String anoId = IdGenerator.nextId();
			String libelleLien = "Invoice " + ID_Invoice ;
			
			Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
			xslParams.put("anoId", anoId);
			xslParams.put("presentation", "src" );	
			
			Anomalie ano = new Anomalie(anoId,
					// le controle
					getDocumentModel().getControlById(CTRL_ID),
					// l'id du document concerne
					getDocumentModel().getDocumentId(),
					// le type de systeme de debit
					"EtatFrais", "invoice", 
					// l'id du XML sur lequel on doit afficher l'anomalie dans IHMR
					ID_Invoice,
					// le nom de l'element sur lequel l'anomalie doit etre affichee
					localName,
					// le lien vers la sortie
					libelleLien,
					// le message (en html)
			  
					msg,
					// la regle (en html)
					getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
					// severite
					getDocumentModel().getControlById(CTRL_ID).getSeverity(),
					// Xpath Complet pour retour IHM
					path,
					// parametres pour la feuille de style de presentation...
					xslParams
			);
			
			//On précise l'endroit où afficher le lien de l'anomalie			
			
			ano.addNode(new Node(value_NodeId));
			// On ajoute l'anomalie à la collection de celles-ci
			anomalies.add(ano);       
			// Each return path pops once to keep the stack in step with startElement.
			chars.pop();
			return null;
		}
	
		if ( (xpath.equals(RETURN_ANOMALIES_PATH)))
		{
			chars.pop();
			// On retourne la collection d'anomalies
			return anomalies;
		}
		else
		{
			chars.pop();
			return null;
		}

	}

	
	private void Println (String partyIdentification){
	}
	

	/**
	 * Permet de récupérer les caractères du contenu de la balise courante
	 * 
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters (char[] ch, int start, int length, String xpath) throws SAXException
	{
		// The parser may deliver one text node over several calls, so text is appended rather than
		// replaced.
		chars.peek().append(ch, start, length);
	}

	/**
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
	 */
	public void ignorableWhitespace (char[] ch, int start, int length, String xpath) throws SAXException {}

	/**
	 * @see org.xml.sax.ContentHandler#processingInstruction(String, String)
	 */
	public void processingInstruction (String target, String data, String xpath) throws SAXException {}

	/**
	 * @see org.xml.sax.ContentHandler#skippedEntity(String)
	 */
	public void skippedEntity (String name, String xpath) throws SAXException {}

	public void setParameters (Hashtable<String, Object> params)
	{
		this.hParams=params;
	}

	/**
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(Locator)
	 */
	public void setDocumentLocator (Locator locator) {}

	/**
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public void startDocument () throws SAXException
	{
		logger.info("In "+CTRL_ID);
	}


	/**
	 * @see org.xml.sax.ContentHandler#startPrefixMapping(String, String)
	 */
	public void startPrefixMapping (String prefix, String uri, String xpath) throws SAXException {}

	/**
	 * @see org.xml.sax.ContentHandler#endPrefixMapping(String, String)
	 */
	public void endPrefixMapping (String prefix, String xpath) throws SAXException {}

}

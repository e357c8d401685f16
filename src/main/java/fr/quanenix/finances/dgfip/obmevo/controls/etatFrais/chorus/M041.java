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
 * Flags each invoice line that does not carry exactly one AdditionalItemProperty Name equal to
 * CH_DOMAINE_FONCTIONNEL. Zero, or two and more, give one anomaly for that line.
 */
public class M041 extends AbstractUnitControl
{
	private final static Logger logger = Logger.getLogger(M041.class);
	
	// Identifiant unique du controle.
	public final static String CTRL_ID = "CTL-M041";

	private Hashtable<String, Object> hParams;	
	// Un Vector d'anomalies qui va gérer les anomalies d'une même facture
	Vector<Anomalie> anomalies = null;

	/**
	 * One buffer per open element. It is pushed in startElement and popped exactly once on every
	 * branch of endElement, so peek() reads only the direct text of the closing element.
	 */
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	// On stocke le node_id de la <Item> pour pouvoir contextualiser la balise
	// fautive dans le XML.
	private String Item_NodeId = "";
	/**
	 * Number of matching Names in the current line. It is reset when each InvoiceLine opens.
	 */
	private int compteur_Name = 0;
	// On compare le contenu de la balise <Name> avec "CH_DOMAINE_FONCTIONNEL" pour obtenir le compte compteur_Name
	private String STRING_TO_COMPARE="CH_DOMAINE_FONCTIONNEL";
	// On stocke l'id de la ligne d'EF et de la facture pour enrichir le message d'anomalie (XML Source).
	private String ID_Invoice = "";
	private String ID_InvoiceLine = "";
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
	 * Only Names under Item/AdditionalItemProperty are counted. Names anywhere else in the line
	 * are ignored.
	 */
	public static final transient String REQUIRED_PATH = RESET_COUNTER_PATH + "InvoiceLine/Item/AdditionalItemProperty/Name/";
	public static final transient String InvoiceLine_PATH = RESET_COUNTER_PATH+ "InvoiceLine/";
	public static final transient String InvoiceLine_ID =   RESET_COUNTER_PATH + "InvoiceLine/ID/";
	public static final transient String InvoiceLine_Item = RESET_COUNTER_PATH + "InvoiceLine/Item/";
	
	/**
	 * Same path as the invoice. The list is created when an Invoice opens and returned when it
	 * closes.
	 */
	public static final transient String RETURN_ANOMALIES_PATH = RESET_COUNTER_PATH;
	public static final transient String ID_Invoice_PATH = RESET_COUNTER_PATH + "ID/";
	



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
		
		if ( xpath.equals(InvoiceLine_Item))
		{
			// With several Items in a line, the anomaly points at the last Item opened. getValue
			// returns null when the attribute is absent.
			Item_NodeId = atts.getValue("ano:node-id");
		}
		
		if ( xpath.equals(InvoiceLine_PATH)) 
		{
			compteur_Name = 0;
			Item_NodeId = "";
			// Reset for each line, so a line without an ID shows an empty line id rather than the
			// previous line's.
			ID_InvoiceLine = "";
			
		}
		
		if (xpath.equals(RETURN_ANOMALIES_PATH))
		{
				// on cree une nouvelle collection d'anomalies
				anomalies = new Vector<Anomalie>();
				// Stays empty until Invoice/ID closes. Lines checked before then carry an empty
				// invoice id.
				ID_Invoice = "";
				ID_Invoice_Unique = atts.getValue("ano:unique-id");
		}

		chars.push(new StringBuffer());
	}

	/**
	 * Callback appelé à la fermeture de chaque balise. On créé une nouvelle
	 * anomalie à la fermeture d'une balise /Invoice/InvoiceLine qui ne contient
	 * pas exactement un AdditionalItemProperty/Name CH_DOMAINE_FONCTIONNEL
	 * 
	 * @see org.xml.sax.ContentHandler#endElement(String, String, String)
	 */
	public Vector<Anomalie> endElement (String uri, String localName, String qName, String xpath) throws SAXException
	{

		String erreur ="";
		// Si le contenu de la balise est "CH_DOMAINE_FONCTIONNEL", alors on incrémente la variable compteur_Name pour effectuer le contrôle. 
		if (xpath.equals(REQUIRED_PATH) && (chars.peek().toString().equals(STRING_TO_COMPARE)))
			{
				// Exact, untrimmed match, so a Name with surrounding spaces is not counted.
				compteur_Name ++;
			}

		// A la fermeture de la balise /InvoiceLine/ID on met en cache l'id de l'EF pour enrichir le message d'anomalie
		if ( xpath.equals	(InvoiceLine_ID) )
			{
			ID_InvoiceLine = chars.peek().toString();
			}
	
		// A la fermeture de la balise /ID?? on récupère l'ID de la facture pour enrichir le message d'anomalie
		if ( xpath.equals(ID_Invoice_PATH) )
			{
			ID_Invoice = chars.peek().toString();
			}
		
				
		// Checked when the line closes, once all its Names have been seen. Example: counts of 0
		// and 2 raise an anomaly, and 1 does not.
		if ( (xpath.equals(InvoiceLine_PATH))&& (compteur_Name != 1))
		{
			erreur = "1 et 1 seul AdditionalItemProperty/Name CH_DOMAINE_FONCTIONNEL pour chaque ligne d EF";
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
			
			ano.addNode(new Node(Item_NodeId));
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

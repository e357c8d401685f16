package fr.quanenix.finances.dgfip.obmevo.controls.etatFrais.chorus;

import fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl;
import fr.quanenix.finances.cp.obmevo.controls.Anomalie;
import fr.quanenix.finances.cp.obmevo.controls.IdGenerator;
import fr.quanenix.finances.cp.obmevo.controls.Node;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * M094 <br>
 * Pour un code PaymentMeansCode de valeur ‘V’ et un IBAN comprend 34 caractères maximum<br>
 * Contrôle effectué sur toutes les factures
 *
 */
public class M094 extends AbstractUnitControl{
	
	/**
	 * Key used to fetch this control's message, rule and severity from the document model.
	 */
	public static final String CTRL_ID = "CTL-M094";
	
	/** Chemin d'acces à l'element racine servant de declencheur du reseet XPath.*/
	public static final transient String RESET_PATH = "EtatsFrais/Invoice/";

	/** Chemin d'acces à l'element servant d'element de reference pour l'anomalie.*/
	public static final transient String INVOICEID_PATH = RESET_PATH+"ID/";
	
	/** Chemin d'acces à l'element servant de moyen de paiement.*/
	public static final transient String PAYMENT_ID = RESET_PATH+"PaymentMeans/PayeeFinancialAccount/ID/";
	
	public static final transient String PAYMENT_CHANNELCODE = RESET_PATH+"PaymentMeans/PaymentChannelCode/";
	
	public static final transient String PAYMENT_MEANSCODE = RESET_PATH+"PaymentMeans/PaymentMeansCode/";
		
	/** Chemin d'acces à l'element contenant le RIB'.*/
	public static final transient String PAYMENT_PATH = RESET_PATH+"PaymentMeans/";

	/** Chemin d'acces à l'element dont la fin declenche le renvoi des anomalies.*/
	public static final transient String RETURN_ANOMALIES_PATH = RESET_PATH;

	private static final Logger logger = Logger.getLogger(M094.class);

	private Hashtable<String, Object> hParams;
	
	private String invoiceId = null;
	private String ID_Invoice_Unique = "";

	private String paymentChannelCode = "";
	private String paymentMeansCode = "";

	private String paymentId = "";
	private String payment_NodeId = "";

	// une pile qui servira a recuperer tous les caracteres de l'element indique par le controle
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	
	// les anomalies relevees sur la facture courante
	Vector<Anomalie> anomalies = null;

	public M094(){
		super();
	}
	
	@Override
	public void endDocument() throws SAXException {};

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException {
		// au début de la facture
		if( xpath.equals(RESET_PATH) ) {
			// Each invoice starts with its own anomaly list, returned when that invoice ends.
			anomalies = new Vector<Anomalie>();
			invoiceId = "";
			ID_Invoice_Unique = atts.getValue("ano:unique-id");
		}
		else if( xpath.equals(PAYMENT_PATH) ) {
			// Cleared per PaymentMeans. The node ID is emptied too, so a PaymentMeans without an
			// account ID reports node "".
			paymentId = "";
			paymentMeansCode = "";
			paymentChannelCode = "";
			payment_NodeId = "";
		}
		else if( xpath.equals(PAYMENT_ID) ) {
			// Unlike the BBAN controls, the anomaly points at the account ID element, not at
			// PaymentMeans.
			payment_NodeId = atts.getValue("ano:node-id");
		}
		
		// One buffer per open element, popped once per end, so nested text never mixes.
		chars.push(new StringBuffer());
	}
	
	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
		if( xpath.equals( INVOICEID_PATH ) ){
			// Read before pop. An ID closing after PaymentMeans leaves the anomaly with an empty
			// invoice ID.
			invoiceId = chars.peek().toString();
		}
		else if( xpath.equals( PAYMENT_ID ) )
		{
			paymentId = chars.peek().toString();
		}
		else if( xpath.equals( PAYMENT_CHANNELCODE ) )
		{
			paymentChannelCode = chars.peek().toString();
		}
		else if( xpath.equals( PAYMENT_MEANSCODE ) )
		{
			paymentMeansCode = chars.peek().toString();
		}
		// fin d'element payment
		else if( xpath.equals(PAYMENT_PATH)) {

			// Fires only above 34 characters: a 34-character ID passes, 35 raises. An absent ID
			// stays "" and passes. The length counts untrimmed text, so surrounding whitespace
			// adds to it. Codes match exactly and case-sensitively.
			if( paymentChannelCode.equals("IBAN") && paymentMeansCode.equals("V") && paymentId.length() > 34 ) {
				String anoId = IdGenerator.nextId();
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put( "anoId", anoId);
				xslParams.put( "presentation", "src");

				String libelleLien = "Invoice "+invoiceId;
				String path = "@ano:unique-id='"+ID_Invoice_Unique+"'";
				// #INVOICE_ID# in the configured message is replaced by the HTML-escaped invoice ID text.
				String message = getDocumentModel().getControlById( CTRL_ID).getMessage().getHtmlContent().replace( "#INVOICE_ID#", StringEscapeUtils.escapeHtml(invoiceId));


				Anomalie ano = new Anomalie(
						anoId,
						getDocumentModel().getControlById( CTRL_ID),
						getDocumentModel().getDocumentId(),
						"EtatFrais",
						"invoice",
						invoiceId,
						localName,
						libelleLien,
						message,
						getDocumentModel().getControlById( CTRL_ID).getRegle().getHtmlContent(),
						getDocumentModel().getControlById( CTRL_ID).getSeverity(),
						path,
						xslParams
				);
				ano.addNode(  new Node(payment_NodeId));
				anomalies.add(ano);
			}
			chars.pop();
			return null;
		}
		else if( xpath.equals(RETURN_ANOMALIES_PATH)) {
			chars.pop();
			// RETURN_ANOMALIES_PATH equals RESET_PATH: the invoice's list is handed back at its
			// end. All other ends return null.
			return anomalies;
		}
		chars.pop();
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
		// Appends because SAX may split one element's text across calls.
		chars.peek().append(ch, start, length);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data, String xpath) throws SAXException {};

	@Override
	public void skippedEntity(String name, String xpath) throws SAXException {};

	@Override
	public void setParameters(Hashtable<String, Object> params) {
		hParams = params;
	}
	
	public void setDocumentLocator(Locator locator) {}

	public void startDocument() throws SAXException {}

	// inutile
	@Override
	public void startPrefixMapping(String prefix, String uri, String xpath)
			throws SAXException {
		
	}

	// inutile
	@Override
	public void endPrefixMapping(String prefix, String xpath)
			throws SAXException {
		
	}
}

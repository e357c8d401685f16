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
 * M093 <br>
 * Pour un code PaymentMeansCode de valeur 'V' et un canal BBAN, le code pays du compte doit être renseigné<br>
 * Contrôle effectué sur toutes les factures
 *
 */
public class M093 extends AbstractUnitControl{

	/**
	 * Key used to look up this control's message, rule and severity in the document model.
	 */
	public static final String CTRL_ID = "CTL-M093";

	/** Chemin d'acces à l'element racine servant de declencheur du reseet XPath.*/
	public static final transient String RESET_PATH = "EtatsFrais/Invoice/";

	/** Chemin d'acces à l'element servant d'element de reference pour l'anomalie.*/
	public static final transient String INVOICEID_PATH = RESET_PATH+"ID/";

	/** Chemin d'acces à l'element servant de moyen de paiement.*/
	public static final transient String PAYMENT_COUNTRY_CODE = RESET_PATH+"PaymentMeans/PayeeFinancialAccount/Country/IdentificationCode/";

	public static final transient String PAYMENT_CHANNELCODE = RESET_PATH+"PaymentMeans/PaymentChannelCode/";

	public static final transient String PAYMENT_MEANSCODE = RESET_PATH+"PaymentMeans/PaymentMeansCode/";

	/** Chemin d'acces à l'element contenant le RIB'.*/
	public static final transient String PAYMENT_PATH = RESET_PATH+"PaymentMeans/";

	/** Chemin d'acces à l'element dont la fin declenche le renvoi des anomalies.*/
	public static final transient String RETURN_ANOMALIES_PATH = RESET_PATH;

	private static final Logger logger = Logger.getLogger(M093.class);

	private Hashtable<String, Object> hParams;

	private String invoiceId = null;
	private String ID_Invoice_Unique = "";

	private String paymentChannelCode = "";
	private String paymentMeansCode = "";

	private String paymentCountryCode = "";
	private boolean paymentCountryCode_present = false;
	private String payment_NodeId = "";

	// une pile qui servira a recuperer tous les caracteres de l'element indique par le controle
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();

	// les anomalies relevees sur la facture courante
	Vector<Anomalie> anomalies = null;

	public M093(){
		super();
	}

	@Override
	public void endDocument() throws SAXException {};

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException {
		// au début de la facture
		if( xpath.equals(RESET_PATH) ) {
			// A fresh list for each invoice, so an invoice's anomalies are returned only once, at
			// its own end.
			anomalies = new Vector<Anomalie>();
			invoiceId = "";
			ID_Invoice_Unique = atts.getValue("ano:unique-id");
		}
		else if( xpath.equals(PAYMENT_PATH) ) {
			// Reset at each PaymentMeans so a later PaymentMeans in the same invoice is judged
			// only on its own codes and country.
			paymentCountryCode = "";
			paymentMeansCode = "";
			paymentChannelCode = "";
			payment_NodeId = atts.getValue("ano:node-id");
			// Separates a missing IdentificationCode element from an empty one. The check treats
			// both as an anomaly.
			paymentCountryCode_present = false;
		}
		else if( xpath.equals(PAYMENT_COUNTRY_CODE) ) {
			paymentCountryCode_present = true;
		}

		// Every opened element gets its own buffer, and each branch of endElement pops it once. A
		// return path that skipped the pop would shift all later text.
		chars.push(new StringBuffer());
	}

	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
		if( xpath.equals( INVOICEID_PATH ) ){
			// Taken before the pop. If the invoice ID closes after PaymentMeans, the anomaly is
			// built with an empty ID.
			invoiceId = chars.peek().toString();
		}
		else if( xpath.equals( PAYMENT_COUNTRY_CODE ) )
		{
			paymentCountryCode = chars.peek().toString();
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

			// Exact, case-sensitive comparison of untrimmed text, so "bban" or "V " do not
			// trigger. A country code made only of spaces is not "" and passes.
			if( (paymentChannelCode.equals("BBAN") && paymentMeansCode.equals("V")) 
					&& ( !paymentCountryCode_present || paymentCountryCode.equals("") ) 
				) {
				String anoId = IdGenerator.nextId();
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put( "anoId", anoId);
				xslParams.put( "presentation", "src");

				String libelleLien = "Invoice "+invoiceId ;
				String path = "@ano:unique-id='"+ID_Invoice_Unique+"'";
				// The configured message's #INVOICE_ID# placeholder receives the HTML-escaped invoice ID text.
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
				// Node comes from the PaymentMeans element's ano:node-id, read when it opened.
				ano.addNode(  new Node(payment_NodeId));
				anomalies.add(ano);
			}
			chars.pop();
			return null;
		}
		else if( xpath.equals(RETURN_ANOMALIES_PATH)) {
			chars.pop();
			// Same path as RESET_PATH: the list built since the invoice opened is returned when it
			// closes.
			return anomalies;
		}
		chars.pop();
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
		// Text of one element may arrive in several chunks, so it is accumulated.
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

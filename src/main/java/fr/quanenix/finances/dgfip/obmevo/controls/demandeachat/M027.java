/*
 * Checks each PARTENAIRE block of a DA document, fed as SAX events with an element path, and flags
 * partners that lack the identifier the rule requires. startElement pushes one text buffer per
 * element and resets state when a DA or PARTENAIRE opens. characters fills the top buffer.
 * endElement stores leaf values, applies the rule when a PARTENAIRE closes, and pops the buffer.
 * Anomalies collect in a list created when DA opens and returned only when DA closes, so a DA
 * start must come before any partner end.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.demandeachat;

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

public class M027 extends AbstractUnitControl {
	 	
	public static final String CTRL_ID="CTL-M027";
	
	
	/**
	 * Paths end with a slash and are compared by exact equality, so each constant matches one
	 * element level; the DA path is used both to reset state and to return the list.
	 */
	public static final transient String RESET_COUNTER_PATH="FEN0067A/DA/";
	public static final transient String CHEMIN_ENTETE_IDAE="FEN0067A/DA/ENTETE/ID_AE/";
	public static final transient String CHEMIN_PARTNER_TYP="FEN0067A/DA/PARTENAIRE/PARTNER_TYP/";
	public static final transient String CHEMIN_ID_FONC_PARTNER="FEN0067A/DA/PARTENAIRE/ID_FONC_PARTNER/";
	public static final transient String CHEMIN_ID_CHORUS_PARTNER="FEN0067A/DA/PARTENAIRE/ID_CHORUS_PARTNER/";
	public static final transient String CHEMIN_PARTNER_FCT="FEN0067A/DA/PARTENAIRE/PARTNER_FCT/";
	public static final transient String CHEMIN_IDPARTENAIRE="FEN0067A/DA/PARTENAIRE/ID_AE/";
	public static final transient String CHEMIN_PARTENAIRE="FEN0067A/DA/PARTENAIRE/";
	public static final transient String CHEMIN_ID_LIG="FEN0067A/DA/PARTENAIRE/ID_LIG/";
	public static final transient String RETURN_ANOMALIES_PATH="FEN0067A/DA/";
	
	private static final Logger logger = Logger.getLogger(M027.class);
	private Hashtable<String, Object> hParams;
	
	private String ID_DA = null;
	private String ID_DA_Unique = "";
	private String id_fonc_partner="";
	private String partner_fonc="";
	private String idPARTENAIRE="";
	private String numLigneTexte ="";
	private String partner_Nod="";
	private String id_chourus_partner="";
	private String  patner_type="";
	private String  id_lig="";
	/**
	 * Decision for the current partner; cleared at each PARTENAIRE start so one partner's result
	 * never carries over to the next.
	 */
	private Boolean creer_ano=false;
	private Boolean patner_type_exist=false;

	private static final String MSG_IDPARTENAIRE = "#IDPARTENAIRE#";
	private static final String MSG_ID_LIG = "#ID_LIG#";

	
	/**
	 * One buffer per open element, pushed in startElement and popped on every return path of
	 * endElement, so peek gives the text of the element now closing, without its children's text.
	 */
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	
	/**
	 * Null until a DA start creates it; a partner end before that would fail on add.
	 */
	Vector<Anomalie> anomalies = null;
	
	public void endDocument() throws SAXException {
		// rien a faire ici
	}

	public void startElement(
			String uri, 
			String localName, 
			String qName,
			Attributes atts, 
			String xpath) 
	throws SAXException {
		
		// A new DA gets a fresh list, so a vector already returned for an earlier DA is not
		// modified.
		if (xpath.equals(RESET_COUNTER_PATH)) {		
			anomalies = new Vector<Anomalie>();
			id_lig="";
			this. ID_DA = "";
			this. ID_DA_Unique = atts.getValue("ano:unique-id");
		
		}else if (xpath.equals(CHEMIN_PARTENAIRE)) {
			// Clear every captured value so a field missing from this partner reads as empty
			// rather than the previous partner's value.
			patner_type="";
			id_chourus_partner = "";
			partner_fonc="";
			id_fonc_partner="";
			idPARTENAIRE="";
			id_lig="";
			this.partner_Nod = atts.getValue("ano:node-id");
			creer_ano=false;
			patner_type_exist=false;
		}
	
	
		// nouveau buffer en pile pour les caracteres secondaires
		chars.push(new StringBuffer());
	}

	public Vector<Anomalie> endElement(
			String uri, 
			String localName,
			String qName, 
			String xpath) 
	throws SAXException {
		
	
		if (xpath.equals(CHEMIN_ENTETE_IDAE)) {
			ID_DA = chars.peek().toString();			
		}else if (xpath.equals(CHEMIN_ID_LIG))  {
			this. id_lig =  chars.peek().toString();
		}
		else if (xpath.equals(CHEMIN_IDPARTENAIRE)) {
			idPARTENAIRE = chars.peek().toString();
		
		}
		else if (xpath.equals(CHEMIN_ID_FONC_PARTNER)) 
		{
			id_fonc_partner = chars.peek().toString();
		
		}
		else if (xpath.equals(CHEMIN_PARTNER_TYP)) 
		{
			patner_type = chars.peek().toString();
			patner_type_exist=true;
		
		}
		else if (xpath.equals(CHEMIN_ID_CHORUS_PARTNER)) {
			id_chourus_partner = chars.peek().toString();
		
		}
		else if (xpath.equals(CHEMIN_PARTNER_FCT)) 
		{
			partner_fonc = chars.peek().toString();
		
		}
		else if (xpath.equals(CHEMIN_PARTENAIRE)) 
		{
			// A partner with function 00000039 and a type other than ZGEN passes with either
			// identifier; every other partner needs the Chorus one. E.g. function 00000039, type
			// ZGEN, empty Chorus id gives an anomaly even when a functional id is present.
			if(partner_fonc.equals("00000039") && ! patner_type.equals("ZGEN"))
			{
				if ( id_fonc_partner.length() == 0 && id_chourus_partner.length() == 0 )
				{
					creer_ano = true;
				}
			}
			else
			{
				if (  id_chourus_partner.length() == 0 )
				{
					creer_ano = true;
				}
			}
			if(creer_ano)
			{
				String anoId = IdGenerator.nextId();
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");
				String libelleLien = "DA_ID " + ID_DA;
				// Points at the DA through its unique-id attribute, while the partner itself is
				// linked through its node id further down.
				String path = "@ano:unique-id='" + ID_DA_Unique + "'";

				// construction du message (numero de ligne et message unitaire du controle)
				String msg = "";
				if(numLigneTexte.length() > 0){
					msg = "Ligne n°"+ numLigneTexte + " : ";
				}
				// Placeholders in the control's message template are swapped for the captured
				// values; replace substitutes every occurrence.
				msg += this.getDocumentModel().getControlById(M027.CTRL_ID).getMessage().getHtmlContent(); 
				msg = msg.replace("#DA_ID#", ID_DA);
				msg = msg.replace(MSG_IDPARTENAIRE, idPARTENAIRE);
				msg = msg.replace(MSG_ID_LIG, id_lig);

				Anomalie ano = new Anomalie(anoId, this.getDocumentModel()
						.getControlById(CTRL_ID), this.getDocumentModel()
						.getDocumentId(), "FEN0067A", "DA", ID_DA,
						// libellé de l'element qui a provoqué le control
						localName, libelleLien, msg, this.getDocumentModel()
								.getControlById(CTRL_ID).getRegle()
								.getHtmlContent(), this.getDocumentModel()
								.getControlById(CTRL_ID).getSeverity(), path,
						xslParams);

				// mise en place de l intra educe
				ano.addNode(new Node(this.partner_Nod));

				// ajout de l'anomalie à la liste des anomalies
				this.anomalies.add(ano);
			}

			// Popped here too, because this branch returns before the common pop at the end.
			chars.pop();
			return null;
		} 
		else if(xpath.equals(RETURN_ANOMALIES_PATH))
		{
			// on depile et on sort!
			// plus d'anomalies pour ce controle
			chars.pop();
			return this.anomalies;
		}
		// rien n'a été trouve
		// retour vide
		// mais on depile!
		chars.pop();
		return null;
	}

	public void characters(
			char[] ch, 
			int start, 
			int length,
	String xpath) 
	throws SAXException {
		
		// SAX may deliver one text node in several chunks, so each chunk is appended to the
		// current element's buffer.
		chars.peek().append(ch, start, length);
	}

	public void ignorableWhitespace(
			char[] ch, 
			int start, 
			int length,
	String xpath) 
	throws SAXException {
		
	}

	public void processingInstruction(
			String target, 
			String data,
	String xpath) 
	throws SAXException {
		
	}

	public void skippedEntity(
			String name,
	String xpath) 
	throws SAXException {
		
	}

	public void setParameters(Hashtable<String, Object> params) {
		
		this.hParams = params;
	}

	@Override
	public void setDocumentLocator(Locator locator) {

	}

	@Override
	public void startDocument() throws SAXException {

	}

	@Override
	public void startPrefixMapping(
			String prefix, 
			String uri, 
			String xpath)
			throws SAXException {

	}

	@Override
	public void endPrefixMapping(
			String prefix,
			String xpath) 
	throws SAXException {

	}	

}

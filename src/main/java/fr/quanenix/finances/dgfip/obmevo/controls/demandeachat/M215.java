/*
 * Reports an anomaly for a DA partner whose PARTNER_FCT is exactly "00000016" or "00000027" and
 * whose ID_FONC_PARTNER text is longer than 12 characters. startElement pushes one text buffer per
 * element, clears the partner fields when PARTENAIRE opens and saves the ID_FONC_PARTNER node id;
 * characters fills the top buffer; endElement stores leaf text and runs the check when PARTENAIRE
 * closes, so the order of a partner's children does not matter. The header ID_AE must close before
 * a partner does to appear in its message. Opening a DA starts a new list and closing it returns
 * the list.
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

public class M215 extends AbstractUnitControl
{
	public static final String CTRL_ID = "CTL-M215";
	
	public M215()
	{
		super();
	}
	
	private static final Logger logger = Logger.getLogger(M215.class);

	/**
	 * Same string as RETURN_ANOMALIES_PATH, so the DA element drives both reset and return.
	 */
	public static final transient String RESET_COUNTER_PATH = "FEN0067A/DA/";
	public static final transient String CHEMIN_ENTETE_IDAE = "FEN0067A/DA/ENTETE/ID_AE/";
	public static final transient String CHEMIN_PARTNER_TYP = "FEN0067A/DA/PARTENAIRE/PARTNER_TYP/";
	public static final transient String CHEMIN_ID_FONC_PARTNER = "FEN0067A/DA/PARTENAIRE/ID_FONC_PARTNER/";
	public static final transient String CHEMIN_ID_CHORUS_PARTNER = "FEN0067A/DA/PARTENAIRE/ID_CHORUS_PARTNER/";
	/**
	 * Its text is the function code tested against the two accepted codes.
	 */
	public static final transient String CHEMIN_PARTNER_FCT = "FEN0067A/DA/PARTENAIRE/PARTNER_FCT/";
	/**
	 * Partner-level ID_AE, separate from the header one at CHEMIN_ENTETE_IDAE.
	 */
	public static final transient String CHEMIN_IDPARTENAIRE = "FEN0067A/DA/PARTENAIRE/ID_AE/";
	public static final transient String CHEMIN_PARTENAIRE = "FEN0067A/DA/PARTENAIRE/";
	public static final transient String CHEMIN_ID_LIG = "FEN0067A/DA/PARTENAIRE/ID_LIG/";

	public static final transient String RETURN_ANOMALIES_PATH = "FEN0067A/DA/";
	
	private Hashtable<String,Object> hParams;
	private String ID_DA = null;
	private String ID_DA_Unique = "";

	private String id_fonc_partner = "";
	private String partner_fonc = "";
	private String idPARTENAIRE = "";
	private String numLigneTexte = "";
	/**
	 * Not reset per partner, yet an anomaly needs ID_FONC_PARTNER text from the current partner,
	 * whose start has already set this field, so the node matches the reported partner.
	 */
	private String id_fonc_partner_Nod = "";
	private String id_lig = "";

	private static final String MSG_IDPARTENAIRE = "#IDPARTENAIRE#";
	private static final String MSG_ID_LIG = "#ID_LIG#";
	private static final String MSG_ID_FONC_PARTNER = "#ID_FONC_PARTNER#";
	
	@SuppressWarnings("unused")
	@Override
	public void setParameters(Hashtable<String, Object> parameters) 
	{
		hParams = parameters;
	}

	/**
	 * One buffer per open element; every path through endElement pops exactly once to match the
	 * push in startElement.
	 */
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	Vector<Anomalie> anomalies = null;
	
	@Override
	@SuppressWarnings("unused")
	public void setDocumentLocator(Locator locator) {}

	@Override
	@SuppressWarnings("unused")
	public void endDocument() throws SAXException 
	{}

	@Override
	@SuppressWarnings("unused")
	public void startDocument() throws SAXException {}

	@SuppressWarnings("unused")
	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) 
	throws SAXException
	{
		if (xpath.equals(RESET_COUNTER_PATH))
		{
			// A fresh list for each DA, returned when that DA closes. id_lig is cleared here and
			// again for each partner.
			anomalies = new Vector<Anomalie>();
			id_lig = "";
			ID_DA = "";
			ID_DA_Unique = atts.getValue("ano:unique-id");
		}
		else if (xpath.equals(CHEMIN_PARTENAIRE))
		{
			// Cleared per partner, so a missing child is judged on "": e.g. a partner without
			// PARTNER_FCT never matches either code.
			partner_fonc = "";
			id_fonc_partner = "";
			idPARTENAIRE = "";
			id_lig = "";
		}
		else if (xpath.equals(CHEMIN_ID_FONC_PARTNER))
		{
			// Taken on open since attributes are only passed to startElement.
			id_fonc_partner_Nod = atts.getValue("ano:node-id");
		}
		chars.push(new StringBuffer());		
	}

	@Override
	@SuppressWarnings("unused")
	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException 
	{
		if (xpath.equals(CHEMIN_ENTETE_IDAE))
		{
			ID_DA = chars.peek().toString();
		}
		else if (xpath.equals(CHEMIN_ID_LIG))
		{
			id_lig = chars.peek().toString();
		}
		else if (xpath.equals(CHEMIN_IDPARTENAIRE))
		{
			idPARTENAIRE = chars.peek().toString();
		}
		else if (xpath.equals(CHEMIN_ID_FONC_PARTNER))
		{
			id_fonc_partner = chars.peek().toString();
		}
		else if (xpath.equals(CHEMIN_PARTNER_FCT))
		{
			partner_fonc = chars.peek().toString();
		}
		else if (xpath.equals(CHEMIN_PARTENAIRE))
		{
			// Exact string match: "16", or "00000016 " with a trailing space, does not qualify.
			if (partner_fonc.equals("00000016") || partner_fonc.equals("00000027"))
			{
				// Strictly over 12 and untrimmed: a 12-character value passes, a 13-character one
				// gives one anomaly.
				if (id_fonc_partner.length()>12)
				{
					String anoId = IdGenerator.nextId();
					Hashtable<String,Object> xslParams = new Hashtable<String,Object>();
					xslParams.put("anoId", anoId);
					xslParams.put("presentation", "src");
	
					String libelleLien = "DA_ID " + ID_DA;
					
					// Predicate locating the enclosing DA by the unique id saved when it opened.
					String path = "@ano:unique-id='"+ID_DA_Unique+"'";
	
					String msg = (numLigneTexte.length()>0? "Ligne n°"+numLigneTexte+" : ":"");
					msg += getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
					msg = msg.replace("#DA_ID#", ID_DA);
					msg = msg.replace(MSG_IDPARTENAIRE, idPARTENAIRE);
					msg = msg.replace(MSG_ID_LIG, id_lig);
					// Every occurrence of each placeholder is replaced; ones the template lacks
					// are skipped.
					msg = msg.replace(MSG_ID_FONC_PARTNER, id_fonc_partner);
					
					Anomalie ano = new Anomalie(
							anoId, 
							getDocumentModel().getControlById(CTRL_ID),
							getDocumentModel().getDocumentId(),
							"FEN0067A", "DA", ID_DA, localName, libelleLien,
							msg,
							getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
							getDocumentModel().getControlById(CTRL_ID).getSeverity(),
							path,
							xslParams
					);
					// Points at the ID_FONC_PARTNER element, not the partner.
					ano.addNode(new Node(id_fonc_partner_Nod));
					anomalies.add(ano);
				}
				// Pops and returns whether or not the length check fired; a partner with another
				// function code falls through to the pop at the end.
				chars.pop();
				return null;			
			}	
		}
		else if (xpath.equals(RETURN_ANOMALIES_PATH))
		{
			chars.pop();
			// Everything collected for this DA, empty if no partner failed.
			return anomalies;			
		}
		chars.pop();
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length, String xpath) 
	throws SAXException 
	{
		// One element's text may come in several chunks, so they are appended to its buffer.
		chars.peek().append(ch, start, length);
	}

	@Override
	@SuppressWarnings("unused")
	public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException {}

	@Override
	@SuppressWarnings("unused")
	public void processingInstruction(String target, String data, String xpath) throws SAXException {}

	@Override
	@SuppressWarnings("unused")
	public void skippedEntity(String name, String xpath) throws SAXException 
	{}

	@Override
	@SuppressWarnings("unused")
	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {}

	@Override
	@SuppressWarnings("unused")
	public void endPrefixMapping(String prefix, String xpath) throws SAXException {}

}

/*
 * Reports an anomaly for each ADDR_ORIGIN inside a DA partner whose text is neither "A" nor "B".
 * startElement pushes one text buffer per element, clears the partner fields when PARTENAIRE opens
 * and saves the ADDR_ORIGIN node id; characters fills the top buffer; endElement copies leaf text
 * into fields and checks ADDR_ORIGIN the moment it closes. Because of that timing, the partner's
 * ID_AE and ID_LIG reach the message only if they close before ADDR_ORIGIN; otherwise their
 * placeholders get "". Opening a DA starts a new list and closing it returns that list.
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

public class M168 extends AbstractUnitControl
{
	public static final String CTRL_ID = "CTL-M168";
	
	public M168()
	{
		super();
	}
	
	private static final Logger logger = Logger.getLogger(M168.class);

	/**
	 * Equal to RETURN_ANOMALIES_PATH: the DA open resets, the DA close returns.
	 */
	public static final transient String RESET_COUNTER_PATH = "FEN0067A/DA/";
	public static final transient String CHEMIN_ENTETE_IDAE = "FEN0067A/DA/ENTETE/ID_AE/";
	public static final transient String CHEMIN_ADDR_ORIGIN = "FEN0067A/DA/PARTENAIRE/ADDR_ORIGIN/";
	/**
	 * The partner's ID_AE, not the header one at CHEMIN_ENTETE_IDAE.
	 */
	public static final transient String CHEMIN_IDPARTENAIRE = "FEN0067A/DA/PARTENAIRE/ID_AE/";
	public static final transient String CHEMIN_PARTENAIRE = "FEN0067A/DA/PARTENAIRE/";
	public static final transient String CHEMIN_ID_LIG = "FEN0067A/DA/PARTENAIRE/ID_LIG/";

	public static final transient String RETURN_ANOMALIES_PATH = "FEN0067A/DA/";
	
	private Hashtable<String,Object> hParams;
	private String ID_DA = null;
	private String ID_DA_Unique = "";

	private String addr_origin = "";
	private String addr_origin_Nod = "";
	private String idIDPARTENAIRE = "";
	private String numLigneTexte = "";
	private String id_lig = "";

	private static final String MSG_IDPARTENAIRE = "#IDPARTENAIRE#";
	private static final String MSG_ADDR_ORIGIN = "#ADDR_ORIGIN#";
	private static final String MSG_ID_LIG = "#ID_LIG#";
	
	@SuppressWarnings("unused")
	@Override
	public void setParameters(Hashtable<String, Object> parameters) 
	{
		hParams = parameters;
	}

	/**
	 * Buffers for open elements, innermost on top; one push per start and one pop on each
	 * endElement path keep it balanced.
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
			anomalies = new Vector<Anomalie>();
			ID_DA = "";
			ID_DA_Unique = atts.getValue("ano:unique-id");
		}
		else if (xpath.equals(CHEMIN_PARTENAIRE))
		{
			// Reset per partner so no value from an earlier partner leaks into this one's message
			// or node.
			addr_origin = "";
			id_lig = "";
			idIDPARTENAIRE = "";
			addr_origin_Nod = "";
		}
		else if (xpath.equals(CHEMIN_ADDR_ORIGIN))
		{
			// Saved on open because attributes are only passed to startElement.
			addr_origin_Nod = atts.getValue("ano:node-id");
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
		else if (xpath.equals(CHEMIN_IDPARTENAIRE))
		{
			idIDPARTENAIRE = chars.peek().toString();
		}
		else if (xpath.equals(CHEMIN_ID_LIG))
		{
			id_lig = chars.peek().toString();
		}
		else if (xpath.equals(CHEMIN_ADDR_ORIGIN))
		{
			addr_origin = chars.peek().toString();
			// Exact, case-sensitive match on the raw text: "A" and "B" pass, while "a", " A", "C"
			// or an empty element each give one anomaly. A partner without ADDR_ORIGIN is never
			// checked.
			if (!addr_origin.equals("A") && !addr_origin.equals("B"))
			{
				
				String anoId = IdGenerator.nextId();
				Hashtable<String,Object> xslParams = new Hashtable<String,Object>();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");
				
				String libelleLien = "DA_ID " + ID_DA;
				
				// Points the anomaly at the enclosing DA by its unique id; "null" appears here if
				// that attribute was missing.
				String path = "@ano:unique-id='"+ID_DA_Unique+"'";

				String msg = (numLigneTexte.length()>0? "Ligne n°"+numLigneTexte+" : ":"");
				msg += getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
				// replace swaps every occurrence; placeholders absent from the template are left
				// untouched.
				msg = msg.replace("#DA_ID#", ID_DA);
				msg = msg.replace(MSG_IDPARTENAIRE, idIDPARTENAIRE);
				msg = msg.replace(MSG_ADDR_ORIGIN, addr_origin);
				msg = msg.replace(MSG_ID_LIG, id_lig);
				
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
				// The node is the ADDR_ORIGIN element itself rather than the partner.
				ano.addNode(new Node(addr_origin_Nod));
				anomalies.add(ano);
			}
			// Early return, so this branch pops its own buffer.
			chars.pop();
			return null;
		}
		else if (xpath.equals(RETURN_ANOMALIES_PATH))
		{
			chars.pop();
			// Empty when every ADDR_ORIGIN in this DA passed.
			return anomalies;			
		}
		chars.pop();
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length, String xpath) 
	throws SAXException 
	{
		// Text of one element can arrive in several chunks, so each is appended.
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

/*
 * Reports an anomaly for each IMPUTATION inside a DA whose RES_DOC has text while its RES_ITEM is
 * empty or absent. startElement pushes one text buffer per element and clears the per-imputation
 * fields, characters fills the top buffer, and endElement copies leaf text into fields before
 * popping. The check runs when IMPUTATION closes, so its children may come in any order. Opening a
 * DA starts a new anomaly list and closing it returns that list; every other close returns null.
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

public class M167 extends AbstractUnitControl
{
	public static final String CTRL_ID = "CTL-M167";
	
	public M167()
	{
		super();
	}
	
	private static final Logger logger = Logger.getLogger(M167.class);

	/**
	 * Same string as RETURN_ANOMALIES_PATH, so one DA element both resets state when it opens and
	 * returns the list when it closes.
	 */
	public static final transient String RESET_COUNTER_PATH = "FEN0067A/DA/";
	public static final transient String CHEMIN_ENTETE_IDAE = "FEN0067A/DA/ENTETE/ID_AE/";
	public static final transient String CHEMIN_RES_ITEM = "FEN0067A/DA/IMPUTATION/RES_ITEM/";
	public static final transient String CHEMIN_RES_DOC = "FEN0067A/DA/IMPUTATION/RES_DOC/";
	public static final transient String CHEMIN_IDIMPUTATION = "FEN0067A/DA/IMPUTATION/ID_AE/";
	public static final transient String CHEMIN_IMPUTATION = "FEN0067A/DA/IMPUTATION/";
	public static final transient String CHEMIN_ID_LIG = "FEN0067A/DA/IMPUTATION/ID_LIG/";

	public static final transient String RETURN_ANOMALIES_PATH = "FEN0067A/DA/";
	
	private Hashtable<String,Object> hParams;
	private String ID_DA = null;
	private String ID_DA_Unique = "";

	private String res_doc = "";
	private String res_item = "";
	private String idIMPUTATION = "";
	private String numLigneTexte = "";
	private String imputation_Nod = "";
	private String id_lig = "";

	private static final String MSG_IDIMPUTATION = "#IDIMPUTATION#";
	private static final String MSG_ID_LIG = "#ID_LIG#";
	
	@SuppressWarnings("unused")
	@Override
	public void setParameters(Hashtable<String, Object> parameters) 
	{
		hParams = parameters;
	}

	/**
	 * One buffer per open element, so nested text never mixes; each path through endElement pops
	 * exactly once to match the push in startElement.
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
			// getValue gives null if the attribute is missing, which then shows as "null" inside
			// the anomaly path.
			ID_DA_Unique = atts.getValue("ano:unique-id");
		}
		else if (xpath.equals(CHEMIN_IMPUTATION))
		{
			// Cleared per imputation so a missing child reads as "" instead of the previous
			// imputation's value.
			res_item = "";
			res_doc = "";
			id_lig = "";
			idIMPUTATION = "";
			imputation_Nod = atts.getValue("ano:node-id");
		}
		chars.push(new StringBuffer());		
	}

	@Override
	@SuppressWarnings("unused")
	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException 
	{
		if (xpath.equals(CHEMIN_ENTETE_IDAE))
		{
			// peek, not pop: the single pop further down removes this buffer.
			ID_DA = chars.peek().toString();
		}
		else if (xpath.equals(CHEMIN_IDIMPUTATION))
		{
			idIMPUTATION = chars.peek().toString();
		}
		else if (xpath.equals(CHEMIN_ID_LIG))
		{
			id_lig = chars.peek().toString();
		}
		else if (xpath.equals(CHEMIN_RES_DOC))
		{
			res_doc = chars.peek().toString();
		}
		else if (xpath.equals(CHEMIN_RES_ITEM))
		{
			res_item = chars.peek().toString();
		}
		else if (xpath.equals(CHEMIN_IMPUTATION))
		{
			// E.g. RES_DOC "123" with no RES_ITEM yields one anomaly; both empty or both filled
			// yield none. RES_ITEM text made only of whitespace counts as filled.
			if (res_doc.length() != 0 && res_item.length() == 0)
			{
				String anoId = IdGenerator.nextId();
				Hashtable<String,Object> xslParams = new Hashtable<String,Object>();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");
				
				// ID_DA is "" here unless the header ID_AE closed before this imputation, since it
				// is reset when the DA opens.
				String libelleLien = "DA_ID " + ID_DA;
				
				// Attribute predicate locating the enclosing DA, e.g. @ano:unique-id='u1' for a DA
				// whose unique id is u1.
				String path = "@ano:unique-id='"+ID_DA_Unique+"'";

				String msg = (numLigneTexte.length()>0? "Ligne n°"+numLigneTexte+" : ":"");
				msg += getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
				msg = msg.replace("#DA_ID#", ID_DA);
				msg = msg.replace(MSG_IDIMPUTATION, idIMPUTATION);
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
				// The node is the IMPUTATION element whose id was saved when it opened.
				ano.addNode(new Node(imputation_Nod));
				anomalies.add(ano);
			}
			// This branch returns early, so it pops its own buffer.
			chars.pop();
			return null;
		}
		else if (xpath.equals(RETURN_ANOMALIES_PATH))
		{
			chars.pop();
			return anomalies;			
		}
		chars.pop();
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length, String xpath) 
	throws SAXException 
	{
		// SAX may deliver one element's text in several chunks, so they are appended rather than
		// assigned.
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

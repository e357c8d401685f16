/*
 * Checks each IMPUTATION block of a DA document, fed as SAX events with an element path, and flags
 * blocks whose account category S, W or Z has neither RES_DOC nor the five assignment fields.
 * startElement pushes one text buffer per element and resets state when a DA or IMPUTATION opens.
 * characters fills the top buffer. endElement stores leaf values, evaluates the rule when an
 * IMPUTATION closes, and pops. Anomalies collect in a list created when DA opens and returned only
 * when DA closes, so a DA start must precede any block end.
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

public class M105 extends AbstractUnitControl {
	 	
	public static final String CTRL_ID="CTL-M105";
	
	
	public static final transient String RESET_COUNTER_PATH="FEN0067A/DA/";
	public static final transient String CHEMIN_ENTETE_IDAE="FEN0067A/DA/ENTETE/ID_AE/";
	public static final transient String CHEMIN_COST_CTR="FEN0067A/DA/IMPUTATION/COST_CTR/";
	public static final transient String CHEMIN_RES_DOC="FEN0067A/DA/IMPUTATION/RES_DOC/";
	public static final transient String CHEMIN_IDIMPUTATION="FEN0067A/DA/IMPUTATION/ID_AE/";
	public static final transient String CHEMIN_FUNDS_CTR="FEN0067A/DA/IMPUTATION/FUNDS_CTR/";
	public static final transient String CHEMIN_FUNC_AREA="FEN0067A/DA/IMPUTATION/FUNC_AREA/";
	public static final transient String CHEMIN_ACTIVITY="FEN0067A/DA/IMPUTATION/ACTIVITY/";
	public static final transient String CHEMIN_LOC_INT="FEN0067A/DA/IMPUTATION/LOC_INT/";
	public static final transient String CHEMIN_ACC_CAT="FEN0067A/DA/IMPUTATION/ACC_CAT/";
	public static final transient String CHEMIN_IMPUTATION="FEN0067A/DA/IMPUTATION/";
	public static final transient String CHEMIN_ID_LIG="FEN0067A/DA/IMPUTATION/ID_LIG/";
	public static final transient String RETURN_ANOMALIES_PATH="FEN0067A/DA/";
	
	private static final Logger logger = Logger.getLogger(M105.class);
	
	private Hashtable<String, Object> hParams;
	
	private String ID_DA = null;
	private String ID_DA_Unique = "";
	private String res_doc = "";
	private String cost_ctr="";
	private String idIMPUTATION = "";
	private String numLigneTexte ="";
	private String imputation_Nod="";
	private String funds_ctr="";
	private String func_area="";
	private String activity="";
	private String loc_int="";
	private String  acc_cat="";
	private String  id_lig="";


	private static final String MSG_IDIMPUTATION = "#IDIMPUTATION#";
	private static final String MSG_ID_LIG = "#ID_LIG#";

	
	/**
	 * One buffer per open element, pushed on start and popped on every return path of endElement,
	 * so peek always reads the element that is closing.
	 */
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	
	/**
	 * Null until a DA start creates it.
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
		
		// Each DA starts a new list, leaving the vector returned for the previous DA untouched.
		if (xpath.equals(RESET_COUNTER_PATH)) {		
			anomalies = new Vector<Anomalie>();
			this. ID_DA = "";
			this. ID_DA_Unique = atts.getValue("ano:unique-id");
		
		}else if (xpath.equals(CHEMIN_IMPUTATION)) {
			// Every captured field is cleared so a missing element counts as empty here, not as
			// the value left by the previous IMPUTATION.
			acc_cat="";
			loc_int="";
			activity="";
			func_area="";
			funds_ctr="";
			cost_ctr="";
			res_doc="";
			id_lig="";
			idIMPUTATION = "";
			this.imputation_Nod = atts.getValue("ano:node-id");
		}
		

		// nouveau buffer en pile pour les caracteres secondaires
		chars.push(new StringBuffer());
	}

	/**
	 * Returns the list only when DA closes and null for every other element; leaf branches store
	 * the buffer text and fall through to the common pop.
	 */
	public Vector<Anomalie> endElement(
			String uri, 
			String localName,
			String qName, 
			String xpath) 
	throws SAXException {
		
	
		if (xpath.equals(CHEMIN_ENTETE_IDAE)) {
			ID_DA = chars.peek().toString();			
		}
		else if (xpath.equals(CHEMIN_IDIMPUTATION)) {
			idIMPUTATION = chars.peek().toString();		
		}
		else if (xpath.equals(CHEMIN_ID_LIG)) {
			id_lig = chars.peek().toString();		
		}
		else if (xpath.equals(CHEMIN_RES_DOC))  {
			res_doc =  chars.peek().toString();
		}
		else if (xpath.equals(CHEMIN_COST_CTR)) {
			cost_ctr = chars.peek().toString();
		}
		else if (xpath.equals(CHEMIN_FUNDS_CTR)) 
		{
			funds_ctr = chars.peek().toString();
		
		}
		else if (xpath.equals(CHEMIN_FUNC_AREA)) 
		{
			func_area = chars.peek().toString();
		
		}
		else if (xpath.equals(CHEMIN_ACTIVITY)) 
		{
			activity = chars.peek().toString();
		
		}
		else if (xpath.equals(CHEMIN_LOC_INT)) 
		{
			loc_int = chars.peek().toString();
		
		}
		else if (xpath.equals(CHEMIN_ACC_CAT)) 
		{
			acc_cat = chars.peek().toString();
		
		}
		else  if (xpath.equals(CHEMIN_IMPUTATION))
		{
			// Only categories S, W and Z are checked; any other value, including an empty one,
			// produces no anomaly.
			if((acc_cat.equals("S") || acc_cat.equals("W") || acc_cat.equals("Z")))
			{
				// A non-empty RES_DOC exempts the block; otherwise all five fields must be
				// present. E.g. category S, empty RES_DOC, COST_CTR "A", empty FUNDS_CTR gives an
				// anomaly; the same block with RES_DOC "R1" gives none.
				if ( res_doc.length() == 0  &&
						(	cost_ctr.length() == 0 ||
							funds_ctr.length() == 0 ||
							func_area.length() == 0 || 
							activity.length() == 0 ||
							loc_int.length() == 0	)
				   )
				{
					String anoId = IdGenerator.nextId();
					Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
					xslParams.put("anoId", anoId);
					xslParams.put("presentation", "src");
					String libelleLien = "DA_ID " + ID_DA;
					// Points at the DA through its unique-id attribute; the IMPUTATION is linked
					// through its node id below.
					String path = "@ano:unique-id='" + ID_DA_Unique + "'";

					// construction du message (numero de ligne et message unitaire du controle)
					String msg = "";
					if(numLigneTexte.length() > 0){
						msg = "Ligne n°"+ numLigneTexte + " : ";
					}
					// Placeholders in the control's template are replaced, at every occurrence, by
					// the captured DA, block and line values.
					msg += this.getDocumentModel().getControlById(M105.CTRL_ID).getMessage().getHtmlContent(); 
					msg = msg.replace("#DA_ID#", ID_DA);
					msg = msg.replace(MSG_IDIMPUTATION, this.idIMPUTATION);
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
					ano.addNode(new Node(this.imputation_Nod));

					// ajout de l'anomalie à la liste des anomalies
					this.anomalies.add(ano);
				}
			}

			// Popped here because this branch returns before the shared pop at the end.
			chars.pop();
			return null;
		} 
		else if(xpath.equals(RETURN_ANOMALIES_PATH))
		{
			// on depile et on sort!
			// plus d'anomalies pour ce controle
			chars.pop();
			// The list collected over all IMPUTATION blocks of this DA, possibly empty, goes back
			// to the caller.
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
		
		// SAX may split one text node across calls, so each chunk is appended to the top buffer.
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

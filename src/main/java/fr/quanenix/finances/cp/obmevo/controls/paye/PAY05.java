/*
 * Checks that every remuneration code in the pay document is defined in the pay-item nomenclature.
 * startElement fills two collections during the SAX walk: the root's node id, the nomenclature
 * codes in a list and the remuneration codes in a sorted set. endElement compares the two only
 * when the DocumentPaye element closes, so the comparison sees the whole document whatever order
 * the nomenclature and pay data come in. The message, rule, label and severity of each anomaly
 * come from the control definition stored under CTRL_ID in the document model.
 */
package fr.quanenix.finances.cp.obmevo.controls.paye;

import fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl;
import fr.quanenix.finances.cp.obmevo.controls.Anomalie;
import fr.quanenix.finances.cp.obmevo.controls.IdGenerator;
import fr.quanenix.finances.cp.obmevo.controls.Node;

import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Contrôle que les codes des rubriques de rémunération sont définis dans la
 * nomenclature des rubriques de paye. Une anomalie liste les codes absents ;
 * une autre est remontée si la nomenclature ne contient aucune rubrique.
 */
public class PAY05 extends AbstractUnitControl{
	private static final Logger logger = Logger.getLogger(PAY05.class);
	
	/**
	 * Simple class name, "PAY05", used as the key that fetches this control's definition from the
	 * document model.
	 */
	public final static transient String CTRL_ID = PAY05.class.getSimpleName();
	/**
	 * Anomalies build up here, and this same vector is what endElement returns when the root
	 * closes.
	 */
	private Vector<Anomalie> anos = new Vector<Anomalie>();
	private String docId = null;

	// au moment où on détecte le retour à une racine, on sort du noeud -> push de l'anomalie
	private static final String ON_RETURN_ANOMALIES = "DocumentPaye/";
	private static final String CHEMIN_DOCUMENT = "DocumentPaye/";
	/**
	 * The ano:node-id of the DocumentPaye element; each anomaly of this control is tied to it,
	 * both as reference and as attached node.
	 */
	private String refNodeId = "";

	// TODO: CE CHEMIN DOIT ÊTRE RELATIF ! SUR LA BASE DE 'DocumentPaye' !!!!
	private static final String CHEMIN_CODE_NOMENCLATURE_RUBRIQUE = "DocumentPaye/Nomenclatures/NomenclatureRubriquePaye/Correspondance/Code/";

	/**
	 * Regular expression used with String.matches, so it must cover the whole xpath; [^/].*
	 * accepts any element name between Remuneration and Code, including deeper nesting.
	 */
	private static final String CHEMIN_CODE_REPARTITION_RUBRIQUE = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/Remuneration/[^/].*/Code/";
	
	/**
	 * Placeholder in the control's HTML message, replaced by the list of missing codes.
	 */
	private static final String REPLACE_LISTE = "##LISTE##";
	
	// accumuler tous les codes répartition d'abord
	private TreeSet<String> codesRubrique = new TreeSet<String>();
	/**
	 * Kept in document order; a Code element without V adds null, which equals no remuneration
	 * code.
	 */
	private Vector<String> codesRubriqueNomencl = new Vector<String>();
	
	
	@Override
	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) 
		throws SAXException {
		
		// Only the close of DocumentPaye produces a result; every other end tag returns null,
		// meaning nothing to report.
		if(xpath.endsWith(ON_RETURN_ANOMALIES)){
			String codeEnErreur = "<ul>";
			// TreeSet iteration lists the missing codes sorted and once each; for example, codes
			// {"101","205"} against nomenclature ["101"] give <ul><li>205</li></ul>.
			for(String s : codesRubrique){
				if(codesRubriqueNomencl.contains(s)==false){
					codeEnErreur += ("<li>" + escapeHtml(s) + "</li>");
				}
			}
			// An unchanged "<ul>" means no code was missing; the empty string then suppresses the
			// first anomaly.
			if( "<ul>".equals(codeEnErreur)) codeEnErreur = "";
			else codeEnErreur += "</ul>";
			
			if(!"".equals(codeEnErreur)){
				String msg = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
				// The HTML list of missing codes takes the place of ##LISTE## in the control's
				// message.
				msg = msg.replace(REPLACE_LISTE, codeEnErreur);
				String anoId 		= IdGenerator.nextId();
				String libelleLien 	= "";
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("elementId", "Paye");
				xslParams.put("browser-destination", "internal");
				xslParams.put("anoId", anoId);						
		        Anomalie ano = new Anomalie(anoId, getDocumentModel().getControlById(CTRL_ID).getId(),
						getDocumentModel().getControlById(CTRL_ID).getLibelle(),
						getDocumentModel().getDocumentId(), 
						"etatPaye", 
						"payeIndivMensuel", 
						refNodeId, 
						localName,
						libelleLien,
						msg, 
						getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(), 
						getDocumentModel().getControlById(CTRL_ID).getSeverity(), 
						null, 
						xslParams);
				ano.addNode(new Node(refNodeId));
				anos.add(ano);
			}
			
			// codesRubriqueNomencl est censé contenir qq chose. 
			if(codesRubriqueNomencl.size()==0){
				String msg = "Les rubriques ne sont pas définies dans la nomenclature";
				String anoId 		= IdGenerator.nextId();
				String libelleLien 	= "";
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("elementId", "Paye");
				xslParams.put("browser-destination", "internal");
				xslParams.put("anoId", anoId);						
		        Anomalie ano = new Anomalie(anoId, getDocumentModel().getControlById(CTRL_ID).getId(),
						getDocumentModel().getControlById(CTRL_ID).getLibelle(),
						getDocumentModel().getDocumentId(), 
						"etatPaye", 
						"payeIndivMensuel", 
						refNodeId, 
						localName,
						libelleLien,
						msg, 
						getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(), 
						getDocumentModel().getControlById(CTRL_ID).getSeverity(), 
						null, 
						xslParams);
				ano.addNode(new Node(refNodeId));
				anos.add(ano);
			}
			return anos; 
		} 
		return null;
	}

	@Override
	public void endPrefixMapping(String prefix, String xpath) throws SAXException {
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length,
			String xpath) throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data, String xpath)
			throws SAXException {
	}

	@Override
	public void setDocId(String docID) {
		docId = docID;
	}
	
	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void setParameters(Hashtable<String, Object> params) {
	}

	@Override
	public void skippedEntity(String name, String xpath) throws SAXException {
	}

	@Override
	public void startDocument() throws SAXException {
		logger.info("In " + CTRL_ID);
	}

	@Override
	public void startElement(String uri, String localName, String qName,Attributes atts, String xpath) throws SAXException {
		// The branches exclude each other and are tested in this order; the root and nomenclature
		// codes are matched by suffix, the remuneration codes by a full regex.
		if(xpath.endsWith(CHEMIN_DOCUMENT)){
			refNodeId = atts.getValue("ano:node-id");
		} else if(xpath.endsWith(CHEMIN_CODE_NOMENCLATURE_RUBRIQUE)){
			codesRubriqueNomencl.add(atts.getValue("V"));
		} else if(xpath.matches(CHEMIN_CODE_REPARTITION_RUBRIQUE) && atts.getValue("V") != null){
			// Codes without V are skipped, and duplicates collapse in the set.
			codesRubrique.add(atts.getValue("V"));
		}
	}

	/**
	 * Escapes the five HTML-special characters, e.g. a<b becomes a&lt;b. Through String.valueOf, a
	 * null value is rendered as the text "null".
	 */
	static String escapeHtml(String s){
		StringBuilder sb = new StringBuilder();
		for(char c : String.valueOf(s).toCharArray()){
			switch(c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}

/*
 * Checks that each individual monthly pay record carries a non-empty Echelon somewhere below it.
 * When a PayeIndivMensuel element opens, startElement resets the per-record state. It also keeps
 * the document year and month and the record's matricule, and sets a flag when it meets a valid
 * Echelon. When the record closes, endElement raises an anomaly if the flag is still false and
 * returns the record's anomaly vector. Because the vector is replaced at each record start, each
 * return holds only the current record's anomaly, if any.
 */
package fr.quanenix.finances.cp.obmevo.controls.paye;

import fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl;
import fr.quanenix.finances.cp.obmevo.controls.Anomalie;
import fr.quanenix.finances.cp.obmevo.controls.IdGenerator;
import fr.quanenix.finances.cp.obmevo.controls.Node;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Contrôle qu'un échelon est renseigné dans chaque bulletin de paye ;
 * sinon une anomalie est remontée.
 */
public class PAY08 extends AbstractUnitControl{
	private static final Logger logger = Logger.getLogger(PAY08.class);
	
	public final static transient String CTRL_ID = PAY08.class.getSimpleName();
	/**
	 * Replaced by a new vector at each pay record start, so a record's anomalies are never
	 * returned again with the next record.
	 */
	private Vector<Anomalie> anos = new Vector<Anomalie>();
	private String docId = null;

	// au moment où on détecte le retour à une racine, on sort du noeud -> push de l'anomalie
	private static final String ON_RETURN_ANOMALIES = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/";
	
	private static final String CHEMIN_PK_ANNEE     = "DocumentPaye/Annee/";
	private static final String CHEMIN_PK_MOIS 	    = "DocumentPaye/Mois/";
	private static final String CHEMIN_PAYE 	    = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/";
	private static final String CHEMIN_PK_MATRICULE = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/Agent/Matricule/";
	/**
	 * Year and month come from document-level elements and are not reset per record, so every
	 * record uses the last values seen.
	 */
	private String pk_annee = "";
	private String pk_mois = "";
	/**
	 * Reset at each record start, so a record without a Matricule shows an empty matricule rather
	 * than the previous agent's.
	 */
	private String pk_matricule = "";
	private String payeNodeId = "";
	
	/**
	 * Used with String.matches, so the whole xpath must fit: any path of at least one character
	 * between PayeIndivMensuel and Echelon, such as .../PayeIndivMensuel/Agent/Echelon/ or deeper.
	 */
	private static final String CHEMIN_ECHELON  = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/[^/].*/Echelon/";
	private static final String REPLACE_PAYE = "##PAYE##";

	/**
	 * True once a non-empty Echelon has been seen in the current record; cleared at each record
	 * start.
	 */
	private boolean echelon_exists = false;

	@Override
	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) 
		throws SAXException {
		// The same path opens and closes a pay record, so at this point the record's search for an
		// Echelon is complete.
		if(xpath.endsWith(ON_RETURN_ANOMALIES)){
			// les anos sont créées quand les noeuds 'bulletin de paye' sont fermés.
			if(echelon_exists==false){
				String msg = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
				// The values are escaped for the HTML message but used raw in the primary-key
				// path; with year Y, month M and matricule X42, the path is
				// @added:primary-key='Y-M-X42'.
				msg = msg.replace(REPLACE_PAYE, escapeHtml(pk_annee) + " / " + escapeHtml(pk_mois) + " / " + escapeHtml(pk_matricule));
				String path = "@added:primary-key='" + pk_annee + "-" + pk_mois + "-" + pk_matricule + "'";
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
						payeNodeId, 
						localName,
						libelleLien,
						msg, 
						getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(), 
						getDocumentModel().getControlById(CTRL_ID).getSeverity(), 
						path, 
						xslParams);
				// The pay record itself is both the reference node and the attached node.
				ano.addNode(new Node(payeNodeId));
				anos.add(ano);
			}
			// Returned whether or not an anomaly was added, so an empty vector means the record
			// passed.
			return anos; 
		} 
		// Other end tags report nothing.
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

	/**
	 * Mémorisation des valeurs et identifiants de noeuds nécessaires au contrôle
	 * et au libellé des anomalies.
	 */
	@Override
	public void startElement(String uri, String localName, String qName,Attributes atts, String xpath) throws SAXException {
		// Per-record state is reset here because SAX delivers this start event before any of the
		// record's children; the branches exclude each other and are tested in order.
		if(xpath.endsWith(CHEMIN_PAYE)){
			// ici, on alloue un nouveau tableau d'anoamlies à insérer dans la liste 
			// principale quand c'est possible.
			anos = new Vector<Anomalie>();
			payeNodeId = atts.getValue("ano:node-id");
			pk_matricule = "";
			echelon_exists = false;
		} else if(xpath.endsWith(CHEMIN_PK_ANNEE)){
			pk_annee = atts.getValue("V");
		} else if(xpath.endsWith(CHEMIN_PK_MOIS)){
			pk_mois = atts.getValue("V");
		} else if(xpath.endsWith(CHEMIN_PK_MATRICULE)){
			// récupération de la PK comprenant le matricule.
			pk_matricule = atts.getValue("V");
		}
		else if(xpath.matches(CHEMIN_ECHELON)) {
			// An Echelon whose V attribute is missing or empty does not count as present.
			if(atts.getValue("V") != null && !"".equals(atts.getValue("V"))){
				echelon_exists = true;
			}
		}
		
	}

	private static String escapeHtml(String s){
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

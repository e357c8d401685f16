/*
 * Checks that the employer name is filled in the pay document. startElement records the
 * DocumentPaye node id and sets a flag when an Employeur/Nom element carries a non-empty V
 * attribute. When DocumentPaye closes, endElement raises one anomaly tied to that node if the flag
 * is still false. The message, rule, label and severity come from the control definition
 * registered under CTRL_ID.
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
 * Contrôle que le nom de l'employeur (collectivité) est renseigné dans le
 * document de paye ; sinon une anomalie est remontée.
 */
public class PAY06 extends AbstractUnitControl{
	private static final Logger logger = Logger.getLogger(PAY06.class);
	
	public final static transient String CTRL_ID = PAY06.class.getSimpleName();
	/**
	 * Returned only when the anomaly is raised; otherwise endElement returns null.
	 */
	private Vector<Anomalie> anos = new Vector<Anomalie>();
	private String docId = null;

	// au moment où on détecte le retour à une racine, on sort du noeud -> push de l'anomalie
	private static final String ON_RETURN_ANOMALIES = "DocumentPaye/";
	private static final String CHEMIN_DOCUMENT = "DocumentPaye/";
	/**
	 * The ano:node-id of the DocumentPaye element, used as the anomaly's reference node.
	 */
	private String refNodeId = "";
	
	// TODO: CE CHEMIN DOIT ÊTRE RELATIF ! SUR LA BASE DE 'DocumentPaye' !!!!
	private static final String CHEMIN_COLLECTIVITE = "DocumentPaye/Employeur/Nom/";
	/**
	 * Only startElement writes this flag, and only ever to true.
	 */
	private boolean collectivite_bon = false;

	
	@Override
	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) 
		throws SAXException {
		// By the time DocumentPaye closes, startElement has seen every Employeur/Nom element
		// inside it.
		if(xpath.endsWith(ON_RETURN_ANOMALIES)){
			if(collectivite_bon==false){
				// The control's HTML message is used unchanged, with no placeholder replaced.
				String msg = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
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
				// The DocumentPaye node is both the reference and the only attached node of the
				// anomaly.
				ano.addNode(new Node(refNodeId));
				anos.add(ano);
				return anos;
			} 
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

	/**
	 * Normalement le nom de la collectivité est toujours là. dans le cas 
	 * où il serait absent, nous remontons une anomalie.
	 */
	@Override
	public void startElement(String uri, String localName, String qName,Attributes atts, String xpath) throws SAXException {
		// Suffix tests: the root branch comes first, so the name branch only handles paths ending
		// in Employeur/Nom/.
		if(xpath.endsWith(CHEMIN_DOCUMENT)){
			refNodeId = atts.getValue("ano:node-id");
		} else if(xpath.endsWith(CHEMIN_COLLECTIVITE)){
			// A Nom with a missing or empty V leaves the flag as it was, so a later non-empty one
			// can still set it.
			if(atts.getValue("V") != null && !"".equals(atts.getValue("V")))
				collectivite_bon = true;
		} 
	}

}

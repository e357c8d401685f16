/*
 * Reports, for each monthly individual pay, the recall lines (Rappel) that lack a PeriodeRef
 * child. When a PayeIndivMensuel opens, startElement resets the per-pay state. It also keeps the
 * year and month from the document header and the agent's Matricule. For each Rappel it records
 * the node id and clears a flag that a PeriodeRef child sets. endElement adds a node for each
 * Rappel that closes with the flag still clear; when the pay closes, it wraps any collected nodes
 * into one anomaly keyed by year, month and matricule. Annee and Mois are stored once and used at
 * every pay end, so they must be read before the pays.
 */
package fr.quanenix.finances.cp.obmevo.controls.paye;

import fr.quanenix.finances.dgfip.obmevo.controls.core.AbstractUnitControl;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.IdGenerator;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Node;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Chaque ligne de rappel d'une paye individuelle doit comporter une période de référence.
 * 
 */
public class PAY18 extends AbstractUnitControl
{

    /**
     * Logger for this class
     */
    private static final Logger logger = Logger.getLogger(PAY18.class);

    /**
     * Chaine identifiant le contrôle.
     */
    public final static transient String CTRL_ID
            = PAY18.class.getSimpleName();
    
    /**
     * liste des anomalies éventuelles de ce template.
     */
    private ArrayList<ControlReturn> anos= new ArrayList<ControlReturn>();

    /******************************************************
     * *********** DECLARATION DES CHEMINS *****************
     *******************************************************/
    private static final String ON_RETURN_ANOMALIES = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/";
    /**
     * ON_RETURN_ANOMALIES and CHEMIN_PAYE are the same path: the first drives the end-of-pay
     * check, the second the start-of-pay reset.
     */
    private static final String CHEMIN_PK_ANNEE = "DocumentPaye/Annee/";
    private static final String CHEMIN_PK_MOIS = "DocumentPaye/Mois/";
    private static final String CHEMIN_PAYE = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/";
    private static final String CHEMIN_PK_MATRICULE = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/Agent/Matricule/";

    private String pk_annee = "";
    private String pk_mois = "";
    private String pk_matricule = "";
    private String payeNodeId = "";

    private static final String CHEMIN_LIGNE_RAPPEL = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/Remuneration/Rappel/";
    private static final String CHEMIN_LIGNE_RAPPEL_PERIODE_REF = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/Remuneration/Rappel/PeriodeRef/";

    private static final String REPLACE_PAYE = "##PAYE##";
    /**
     * Per-pay and per-line state shared between startElement and endElement; all three are reset
     * when a pay opens.
     */
    ArrayList<Node> rappels = new ArrayList<Node>();
    String rappelNodeId = "";
    boolean rappelHasPeriodeRef = false;

    /**
     * Initialisation du contrôle.
     * Cet événement sera toujours appelé en début d'analyse du fichier xml.
     */
    @Override
    public void startDocument() throws SAXException
    {
        logger.info("In " + CTRL_ID);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts, final String xpath) throws SAXException
    {
    	if (xpath.endsWith(CHEMIN_PAYE))
    	{
    		// anos is recreated for each pay, so the list returned at a pay's end holds at most
    		// that pay's single anomaly.
    		anos = new ArrayList<ControlReturn>();
			payeNodeId = atts.getValue("ano:node-id");
			// Cleared so that a pay without Agent/Matricule does not reuse the previous agent's
			// matricule in its message and key.
			pk_matricule = "";
			
			rappels = new ArrayList<Node>();
	        rappelNodeId = "";
	        rappelHasPeriodeRef = false;
    	}
    	else if (xpath.endsWith(CHEMIN_PK_ANNEE))
    	{
    		pk_annee = atts.getValue("V");
    	}
    	else if (xpath.endsWith(CHEMIN_PK_MOIS))
    	{
    		pk_mois = atts.getValue("V");
    	}
    	else if (xpath.endsWith(CHEMIN_PK_MATRICULE))
    	{
    		pk_matricule = atts.getValue("V");
    	}
    	else if (xpath.endsWith(CHEMIN_LIGNE_RAPPEL))
    	{
    		rappelNodeId = atts.getValue("ano:node-id");
            // Reset for each line so that a PeriodeRef seen in an earlier Rappel does not count
            // for this one.
            rappelHasPeriodeRef = false;
    	}
    	else if (xpath.endsWith(CHEMIN_LIGNE_RAPPEL_PERIODE_REF))
    	{
    		// Only a PeriodeRef directly under Rappel sets the flag; its content is not examined.
    		rappelHasPeriodeRef = true;
    	}
    }

    /**
     * Vérification de chaque ligne de rappel, puis de la paye individuelle dans sa globalité.
     */
    @Override
    public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, final String xpath) throws SAXException
    {
    	if (xpath.endsWith(CHEMIN_LIGNE_RAPPEL))
    	{
    		// The flag is read at the line's end, after all of its children have been seen.
    		if (!rappelHasPeriodeRef)
    		{
    			rappels.add(new Node(rappelNodeId));
    		}
    		// Nothing is reported at line level; the nodes wait for the end of the enclosing pay.
    		return null;
    	}
        if (xpath.endsWith(ON_RETURN_ANOMALIES)) // Test si fin de PayeIndivMensuel
    	{
        	// For a pay with three Rappel lines where only the second lacks PeriodeRef, rappels
        	// holds one node and one anomaly is built pointing to it.
        	if (rappels.size() > 0)
        	{
	        	String msg = this.getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
				// For year A, month M and matricule X, ##PAYE## becomes A / M / X and the path
				// below becomes @added:primary-key='A-M-X'.
				msg = msg.replace(REPLACE_PAYE, pk_annee+" / "+pk_mois+" / "+pk_matricule);
        		String path = "@added:primary-key='" + pk_annee+"-"+pk_mois+"-"+pk_matricule + "'";
				String anoId = IdGenerator.nextId();
				String libelleLien = "";
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("elementId", "Paye");
				xslParams.put("browser-destination", "internal");
				xslParams.put("anoId", anoId);
				Anomalie ano = new Anomalie(anoId, 
						this.getDocumentModel().getControlById(CTRL_ID).getId(),
		    			this.getDocumentModel().getControlById(CTRL_ID).getLibelle(),
		    			this.getDocumentModel().getDocumentId(),
		    			"etatPaye",
		    			"payeIndivMensuel",
		    			payeNodeId,
		    			localName,
		    			libelleLien,
		    			msg,
		    			this.getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
		    			this.getDocumentModel().getControlById(CTRL_ID).getSeverity(),
		    			path,
		    			xslParams);
				
				ano.addAll(rappels);
				anos.add(ano);
        	}
			// At the end of a pay with no faulty line, this returns an empty list rather than
			// null.
			return anos;
		}
        return null;
    }

    /**
     * The other SAX callbacks are left empty: the check needs only element starts and ends.
     */
    @Override
    public void skippedEntity(String name, String xpath) throws SAXException
    {
    }

    @Override
    public void endPrefixMapping(String prefix, String xpath) throws SAXException
    {

    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length, final String xpath) throws SAXException
    {
    }

    @Override
    public void processingInstruction(String target, String data, final String xpath) throws SAXException
    {
    }

    @Override
    public void characters(char[] ch, int start, int length, final String xpath) throws SAXException
    {
    }

    @Override
    public void endDocument() throws SAXException
    {
    }

    @Override
    public void setDocumentLocator(Locator locator)
    {
    }

    @Override
    public String getControlId()
    {
    	// The simple name PAY18 is also the key used to look up the control's message, rule and
    	// severity.
    	return CTRL_ID;
    }

    @Override
    public void setParameters(Hashtable<String, Object> parameters)
    {

    }

    @Override
    public void startPrefixMapping(String prefix, String uri, final String xpath) throws SAXException
    {
    }

}

/*
 * Checks the agent's postal address in each monthly individual pay. Adr1, Adr2, Adr3 and Ville,
 * when filled in, must have at least 2 characters, and CP at least 5. When a PayeIndivMensuel
 * opens, startElement clears the stored values. It then keeps the V attribute and node id of each
 * address element as it is met, along with the header year and month and the agent's Matricule. On
 * the pay's closing tag, endElement tests the stored values and gathers the node of each failing
 * field into one anomaly keyed by year, month and matricule. Each pay therefore yields at most one
 * anomaly, listing up to five nodes.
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
 * "si les adresses sont renseignées elles doivent faire au moins 2 caractères".
 * <p>
 * Le code postal, s'il est renseigné, doit faire au moins 5 caractères.
 * </p>
 * 
 */
public class PAY19 extends AbstractUnitControl
{

    /**
     * Logger for this class
     */
    private static final Logger logger = Logger.getLogger(PAY19.class);

    /**
     * Chaine identifiant le contrôle.
     */
    public final static transient String CTRL_ID
            = PAY19.class.getSimpleName();

    /**
     * liste des anomalies éventuelles de ce template.
     */
    private ArrayList<ControlReturn> anos= new ArrayList<ControlReturn>();

    /******************************************************
     * *********** DECLARATION DES CHEMINS *****************
     *******************************************************/
    private static final String ON_RETURN_ANOMALIES = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/";
    /**
     * CHEMIN_PAYE and ON_RETURN_ANOMALIES are the same path, used for the start-of-pay reset and
     * the end-of-pay check respectively.
     */
    private static final String CHEMIN_PK_ANNEE = "DocumentPaye/Annee/";
    private static final String CHEMIN_PK_MOIS = "DocumentPaye/Mois/";
    private static final String CHEMIN_PAYE = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/";
    private static final String CHEMIN_PK_MATRICULE = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/Agent/Matricule/";
    
    

    private String pk_annee = "";
    private String pk_mois = "";
    private String pk_matricule = "";
    private String payeNodeId = "";

    /**
     * Matched with endsWith, so only these elements under Agent/Adresse of a pay are collected; an
     * address anywhere else is ignored.
     */
    private static final String CHEMIN_ADRESSE_1_AGENT = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/Agent/Adresse/Adr1/";
    private static final String CHEMIN_ADRESSE_2_AGENT = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/Agent/Adresse/Adr2/";
    private static final String CHEMIN_ADRESSE_3_AGENT = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/Agent/Adresse/Adr3/";
    private static final String CHEMIN_ADRESSE_CODE_POSTAL_AGENT = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/Agent/Adresse/CP/";
    private static final String CHEMIN_ADRESSE_VILLE_AGENT = "DocumentPaye/DonneesIndiv/PayeIndivMensuel/Agent/Adresse/Ville/";

    private static final String REPLACE_PAYE = "##PAYE##";
    private static final String REPLACE_LISTE = "##LISTE##";

    /**
     * Stocker les valeurs des éléments ci-dessus à la collecte.
     * Faire les tests à la décollecte.
     */
    private String adr1 = "";
    private String adr2 = "";
    private String adr3 = "";
    private String cp = "";
    private String ville = "";
    /**
     * Node ids are not cleared per pay. Each is read only when its value is non-empty, and a
     * non-empty value can only have been set in the current pay together with its id.
     */
    private String adr1NodeId = "";
    private String adr2NodeId = "";
    private String adr3NodeId = "";
    private String cpNodeId = "";
    private String villeNodeId = "";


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
    		// anos is recreated for each pay, so the list returned at a pay's end holds only that
    		// pay's anomaly.
    		anos = new ArrayList<ControlReturn>();
			payeNodeId = atts.getValue("ano:node-id");

			// Values are cleared so that a pay with no address, or with only some fields, is not
			// judged on the previous agent's data.
			pk_matricule = "";
			
			adr1 = "";
    		adr2 = "";
    		adr3 = "";
    		cp = "";
    		ville = "";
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
    	else if (xpath.endsWith(CHEMIN_ADRESSE_1_AGENT))
    	{
        	// If the same field appears more than once in a pay, the last one met is the one
        	// tested.
        	adr1 = atts.getValue("V");
        	adr1NodeId = atts.getValue("ano:node-id");
    	}
    	else if (xpath.endsWith(CHEMIN_ADRESSE_2_AGENT))
    	{
        	adr2 = atts.getValue("V");
        	adr2NodeId = atts.getValue("ano:node-id");
    	}
    	else if (xpath.endsWith(CHEMIN_ADRESSE_3_AGENT))
    	{
        	adr3 = atts.getValue("V");
        	adr3NodeId = atts.getValue("ano:node-id");
    	}
    	else if (xpath.endsWith(CHEMIN_ADRESSE_CODE_POSTAL_AGENT))
    	{
        	cp = atts.getValue("V");
        	cpNodeId = atts.getValue("ano:node-id");
    	}
    	else if (xpath.endsWith(CHEMIN_ADRESSE_VILLE_AGENT))
    	{
        	ville = atts.getValue("V");
        	villeNodeId = atts.getValue("ano:node-id");
    	}
    }

    /**
     * Vérification de l'adresse de l'agent à la fin de chaque paye individuelle.
     */
    @Override
    public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, final String xpath) throws SAXException
    {
        if (xpath.endsWith(ON_RETURN_ANOMALIES)) // Test si fin de PayeIndivMensuel
		{
    		ArrayList<Node> nodes = new ArrayList<Node>();
    		// An empty value counts as not filled in and is skipped. Otherwise the length is
    		// counted in Java chars with spaces included, so "A" fails while " A" passes.
    		if (!"".equals(adr1) && adr1.length() < 2)
    		{
    			nodes.add(new Node(adr1NodeId));
    		}
    		if (!"".equals(adr2) && adr2.length() < 2)
    		{
    			nodes.add(new Node(adr2NodeId));
    		}
    		if (!"".equals(adr3) && adr3.length() < 2)
    		{
    			nodes.add(new Node(adr3NodeId));
    		}
    		// The postal code has only a lower bound and its characters are not checked: "7500" (4
    		// chars) fails, while "75000" and any longer value pass.
    		if (!"".equals(cp) && cp.length() < 5)
    		{
    			nodes.add(new Node(cpNodeId));
    		}
    		// Ville gets the same 2-character minimum as the address lines.
    		if (!"".equals(ville) && ville.length() < 2)
    		{
    			nodes.add(new Node(villeNodeId));
    		}
    		
    		// With Adr1 = "A" and CP = "123", nodes holds two entries and a single anomaly lists
    		// both.
    		if (nodes.size() > 0)
        	{
    			
	        	String msg = this.getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
				// For year A, month M and matricule X, ##PAYE## becomes A / M / X; the path key
				// below uses the same values joined by hyphens.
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
				
				// The anomaly points at the pay through payeNodeId and at each failing field
				// through these nodes.
				ano.addAll(nodes);
				anos.add(ano);
        	}
			// When every address test passes, this returns an empty list rather than null.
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
    	// The simple name PAY19 is also the key used to look up the control's message, rule and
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

/*
 * Checks that the name of the file being parsed matches a name built from the pay document's own
 * header. As the parser walks the document, startElement stores the node id of the DocumentPaye
 * element and the V attributes of its Annee, Mois and Employeur/Siret children in fields. On the
 * closing DocumentPaye tag, endElement assembles the expected name from those fields and compares
 * it with getFileName(). The header children close before their parent, so the stored values are
 * complete when the comparison runs. A mismatch yields a single anomaly carrying both the actual
 * and the expected name.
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
 * "le nom du fichier support de la demande doit avoir une structure déterminée".
 * <p>
 * La structure attendue est : ##SIRET-ET##-##ANNEE-DEMANDE##-ETAT_PAYE-##MOIS-EXERCICE##.xhl
 * </p>
 * 
 */
public class PAY17 extends AbstractUnitControl
{

    /**
     * Logger for this class
     */
    private static final Logger logger = Logger.getLogger(PAY17.class);

    /**
     * Chaine identifiant le contrôle.
     */
    public final static transient String CTRL_ID
            = PAY17.class.getSimpleName();

    /**
     * liste des anomalies éventuelles de ce template.
     */
    private ArrayList<ControlReturn> anos= new ArrayList<ControlReturn>();

    /******************************************************
     * *********** DECLARATION DES CHEMINS *****************
     *******************************************************/
    private static final String ON_RETURN_ANOMALIES = "DocumentPaye/";
    /**
     * Paths end with a slash and are matched with endsWith, so an element qualifies whenever its
     * path ends in these segments.
     */
    private static final String CHEMIN_PK_ANNEE = "DocumentPaye/Annee/";
    private static final String CHEMIN_PK_MOIS = "DocumentPaye/Mois/";
    private static final String CHEMIN_SIRET = "DocumentPaye/Employeur/Siret/";

    /**
     * Filled by startElement and read by endElement; they start empty, so a header element that
     * never appears leaves an empty segment in the expected name.
     */
    private String refNodeId = "";
    private String pk_annee = "";
    private String pk_mois = "";
    private String pk_siret = "";

    /**
     * Placeholders in the control's HTML message, replaced by the actual and the expected file
     * names.
     */
    private static final String REPLACE_FICHIER = "##FICHIER##";
    private static final String REPLACE_CORRECT_FICHIER = "##CORRECT_FICHIER##";

    /**
     * Initialisation du contrôle.
     * Cet événement sera toujours appelé en début d'analyse du fichier xml.
     */
    @Override
    public void startDocument() throws SAXException
    {
        logger.info("In " + CTRL_ID);
    }

    /**
     * Lecture de l'année, du mois et du SIRET de l'en-tête.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts, final String xpath) throws SAXException
    {
    	// The DocumentPaye node id is kept so the anomaly can point at the whole document.
    	if (xpath.endsWith(ON_RETURN_ANOMALIES))
    	{
    		refNodeId = atts.getValue("ano:node-id");
    	}
    	else if (xpath.endsWith(CHEMIN_PK_ANNEE))
    	{
    		pk_annee = atts.getValue("V");
    	}
    	else if (xpath.endsWith(CHEMIN_PK_MOIS))
    	{
    		pk_mois = atts.getValue("V");
    	}
    	else if (xpath.endsWith(CHEMIN_SIRET))
    	{
    		pk_siret = atts.getValue("V");
    	}
    }

    /**
     * Vérification du nom du fichier à la fin du document Paye.
     */
    @Override
    public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, final String xpath) throws SAXException
    {
    	// Stays null unless the closing DocumentPaye tag finds a wrong name, so callers get null
    	// for every other element and for a correctly named file.
    	ArrayList<ControlReturn> res = null;
    	if (xpath.endsWith(ON_RETURN_ANOMALIES)) // Test si fin de DocumentPaye
		{
    		boolean erreur = false;
    		// For SIRET S, year A and month M the expected name is S-A-ETAT_PAYE-M.xhl; the
    		// comparison below is exact and case-sensitive, so any other separator, case or
    		// extension fails.
    		String idealFileName = pk_siret + "-" + pk_annee + "-ETAT_PAYE-" + pk_mois + ".xhl";

    		if (!idealFileName.equals(getFileName()))
			{
				erreur = true;
			}

			if (erreur)
			{
				// The message template comes from the control definition registered under CTRL_ID;
				// String.replace substitutes every occurrence of each placeholder.
				String msg = this.getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
				msg = msg.replace(REPLACE_FICHIER, getFileName());
				msg = msg.replace(REPLACE_CORRECT_FICHIER, idealFileName);
				
				// The same fresh id names the anomaly and is passed as the anoId XSL parameter,
				// which keeps the two linked.
				String anoId = IdGenerator.nextId();
				String libelleLien = "";
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("elementId", "Paye");
				xslParams.put("browser-destination", "internal");
				xslParams.put("anoId", anoId);
				// The path argument is null here, unlike the per-pay controls, because the anomaly
				// concerns the document as a whole.
				Anomalie ano = new Anomalie(anoId, 
						this.getDocumentModel().getControlById(CTRL_ID).getId(),
		    			this.getDocumentModel().getControlById(CTRL_ID).getLibelle(),
		    			this.getDocumentModel().getDocumentId(),
		    			"etatPaye",
		    			"payeIndivMensuel",
		    			refNodeId,
		    			localName,
		    			libelleLien,
		    			msg,
		    			this.getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
		    			this.getDocumentModel().getControlById(CTRL_ID).getSeverity(),
		    			null,
		    			xslParams);
				ano.addNode(new Node(refNodeId));
				// anos is created once per instance and only appended to here, so the returned
				// list holds every anomaly this instance has added so far.
				anos.add(ano);
				res = anos;
			}
		}
        return res;
    }

    /**
     * The remaining SAX callbacks are left empty: the check needs only element starts and ends.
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
    	// The simple name PAY17 is also the key used in endElement to look up the control's
    	// message, rule and severity.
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

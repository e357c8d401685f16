/*
 * Raises MDEP27 for each LigneDePiece where TVAIntraCom is 1 or true and an MtTVA element is also
 * present, pointing the anomaly at that MtTVA node. startElement records the bordereau and piece
 * identifiers and the two line values. endElement checks them at each line end, resets them, and
 * returns the Piece's anomaly list at each Piece end. startDocument must run before any element
 * event because it sets the Piece path that both handlers test.
 */
package fr.quanenix.finances.cp.obmevo.controls.pesv2.dep;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * DEP09 :
 * Lorsque la pièce est soumise à la TVA IntraCom, le Montant de TVA ne doit pas être saisi (=> anomalie MDEP27).
 */
public class DEP09 extends ControlUtilsPes
{
	private static final Logger logger = Logger.getLogger(DEP09.class);
	public static final transient String CTRL_ID = DEP09.class.getSimpleName();
	/**
	 * The same list instance is returned at every Piece end and cleared at the next Piece start.
	 */
	private final ArrayList <ControlReturn> anos = new ArrayList <ControlReturn>();
	
	private MessagesProvider messageAnomalie;
	
	private int compteurAnos = 0;

	/**
	 * Set by startDocument; the element handlers pass it to endsWith, so they need startDocument
	 * to have run first.
	 */
	private static String ON_RETURN_ANOMALIE = null;
	
	private String exercice;
	private String idBordereau;
	private String typeBordereau;
	private String idPce;
	
	private String tvaIntraCom = "";
	private String montantTvaNodeId = "";
	/**
	 * Line state filled by startElement and reset after each line's check in endElement.
	 */
	private boolean mtTvaPresent = false;
	
	private static final String CHEMIN_LIGNEPIECE_TVA_INTRA_COM = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/TVAIntraCom/";
	private static final String CHEMIN_LIGNEPIECE_MT_TVA = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/MtTVA/";
	
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException {
		logger.info(CTRL_ID + " : D\u00e9but du controle.");
		
		messageAnomalie = getMessagesProvider();
		this.setStatusControle(2);		
		ON_RETURN_ANOMALIE = "/PES_DepenseAller/Bordereau/Piece/";
	}
	
	
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes, java.lang.String)
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts, String xpath) throws SAXException
	{
		if (xpath.endsWith(ON_RETURN_ANOMALIE))
			anos.clear();
		
		// blocBordereau
		if (xpath.endsWith("/Bordereau/BlocBordereau/Exer/"))
		{
			exercice = atts.getValue("V");
		}
		if (xpath.endsWith("/Bordereau/BlocBordereau/IdBord/"))
		{
			idBordereau = atts.getValue("V");
		}
		if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/"))
		{
			typeBordereau = atts.getValue("V");
		}
		
		// BlocPiece
		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/IdPce/"))
		{
			idPce = atts.getValue("V");
		}
		
		// Ligne de Piece
		if (xpath.endsWith(CHEMIN_LIGNEPIECE_TVA_INTRA_COM))
		{
			tvaIntraCom = atts.getValue("V");
		}
		
		if (xpath.endsWith(CHEMIN_LIGNEPIECE_MT_TVA))
		{
			// Only presence counts: an MtTVA triggers the anomaly whatever its value.
			mtTvaPresent = true;
			montantTvaNodeId = atts.getValue("ano:node-id");
		}
	}
	
	
	@Override
	public ArrayList <ControlReturn> endElement(String uri, String localName, String qName, String xpath) throws SAXException {

		if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/"))
		{
			// Example: TVAIntraCom V="true" with an MtTVA on the same line gives one MDEP27, while
			// V="0" or no TVAIntraCom gives none.
			if ((tvaIntraCom.equals("1") || tvaIntraCom.equals("true")) && mtTvaPresent)
			{
				anos.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, true,
					exercice, typeBordereau, idBordereau, "MDEP27", montantTvaNodeId, "Piece", idPce));
			}
			// Reset after the check so the next line starts without this line's values.
			tvaIntraCom = ""; // Initialisation
			montantTvaNodeId = ""; // Initialisation
			mtTvaPresent  = false;
		}
		
		if (xpath.endsWith(ON_RETURN_ANOMALIE))
		{
			// Status 2 from startDocument becomes 0 at the first Piece end.
			if (this.getStatusControle() == 2)
				this.setStatusControle(0);
			
			compteurAnos += anos.size();
			return anos;
		}
		return null;
	}
	
	@Override
	public void setDocumentLocator(Locator locator) {}

	@Override
	public void endDocument() throws SAXException {
		logger.info(new StringBuilder(CTRL_ID).append(" : Fin du controle. ").append(compteurAnos).append(" anomalie(s).").append(" Statut : ").append(vStatuts[this.getStatusControle()]));
	}

	@Override
	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {}

	@Override
	public void endPrefixMapping(String prefix, String xpath) throws SAXException {}

	@Override
	public void characters(char[] ch, int start, int length, String xpath) throws SAXException { /* default behavior */ }

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException { /* default behavior */ }

	@Override
	public void processingInstruction(String target, String data, String xpath) throws SAXException { /* default behavior */ }

	@Override
	public void skippedEntity(String name, String xpath) throws SAXException { /* default behavior */ }

	@Override
	public void setParameters(Hashtable<String, Object> params) {}

	@Override
	public String getControlId() {
		return CTRL_ID;
	}
}

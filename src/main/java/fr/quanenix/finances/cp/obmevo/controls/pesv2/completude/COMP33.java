/*
 * Scans a revenue stream one event at a time, with each element identified by its slash-terminated
 * xpath, and lowers the control status from 2 to 0 when a matching piece line closes. startElement
 * keeps the latest TypBord, TypPce, NatPce and line Nature codes from their V attributes.
 * endElement tests them at the end of each LigneDePiece under PES_RecetteAller, and endDocument
 * logs the vStatuts label for the final status.
 */
package fr.quanenix.finances.cp.obmevo.controls.pesv2.completude;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class COMP33 extends ControlUtilsPes
{
	private static final Logger logger = Logger.getLogger(COMP33.class);
	public static final transient String CTRL_ID = COMP33.class.getSimpleName();
	private String typeBordereau = "";
	private String typPce = "";
	private String natPce = "";
	private String nature = "";
	/**
	 * Nature is read under InfoLignePiece, one path level below the line block.
	 */
	private static final String CHEMIN_LIGNEPIECE_NATURE = "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePiece/Nature/";

	public void startDocument() throws SAXException
	{
		logger.info(CTRL_ID + " : Début du controle.");
		setStatusControle(2);
	}

	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
			throws SAXException
	{

		if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/"))
			typeBordereau = atts.getValue("V");

		// Piece codes sit directly under BlocPiece here, with no InfoPce level, so these suffixes
		// differ from the spending ones.
		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/TypPce/"))
			typPce = atts.getValue("V");

		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/NatPce/"))
			natPce = atts.getValue("V");

		if (xpath.endsWith(CHEMIN_LIGNEPIECE_NATURE))
			nature = atts.getValue("V");
	}

	public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
			throws SAXException
	{

		// Each line is tested with its own Nature. Example: TypBord 01, TypPce 04, NatPce 02 and
		// Nature 1068 match on the 106 prefix; Nature 1016 does not.
		if (xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/LigneDePiece/")
				&& typeBordereau.equals("01")
				&& typPce.equals("04")
				&& natPce.equals("02")
				&& nature.startsWith("106"))
		{

			setStatusControle(0);
		}

		// Always null; only the status shows the outcome.
		return null;
	}

	public void setDocumentLocator(Locator locator)
	{
	}

	public void endDocument() throws SAXException
	{
		logger.info(
				new StringBuilder(CTRL_ID).append(" : Fin du controle. Statut : ").append(vStatuts[getStatusControle()]));
	}

	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException
	{
	}

	public void endPrefixMapping(String prefix, String xpath) throws SAXException
	{
	}

	public void characters(char[] ch, int start, int length, String xpath) throws SAXException
	{
	}

	public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException
	{
	}

	public void processingInstruction(String target, String data, String xpath) throws SAXException
	{
	}

	public void skippedEntity(String name, String xpath) throws SAXException
	{
	}

	public void setParameters(Hashtable<String, Object> params)
	{
	}

	@Override
	public String getControlId()
	{
		return CTRL_ID;
	}

}

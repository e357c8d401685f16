/*
 * Scans a spending stream one event at a time, with each element identified by its
 * slash-terminated xpath, and lowers the control status from 2 to 0 when a matching Piece closes.
 * startElement keeps the latest TypBord, TypPce and NatPce codes from their V attributes and flags
 * an IdMarche link inside the current Piece. endElement tests these values at each Piece end, and
 * endDocument logs the vStatuts label for the final status.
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

public class COMP27 extends ControlUtilsPes
{
	private static final Logger logger = Logger.getLogger(COMP27.class);
	/**
	 * Simple class name, so renaming the class changes the id that getControlId returns and that
	 * the logs show.
	 */
	public static final transient String CTRL_ID = COMP27.class.getSimpleName();
	private String typeBordereau = "";
	private String typPce = "";
	private String natPce = "";
	private boolean idMarche = false;

	private static final String CHEMIN_IDMARCHE = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/LiensIdent/IdMarche/";

	public void startDocument() throws SAXException
	{
		logger.info(CTRL_ID + " : Début du controle.");
		setStatusControle(2);
	}

	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
			throws SAXException
	{

		// Cleared at each Piece start so that an IdMarche seen in an earlier Piece cannot make
		// this one match.
		if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/"))
			idMarche = false;

		if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/"))
			typeBordereau = atts.getValue("V");

		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/TypPce/"))
			typPce = atts.getValue("V");

		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/NatPce/"))
			natPce = atts.getValue("V");

		if (xpath.endsWith(CHEMIN_IDMARCHE))
			idMarche = true;
	}

	public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
			throws SAXException
	{

		// Tested at Piece end, so an IdMarche under any of its lines counts. Example: TypBord 01,
		// TypPce 09, NatPce 12 and one IdMarche set status 0, and no shown code raises it back.
		if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/")
				&& typeBordereau.equals("01")
				&& typPce.equals("09")
				&& (natPce.equals("01")
						|| natPce.equals("02")
						|| natPce.equals("12")
						|| natPce.equals("13")
						|| natPce.equals("14"))
				&& idMarche)
		{
			setStatusControle(0);
		}
		// No result list is built; the outcome lives only in the status.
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

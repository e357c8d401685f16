/*
 * Scans a spending stream one event at a time, with each element identified by its
 * slash-terminated xpath, and lowers the control status from 2 to 0 when a matching Piece closes.
 * startElement keeps the latest TypBord, TypPce and NatPce codes and the latest line Nature, all
 * from V attributes, and flags an IdActif link inside the current Piece. endElement tests them
 * when each Piece ends, and endDocument logs the vStatuts label for the final status.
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

public class COMP28 extends ControlUtilsPes
{
	private static final Logger logger = Logger.getLogger(COMP28.class);
	public static final transient String CTRL_ID = COMP28.class.getSimpleName();
	private String typeBordereau = "";
	private String typPce = "";
	private String natPce = "";
	private boolean idActif = false;
	/**
	 * Nature code of the most recently started line. It is not cleared between Pieces, so a Piece
	 * without lines is tested with the previous Piece's value.
	 */
	private String nature = "";

	private static final String CHEMIN_LIGNEPIECE_NATURE = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/Nature/";
	private static final String CHEMIN_IDACTIF = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/LiensIdent/IdActif/";

	public void startDocument() throws SAXException
	{
		logger.info(CTRL_ID + " : Début du controle.");
		setStatusControle(2);
	}

	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
			throws SAXException
	{

		// Only the IdActif flag is reset per Piece; the codes keep their last values.
		if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/"))
			idActif = false;

		if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/"))
			typeBordereau = atts.getValue("V");

		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/TypPce/"))
			typPce = atts.getValue("V");

		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/NatPce/"))
			natPce = atts.getValue("V");

		if (xpath.endsWith(CHEMIN_IDACTIF))
			idActif = true;

		if (xpath.endsWith(CHEMIN_LIGNEPIECE_NATURE))
			nature = atts.getValue("V");
	}

	public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
			throws SAXException
	{

		// With several lines, only the last Nature read decides the prefix test. Example: TypBord
		// 01, TypPce 01, NatPce 03, an IdActif link and Nature 2183 pass, while Nature 6541 fails.
		if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/")
				&& typeBordereau.equals("01")
				&& typPce.equals("01")
				&& natPce.equals("03") && idActif
				&& (nature.startsWith("20") || nature.startsWith("21")))
		{

			setStatusControle(0);
		}
		// Always null; the result is carried by the status alone.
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

/*
 * Scans a spending stream one event at a time, with each element identified by its
 * slash-terminated xpath, and lowers the control status from 2 to 0 when a Piece closes with
 * matching codes. startElement keeps the latest TypBord, TypPce and NatPce values from their V
 * attributes, and endElement checks them at each Piece end. endDocument logs the vStatuts label
 * for the final status.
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

public class COMP32 extends ControlUtilsPes
{
	private static final Logger logger = Logger.getLogger(COMP32.class);
	public static final transient String CTRL_ID = COMP32.class.getSimpleName();
	/**
	 * Set from the latest TypBord seen. The suffix test accepts it under any root, while the
	 * Piece-end test needs the PES_DepenseAller root.
	 */
	private String typeBordereau = "";
	private String typPce = "";
	private String natPce = "";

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

		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/TypPce/"))
			typPce = atts.getValue("V");

		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/NatPce/"))
			natPce = atts.getValue("V");
	}

	public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
			throws SAXException
	{

		// Example: TypBord 03, TypPce 11 and NatPce 14 set status 0, while TypBord 01 with the
		// same piece codes leaves the status unchanged.
		if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/")
				&& typeBordereau.equals("03")
				&& typPce.equals("11")
				&& (natPce.equals("01")
						|| natPce.equals("02")
						|| natPce.equals("14")))
		{

			setStatusControle(0);
		}

		// Always null; the result is carried only by the status.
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

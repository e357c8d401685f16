/*
 * Logs SAX parse problems through SLF4J instead of throwing them: error and fatalError log at
 * error level, warning at warn level, each message prefixed with the label from setTypeDocument
 * and the line number. Because none of them rethrows, whether parsing goes on after a problem is
 * left to the parser.
 */
package fr.quanenix.finances.cp.dsc.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class DSCErrorHandler extends DefaultHandler {
	Logger logger = LoggerFactory.getLogger(DSCErrorHandler.class);
	/**
	 * Empty until setTypeDocument is called, so earlier messages begin with " : Ligne".
	 */
	private String typeOfDocument = "";

	public DSCErrorHandler() {
		super();
	}

	public void startDocument() throws SAXException {
	}

	public void error(SAXParseException e) throws SAXException {
		logger.error(typeOfDocument + " : Ligne " + e.getLineNumber() + " : " + e.getLocalizedMessage(), e);

	}

	public void fatalError(SAXParseException e) throws SAXException {
		logger.error(typeOfDocument + " : Ligne " + e.getLineNumber() + " : " + e.getMessage(), e);
	}

	public void warning(SAXParseException e) throws SAXException {

		logger.warn(typeOfDocument + " : Ligne " + e.getLineNumber() + " : " + e.getMessage(), e);
	}

	public void setTypeDocument(String s) {
		typeOfDocument = s;
	}
}

/*
 * Receives SAX validation callbacks and treats every error, fatal error and warning alike as
 * making the document invalid. Each callback logs the message, then logError strips its leading
 * code, turns any braced list into HTML list markup, appends it to the validation buffer and bumps
 * the counter. isXmlvalid and getErrors expose the results afterwards.
 */
package fr.quanenix.finances.cp.dsc.validation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects and logs XML schema validation errors.
 */
public class XmlValidatorSchemaHandler extends DefaultHandler {

	public StringBuffer validation;

	private int nbErrorsLogged = 0;
	public static final int MAX_ERRORS = 2;

	/**
	 * Starts true and only ever becomes false, on the first callback of any kind.
	 */
	private boolean xmlvalid = true;

    private static Logger logger = LoggerFactory.getLogger(XmlValidatorSchemaHandler.class);

	public XmlValidatorSchemaHandler() {
		validation = new StringBuffer();
	}

	@Override
	public void error(SAXParseException e) throws SAXException {
		// Keeps the text from two characters past the first colon, so 'cvc-x: The value...'
		// becomes 'The value...'; with no colon, indexOf gives -1 and only the first character is
		// dropped.
		logger.error("Line : " + e.getLineNumber() + " : " + e.getMessage().substring(e.getMessage().indexOf(":") + 2, e.getMessage().length()));
		logError(e);
		xmlvalid = false;
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		logger.error("Line : " + e.getLineNumber() + " : " + e.getMessage().substring(e.getMessage().indexOf(":") + 2, e.getMessage().length()));
		logError(e);
		xmlvalid = false;
	}

	@Override
	public void warning(SAXParseException e) throws SAXException {
		logger.error("Line : " + e.getLineNumber() + " : " + e.getMessage().substring(e.getMessage().indexOf(":") + 2, e.getMessage().length()));
		logError(e);
		xmlvalid = false;
	}

	public boolean isXmlvalid() {
		return xmlvalid;
	}

	private void logError(SAXParseException e) {
		
		
		    String msg = e.getMessage().substring(e.getMessage().indexOf(":") + 2, e.getMessage().length());
		    msg = formatMessage(msg);
		    String err = new StringBuilder("\n - ").append(msg).toString();
			logger.error(err);
			// Each entry is stored as a newline, ' - ', the formatted message and another newline.
			validation.append(err).append("\n");
			
			setNbErrorsLogged(getNbErrorsLogged() + 1);
	}
    
    /**
     * Formatte des messages SAX pour les afficher a l'utilisateur à l'aide de balises html.
     * @param msg
     * @return msg formatté
     */
    protected static String formatMessage(String msg) {
    		// Only the first '{' and the '}' after it are handled: 'one of {a,b}.' becomes 'one of
    		// <ul><li>a</li><li>b</li></ul>.'; split keeps spaces after commas, and a '{' with no
    		// later '}' makes substring(0, -1) throw.
    		StringBuilder b = new StringBuilder();
    		int ix = msg.indexOf("{");
    		if (ix >= 0) {
    			b.append(msg.substring(0, ix));
    			String s = msg.substring(ix+1);
    			int ix2 = s.indexOf("}");
    			String fin = s.substring(ix2+1);
    			s = s.substring(0, ix2);
    			b.append("<ul>");
    			for (String item : s.split(",") ) {
    				b.append("<li>").append(item).append("</li>");
    			}
    			b.append("</ul>").append(fin);
    		} else {
    			b.append(msg);
    		}
    		return b.toString();
    }

	public String getErrors() {
		return validation.toString();
	}

	/**
	 * @return Returns the nbErrorsLogged.
	 */
	public int getNbErrorsLogged() {
		return nbErrorsLogged;
	}

	/**
	 * @param nbErrorsLogged
	 *            The nbErrorsLogged to set.
	 */
	public void setNbErrorsLogged(final int nbErrorsLogged) {
		this.nbErrorsLogged = nbErrorsLogged;
	}
}

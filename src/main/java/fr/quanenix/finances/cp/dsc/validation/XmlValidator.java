/*
 * Checks one XML file against an XSD schema and returns a boolean verdict. validate builds a JAXP
 * Schema from the XSD and attaches a fresh XmlValidatorSchemaHandler as error handler. It streams
 * the XML through the validator, then asks the handler whether anything was reported; any
 * exception leaves the result false.
 */
package fr.quanenix.finances.cp.dsc.validation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Validates an XML document against an XSD schema.
 */
public class XmlValidator {

    private static Logger logger = LoggerFactory.getLogger(XmlValidator.class);

	private File xmlFile;
	private File xsdFile;
	private String versionSchema;
	
	/**
	 * Holds the outcome of the latest validate call, the same value it returns; it is false until
	 * a validation succeeds.
	 */
	public boolean xmlValide = false;

	/**
	 * Primary constructor.<br/>
	 * Takes the XML and XSD files to check.
	 */
	public XmlValidator(File xmlFile, File xsdFile, String versionSchema) {
		super();
		this.xmlFile = xmlFile;
		this.xsdFile = xsdFile;
		this.versionSchema = versionSchema;
	}

	public boolean validate() {
		
		// Reset first so that a call ending in an exception returns false rather than an earlier
		// run's result.
		xmlValide = false;
		
		try (FileInputStream fis = new FileInputStream(xmlFile)) {
			// JAXP
			XmlValidatorSchemaHandler vsh = new XmlValidatorSchemaHandler();
			SchemaFactory xmlsf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			logger.debug("using schema " + xsdFile);
			Schema schema = xmlsf.newSchema(xsdFile);
			Validator validateur = schema.newValidator();
			logger.debug("schema validator: " + validateur.getClass().getName());
			validateur.setErrorHandler(vsh);
			// Block external DTDs and entities referenced by the validated document
			try {
				// An empty string allows no protocol for external DTD or schema references; a
				// validator lacking these properties throws, which is only logged, and validation
				// goes on without the restriction.
				validateur.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				validateur.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			} catch (SAXException ex) {
				logger.debug("external access restriction not supported: " + ex.getMessage());
			}

			logger.info("Validation du DocumentBudgetaire face au schema " + versionSchema + " ...");
			// The handler's callbacks return without throwing, so reported problems don't end this
			// call; the verdict is read from the handler afterwards.
			validateur.validate(new StreamSource(fis));

			if (vsh.isXmlvalid()) {
				xmlValide = true;
				logger.info("Le document budgetaire est conforme a la version " + versionSchema + " du schema.");
			} else {
				xmlValide = false;
				logger.error("Le document budgetaire n'est pas conforme a la version " + versionSchema + " du schema !!!");
			}

		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
		} catch (SAXException ex) {
			logger.error(ex.getMessage(), ex);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return xmlValide;
	}
}

/*
 * Copies a manifest XML file into a temporary file, wrapped in a manifeste-info root whose
 * manifeste-file child carries the import date, the file date and the file name. Every conformite
 * element and its content are left out, and comments are dropped. importFile hands this copy to
 * the parent importer instead of the original and keeps it in a field. done() then deletes the
 * copy, so each import should be followed by done().
 */
package fr.quanenix.finances.dgfip.obmevo.manifeste2;

import fr.quanenix.finances.cp.utils.PropertiesExpansion;
import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.FileInfo;
import fr.quanenix.finances.dgfip.obmevo.importers.DefaultImporter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Importeur de manifestes
 */
public class ManifesteImporter extends DefaultImporter {

	
	private static Logger LOGGER = LoggerFactory.getLogger(ManifesteImporter.class);
	
	/**
	 * Holds only the copy from the latest importFile call, so if a second import runs before
	 * done(), the earlier copy is no longer referenced.
	 */
	File outputTmpFile;
	
	public ManifesteImporter(ObmevoUser user, PropertiesExpansion expansion) {
		super(user, expansion);
	}

	/**
	 * {@inheritDoc}
	 * @see fr.quanenix.finances.dgfip.obmevo.importers.DefaultImporter#importFile(java.io.File)
	 */
	@Override
	protected FileInfo importFile(File file) throws Exception {
		// wrapFile returns null after any read, parse or write failure, and that null becomes an
		// IOException here.
		File wrapped = wrapFile(file);
		if(wrapped == null)
			throw new IOException("ce n'est pas un manifeste lisible");
		// Stored before the parent import runs, so done() can delete the copy even if that import
		// throws.
		outputTmpFile = wrapped;
		
		// The parent sees manifeste-info and manifeste-file as outer elements, with the source
		// root nested inside manifeste-file.
		return super.importFile(wrapped);
	}

	/**
	 * {@inheritDoc}
	 * @see fr.quanenix.finances.dgfip.obmevo.importers.Importer#done()
	 */
	@Override
	public void done() {
		try {
			// If no import ran, outputTmpFile is null, and the resulting exception is swallowed so
			// super.done() is still reached.
			outputTmpFile.delete();
		}
		catch(Exception e) {}
		outputTmpFile = null;
		
		super.done();
	}

	/**
	 * Recopie le manifeste dans un fichier temporaire, enveloppé dans
	 * un élément manifeste-info, sans les éléments de conformité.
	 */
	private File wrapFile(File file) {
		LOGGER.debug("wrap file {}", file.getAbsolutePath());
		File ret = null;
		PrintWriter pw = null;
		boolean ok = false;
		try {
			ret = File.createTempFile("manifeste-info", ".xml");
			pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(ret), "UTF-8")));
			XMLWriter xw = new XMLWriter(pw, OutputFormat.createPrettyPrint());
			xw.startDocument();
			SAXParserFactory spf = FactoryProvider.getSaxParserFactory();
			SAXParser parser;
			Attributes atts;
			
			xw.startElement("", "manifeste-info", "manifeste-info", new AttributesImpl());
			{
				parser = spf.newSAXParser();
				// Both dates use the default locale's date-time format. file-date comes from
				// lastModified, and name is the bare file name without its directory.
				atts = new AttributesImpl();
				((AttributesImpl) atts)
					.addAttribute (
						"", 
						"import-date", 
						"import-date", 
						"CDATA",
						SimpleDateFormat.getDateTimeInstance().format(new Date())
					);
				((AttributesImpl) atts)
					.addAttribute(
						"", 
						"file-date", 
						"file-date", 
						"CDATA",
						SimpleDateFormat.getDateTimeInstance().format(new Date(file.lastModified()))
					);
				((AttributesImpl) atts)
					.addAttribute(
						"", 
						"name", 
						"name", 
						"CDATA",
						file.getName()
					);
				xw.startElement("", "manifeste-file", "manifeste-file", atts);
				// The handler writes each SAX event straight into xw, so the source elements land
				// inside manifeste-file in document order.
				parser.parse(file, new DefaultHandler2() {
					XMLWriter w = xw;
					// True while copying, and false from a conformite start tag through its
					// matching end tag.
					boolean normal = true;
					
					@Override
					public void characters(char[] ch, int start, int length)
							throws SAXException {
						// While skipping, text is dropped too: copying resumes only after the
						// conformite end tag, so the copy stays balanced.
						if(normal)
							w.characters(ch, start, length);
					}

					@Override
					public void comment(char[] ch, int start, int length) throws SAXException {
						// on ne conserve pas les commentaires lors de l'extraction
					}

					@Override
					public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
						if(normal)
							w.characters(ch, start, length);
					}

					@Override
					public void startElement(String uri, String localName,
							String qName, Attributes attributes)
							throws SAXException {
						// on n'exporte pas les conformité
						normal = ("conformite".equals(qName) ? false : normal); 
						
						if(normal)
							w.startElement(uri, localName, qName, attributes);
					}

					@Override
					public void endElement(String uri, String localName,
							String qName) throws SAXException {
						if(normal)
							w.endElement(uri, localName, qName);
						// This check comes after the write test, so the conformite end tag is
						// dropped as well.
						if("conformite".equals(qName)) {
							normal = true;
						}
					}
					
					
				});
				xw.endElement("", "manifeste-file", "manifeste-file"); xw.flush();
			}
			
			xw.endElement("", "manifeste-info", "manifeste-info");
		
			xw.endDocument(); xw.flush();
			xw.close();
			pw.close();
			// Set only once the whole document has been written and closed. The finally block uses
			// it to decide whether to keep the file.
			ok = true;
		}
		catch (IOException e) {
			// Errors are logged; the partial temporary file is deleted and null is returned.
			LOGGER.error("wrapFile Exception", e);
		} catch (ParserConfigurationException e) {
			LOGGER.error("wrapFile Exception", e);
		} catch (SAXException e) {
			LOGGER.error("wrapFile Exception", e);
		} finally {
			if(pw != null)
				pw.close();
			// The finally block also runs when an unchecked exception escapes, so no partial copy
			// is left behind in that case either.
			if(!ok && ret != null) {
				ret.delete();
				ret = null;
			}
		}
		return ret;
	}
}

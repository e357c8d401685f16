package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshalParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Charge les définitions de documents : chaque fichier *.xml des répertoires donnés dont la racine
 * est &lt;document&gt;. Les XSL d'un document sont relatives au répertoire de son fichier.
 */
public class Loader {

	private static final Logger logger = Logger.getLogger (Loader.class);

	/** répertoire des définitions livrées, dans le class path */
	public static final String DEFAULT_DIRECTORY = "documents-def";

	private static DocumentsModel documents = null;

	protected Loader () {
		super ();
	}

	/**
	 * Les définitions des répertoires donnés (séparés par ; ou ,), qui deviennent celles par
	 * défaut ; avec null, les définitions déjà chargées, sinon celles livrées avec le programme.
	 */
	public static synchronized DocumentsModel getDocumentsInfos (String dirs)
			throws SAXException, ParserConfigurationException, IOException {
		if (dirs == null) {
			if (documents == null) {
				documents = new Loader ().__loadConfigFromFiles (defaultDirectory ());
			}
		} else {
			documents = new Loader ().__loadConfigFromFiles (dirs);
		}
		return documents;
	}

	private static String defaultDirectory () throws IOException {
		URL url = Loader.class.getClassLoader ().getResource (DEFAULT_DIRECTORY);
		if (url == null || !"file".equals (url.getProtocol ())) {
			throw new IOException ("définitions de documents introuvables dans le class path : " + url);
		}
		try {
			return new File (url.toURI ()).getAbsolutePath ();
		} catch (URISyntaxException e) {
			throw new IOException (e);
		}
	}

	/** vrai si la racine du fichier est &lt;document&gt; (sans espace de noms) */
	private static boolean isDefinition (File f) throws IOException {
		try (InputStream is = new FileInputStream (f)) {
			XMLStreamReader reader = XMLInputFactory.newInstance ().createXMLStreamReader (is);
			try {
				reader.nextTag ();
				return DocumentModel.QN.getLocalPart ().equals (reader.getLocalName ())
						&& (reader.getNamespaceURI () == null || reader.getNamespaceURI ().length () == 0);
			} finally {
				reader.close ();
			}
		} catch (XMLStreamException e) {
			throw new IOException (f + " : " + e.getMessage (), e);
		}
	}

	/** charge les définitions des répertoires donnés, sans toucher à celles par défaut */
	protected DocumentsModel __loadConfigFromFiles (String dirs) throws SAXException, ParserConfigurationException, IOException {
		DocumentsModel ret = new DocumentsModel ();
		DocumentsMapping mapping = new DocumentsMapping ();
		for (String dir : dirs.split ("[;,]")) {
			if (dir.trim ().length () == 0) {
				continue;
			}
			File directory = new File (dir.trim ());
			File[] files = directory.listFiles ((d, name) -> name.endsWith (".xml"));
			if (files == null) {
				throw new IOException ("répertoire de définitions illisible : " + directory);
			}
			Arrays.sort (files);
			for (File f : files) {
				if (!isDefinition (f)) {
					continue;
				}
				XmlMarshalParser parser = new XmlMarshalParser (mapping, false);
				try {
					parser.parse (f);
				} catch (SAXException e) {
					throw new SAXException (f + " : " + e.getMessage (), e);
				}
				DocumentModel dm = (DocumentModel) parser.getMarshallable ();
				dm.setBaseDirectory (directory.getAbsolutePath ());
				ret.addDocument (dm);
				logger.debug ("document " + dm.getId () + " lu dans " + f);
			}
		}
		ret.resolveExtensions ();
		return ret;
	}
}

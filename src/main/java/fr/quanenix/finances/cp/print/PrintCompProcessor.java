/*
 * Command-line front end that turns parsed arguments into properties and runs one PDF generation.
 * The constructor sets up the cache directory. When an XHTML output directory is configured, it
 * also creates that directory, turns on returning intermediate files and enables optional zipping.
 * run then takes the input and output names from the properties, fills in the download timeout
 * default, and delegates to GeneratePDFUtils with the same Properties object. A WorkUpdate set
 * before run receives the progress reports.
 */
package fr.quanenix.finances.cp.print;

import com.lowagie.text.DocumentException;

import fr.quanenix.finances.cp.print.utils.Constants;
import fr.quanenix.finances.cp.print.utils.WorkUpdate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.DigestException;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import net.sf.saxon.s9api.SaxonApiException;

import nu.xom.ParsingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Print-Comp : generates PDF from XML
 * 
 */
public class PrintCompProcessor {
	private static final Logger log = LoggerFactory.getLogger(PrintCompProcessor.class);
	private static final String VERSION = "print-comp.version";
	/**
	 * Both limits are passed unchanged to every progress report, here and in GeneratePDFUtils.
	 */
	private static final int MAXIMUM_WORK_PER_STEP = 20;
	private static final int MAXIMUM_STEPS = 1;

	/**
	 * Shared with GeneratePDFUtils; run changes it by removing the file names and setting the
	 * timeout.
	 */
	private Properties props;

	private File localRepository;

	private File outputXhtmlDir;

	private boolean returnFiles = false;
	private boolean zipArchive = false;

	private WorkUpdate workUpdate;

	public PrintCompProcessor(Properties props) {
		this.props = props;
		// The cache property must be set, because new File rejects null with NullPointerException.
		localRepository = new File(props.getProperty("print-comp.cache.directory"));
		String outputXhtmlDirName = props.getProperty("print-comp.outputXhtmlDir");
		if (outputXhtmlDirName != null) {
			outputXhtmlDir = new File(outputXhtmlDirName);
			if (!outputXhtmlDir.exists()) {
				outputXhtmlDir.mkdirs();
			}
			// Intermediate files are returned only when an XHTML directory is configured, and
			// zipping can be enabled only in that case.
			returnFiles = true;
			// Zipping needs the exact value "yes"; the default "false" and any other value leave
			// it off.
			if ("yes".equals(props.getProperty("print-comp.zip", "false"))) {
				zipArchive = true;
			}
		}
	}

	/**
	 * Command line entry point: prints the version if asked, otherwise runs the generation.
	 * 
	 * @param args standard command line args
	 */
	public static void main(final String[] args) throws Exception {
		try {
			Properties props = PropertiesFactory.parseArguments(args);
			// The presence of the version property alone skips generation, and its value is
			// logged.
			if (props.getProperty(VERSION) != null) {
				log.info(props.getProperty(VERSION));
			} else {
				props.setProperty("print-comp.inherit-log-config", "false");
				PrintCompProcessor printCompProcessor = new PrintCompProcessor(props);
				printCompProcessor.run();

			}
		} catch (Exception ex) {
			// Any failure, including a bad argument, prints usage, then logs and rethrows, so the
			// caller still sees the exception.
			printUsage();
			log.error(ex.getMessage(), ex);
			throw ex;
		}
	}

	/**
	 * launches the real job
	 * 
	 * @throws IOException
	 * @throws DigestException
	 * @throws TransformerException
	 * @throws SaxonApiException
	 * @throws SAXException
	 * @throws ParsingException
	 * @throws DocumentException
	 * @throws ParserConfigurationException
	 * 
	 */
	public void run()
			throws DigestException, IOException, TransformerException, ParsingException,
			SaxonApiException, DocumentException, SAXException, ParserConfigurationException {
		if (null != workUpdate) {
			// Initialization is reported as step 1 with zero work done.
			workUpdate.updateWorkState(0., MAXIMUM_WORK_PER_STEP, 1, MAXIMUM_STEPS, "Initialisation de printcomp");
		}

		// Both names must be set; they are removed from the properties before these are passed on,
		// and a leading ".\\" is stripped: ".\\in.xml" gives "in.xml".
		String inputFileName = ((String) props.remove("print-comp.private.inputfile")).replaceFirst("^\\.\\\\", "");
		String outputFileName = ((String) props.remove("print-comp.private.outputfile")).replaceFirst("^\\.\\\\", "");
		File outputFile = new File(outputFileName);
		log.debug("imputFile : {}", inputFileName);
		log.debug("outputFile : {}", outputFileName);

		// This must run before GeneratePDFUtils receives the properties so that downloads see a
		// timeout.
		initDefaultValue();

		GeneratePDFUtils generatePDFUtils = new GeneratePDFUtils(workUpdate, props, MAXIMUM_WORK_PER_STEP, MAXIMUM_STEPS, returnFiles, outputXhtmlDir,
				localRepository, zipArchive);
		// FileOutputStream creates or truncates the output before generation starts, so a run that
		// writes nothing leaves an empty file.
		generatePDFUtils.generatePDF(new File(inputFileName), new FileOutputStream(outputFile));

		//delete file if 0 size
		if (outputFile.length() == 0) {
			// This is reached only when generatePDF returns normally; an exception leaves the
			// empty file in place.
			Files.delete(outputFile.toPath());
		}

	}

	private void initDefaultValue() {
		// default value for timeout for download resources
		String currentValueTimeout = props.getProperty("print-comp.download.timeout", String.valueOf(Constants.SO_TIMEOUT_IN_MS));
		props.setProperty("print-comp.download.timeout", currentValueTimeout);
	}

	protected static void printUsage() {
		StringBuilder buff = new StringBuilder();
		buff.append("java -jar print-comp.jar [options] input-file output-file[ output-xhtml-dir]\n");
		buff.append("where\n");
		buff.append("  input-file is the fully-qualified path to input xml file (this file should\n    be output of DSC)\n");
		buff.append("  output-file is the fully-qualified path to output PDF file\n");
		buff.append("  output-xhtml-dir is the fully-qualified path to ouput dir for xhtml files\n\n");

		buff.append("Available options are :\n");
		buff.append("  --zip if output-xhtml-dir is provided, zip the content\n");
		buff.append("  --proxy-server=<HOST_TO_PROXY>to specify a proxy server to access to internet\n");
		buff.append("  --proxy-port=<PROXY_PORT> to specify a proxy port. Ignored if --proxy-server\n    is not specified\n");
		buff.append("  --proxy-user=<PROXY_USER> to specify a login for proxy if proxy requires it\n");
		buff.append("  --proxy-passwd=<PROXY_PASSWD> to specify password for proxy\n");
		buff.append("  --proxy-domain=<DOMAIN> to specify a domain name (NTLM authentication only\n");
		buff.append("  --resources-base-url=<BASE_URL> to use a different resource location than\n    default one (")
				.append("http://odm-budgetaire.org/composants/remat").append("\n");
		buff.append("  --download-timeout=<INTEGER> to specify maximum time to wait in ms before timeout occurs\n");
		buff.append("  --cache-directory=<CACHE_DIRECTORY> to specify a special directory where to\n    cache downloaded files\n");
		buff.append("  --clean-caches to remove all cached files\n");
		buff.append("  --open-result opens generated PDF\n");
		buff.append("  --codeEtat=<CODE_ETAT> to specify a particular state to remat\n");
		buff.append("  --version to get the tool version\n");

		log.info(buff.toString());
	}

	/**
	 * Must be set before run to receive progress; leaving it null turns reporting off.
	 */
	public void setWorkUpdate(final WorkUpdate workUpdate) {
		this.workUpdate = workUpdate;

	}
}

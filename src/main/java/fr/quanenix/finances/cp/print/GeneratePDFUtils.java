/*
 * Reads the budget XML input, takes the norm, vintage and presentation from it, and hands the
 * document to TransformDocument, which renders the output. When the nomenclature is not found at
 * the top-level budget path, the input is treated as a wrapper. The budget document nested in it
 * becomes the document to render, and a full copy of the input is kept in globalDoc. The resource
 * base URL, vintage and norm form baseUrlAvecNorme. TransformDocument receives that URL along with
 * the progress callback and the output settings fixed in the constructor.
 */
package fr.quanenix.finances.cp.print;

import com.lowagie.text.DocumentException;

import fr.quanenix.finances.cp.print.utils.WorkUpdate;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestException;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import net.sf.saxon.s9api.SaxonApiException;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;
import nu.xom.ParsingException;
import nu.xom.XPathContext;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class GeneratePDFUtils {
	private static final Logger log = LoggerFactory.getLogger(GeneratePDFUtils.class);
	public static final String DOCUMENT_BUDGETAIRE_NS = "http://www.minefi.quanenix.fr/cp/demat/docbudgetaire";

	private WorkUpdate workUpdate;
	private Properties props;

	/**
	 * Passed on to each WorkUpdate progress report.
	 */
	private int maximumWorkPerStep;

	private int maximumSteps;

	/**
	 * Holds a copy of the whole wrapped input and stays null for a plain budget document; each
	 * generatePDF call resets it.
	 */
	private Document globalDoc;

	private String baseUrlAvecNorme;

	private boolean returnFiles;

	private File outputXhtmlDir;

	private File localRepository;
	private boolean zipArchive;

	public GeneratePDFUtils(WorkUpdate workUpdate, Properties props, int maximumWorkPerStep, int maximumSteps,
			boolean returnFiles, File outputXhtmlDir, File localRepository, boolean zipArchive) {
		super();
		this.workUpdate = workUpdate;
		this.props = props;
		this.maximumWorkPerStep = maximumWorkPerStep;
		this.maximumSteps = maximumSteps;
		this.returnFiles = returnFiles;
		this.outputXhtmlDir = outputXhtmlDir;
		this.localRepository = localRepository;
		this.zipArchive = zipArchive;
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
	public void generatePDF(File inputFile, OutputStream output) throws IOException, DigestException,
			TransformerException, ParsingException, SaxonApiException, DocumentException, SAXException, ParserConfigurationException {
		// Only the exact value "yes" triggers the wipe; any other value or a missing one leaves
		// the cache untouched.
		if ("yes".equals(props.getProperty("print-comp.clean.caches"))) {
			cleanCaches();
		}
		// Progress is reported only when a WorkUpdate was supplied.
		if (null != workUpdate) {
			workUpdate.updateWorkState(1., maximumWorkPerStep, 1, maximumSteps, "Lecture du flux");
		}

		Builder parser = new Builder();
		Document doc = parser.build(inputFile);
		// Every query below relies on the prefix "n" for the budget namespace; the other two
		// prefixes cover the anomaly and wrapper documents.
		XPathContext xpCtx = new XPathContext("n", DOCUMENT_BUDGETAIRE_NS);
		xpCtx.addNamespace("d", "http://projets.admisource.quanenix.fr/obmevo/namespaces#anomally");
		xpCtx.addNamespace("doccfu", "http://www.minefi.quanenix.fr/cp/demat/doccfu");
		globalDoc = null;

		// If neither shape matches, get(0) throws IndexOutOfBoundsException.
		if (doc.query("/n:DocumentBudgetaire/n:Budget/n:EnTeteBudget/n:Nomenclature/@V", xpCtx).size() == 0) {
			Element docBud = (Element) doc.query("/doccfu:CompteFinancierUnique/n:DocumentBudgetaire", xpCtx).get(0);
			// The copy is taken before detach, so globalDoc keeps the nested budget. Detaching is
			// required because XOM refuses a root element that still has a parent.
			globalDoc = doc.copy();
			docBud.detach();
			doc = new Document(docBud);
		}
		// Nomenclature, exercise, NatFonc and the REMAT version are required, since get(0) throws
		// when the attribute is missing.
		String declinaison = doc.query("/n:DocumentBudgetaire/n:Budget/n:EnTeteBudget/n:Nomenclature/@V", xpCtx).get(0)
				.getValue();
		String exercice = doc.query("/n:DocumentBudgetaire/n:Budget/n:BlocBudget/n:Exer/@V", xpCtx).get(0).getValue();
		String natFonc = doc.query("/n:DocumentBudgetaire/n:Budget/n:BlocBudget/n:NatFonc/@V", xpCtx).get(0).getValue();
		final Nodes nodes = doc.query("/n:DocumentBudgetaire/n:Budget/n:BlocBudget/n:PresentationSimplifiee/@V", xpCtx);
		// valeur par default pour PS
		String presentationSimplifiee = nodes.size() > 0 ? nodes.get(0).getValue() : "";
		String versionOutilsRemat = doc
				.query("/n:DocumentBudgetaire/n:VersionOutil[@outil='REMAT']/@version", xpCtx)
				.get(0)
				.getValue();
		// "5.1_2021" gives number "5.1" and vintage "2021", while "5.1" alone gives vintage equal
		// to the exercise year.
		final String[] versionParts = versionOutilsRemat.split("_");
		String numVersionOutilsRemat = versionParts[0];
		// Sans millésime dans la version, on fixe le millésime à la valeur de l'exercice
		String millesimeOutilsRemat = versionParts.length > 1 ? versionParts[1] : exercice;
		String desiredPresentation = null;
		// A simplified presentation takes precedence; failing that, NatFonc "2" selects the
		// function view and any other value selects the nature view.
		if ("1".equals(presentationSimplifiee) || "true".equals(presentationSimplifiee)) {
			desiredPresentation = "SIMPLIFIE";
		} else {
			if ("2".equals(natFonc)) {
				desiredPresentation = "FONCTION";
			} else {
				desiredPresentation = "NATURE";
			}
		}
		String norme = getNormeFromNomenclature(declinaison);
		// Both values become URL path segments, so a dot segment or a separator would move the
		// path outside the base directory.
		checkPathSegment(millesimeOutilsRemat);
		checkPathSegment(norme);
		// For example, base "B", vintage "2021" and norm "N" give "B/2021/N/".
		baseUrlAvecNorme = String.join("/", (String) props.get("print-comp.resources.base.url"),
				millesimeOutilsRemat, norme) + "/";
		
		
		TransformDocument transformDocument= new TransformDocument(props, workUpdate, returnFiles, maximumSteps, maximumSteps, outputXhtmlDir, baseUrlAvecNorme, localRepository, globalDoc, zipArchive);

		
		transformDocument.transformDocumentMultiDocument(parser, doc, output, norme, desiredPresentation, millesimeOutilsRemat, numVersionOutilsRemat, xpCtx);

	}
	private void cleanCaches() throws IOException {
		log.info("cleaning cache");
		File f = new File(props.getProperty("print-comp.cache.directory"));
		if (f.exists() && f.isDirectory()) {
			FileUtils.deleteDirectory(f);
		}
		// The directory is recreated whether or not it existed; a missing cache property makes new
		// File throw NullPointerException.
		f.mkdirs();
	}

	private static void checkPathSegment(String value) throws IOException {
		if (".".equals(value) || "..".equals(value) || value.indexOf('/') >= 0 || value.indexOf('\\') >= 0) {
			throw new IOException(String.format("Valeur invalide dans le flux : %s", value));
		}
	}

	private static String getNormeFromNomenclature(String nomenclature) {
		final int ix = nomenclature.indexOf('-');
		// Requiring ix > 0 means a leading dash keeps the whole value: "N-D" gives "N" and "-X"
		// gives "-X".
		if (ix > 0) {
			return nomenclature.substring(0, ix);
		}
		else {
			return nomenclature;
		}
	}



}

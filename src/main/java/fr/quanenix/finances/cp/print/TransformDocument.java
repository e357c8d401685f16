/*
 * Renders a budget XML document to a PDF through XSL stylesheets and the ITextRenderer. It first
 * fetches a versioned set of resources listed in desc.xml, checks each against its MD5 and gathers
 * them in an Archive that the stylesheet resolver and the renderer callback read from. Each
 * stylesheet named by the presentation file turns the budget tree into a temporary XHTML file. The
 * first pass renders these files only to count pages per stylesheet. A second pass rebuilds the
 * summary stylesheets with those page numbers and assembles the stored XHTML files into the
 * output. Optionally the XHTML files, the menu and the CSS are kept in an output directory, which
 * can then be zipped.
 */
package fr.quanenix.finances.cp.print;

import com.google.common.io.ByteStreams;
import com.lowagie.text.DocumentException;

import fr.quanenix.finances.cp.print.data.Archive;
import fr.quanenix.finances.cp.print.utils.OpenStreamUtils;
import fr.quanenix.finances.cp.print.utils.ResourcesUtils;
import fr.quanenix.finances.cp.print.utils.SimpleIntervalParser;
import fr.quanenix.finances.cp.print.utils.WorkUpdate;
import fr.quanenix.finances.cp.print.utils.XslToApply;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.DigestException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Controller;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.dom.DocumentBuilderFactoryImpl;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.xom.DocumentWrapper;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Node;
import nu.xom.Nodes;
import nu.xom.ParsingException;
import nu.xom.XPathContext;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xhtmlrenderer.context.StyleReference;
import org.xhtmlrenderer.pdf.ITextOutputDevice;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xml.sax.SAXException;

/**
 * Keeps the settings for a rendering run. The props object is both read and written:
 * transformDocumentMultiDocument sets a default for print-comp.skip-second-passage in it.
 */
public class TransformDocument {
    private static final Logger log = LoggerFactory.getLogger(TransformDocument.class);

	/**
	 * The only key ever put into pagesHolder. It maps to the per-stylesheet page table that the
	 * second pass reads back.
	 */
	private static final Integer BUDGET_COUNT				= 0;
	/**
	 * Prefix for the temporary XHTML files made by File.createTempFile. Each one is registered in
	 * tmpXhtmlResults so the finally block can delete it.
	 */
	private static final String XHTML_TMP_FILE_PREFIX 		= "print_comp_xhtml_";	
	/**
	 * Appended to both the local version path and the remote version URL to locate the descriptor
	 * that lists the files to fetch.
	 */
	private static final String SLASH_DESC_DOT_XML 			= "/desc.xml";

	/**
	 * Property keys read here are print-comp.code.etat (select a single stylesheet by code),
	 * print-comp.skip-second-passage, print-comp.run.all.xsl and print-comp.local.repository.url.
	 */
	private Properties props;
	/**
	 * May be null. Every progress call is guarded, and the step values rise from 2 up to
	 * maximumWorkPerStep.
	 */
	private WorkUpdate workUpdate;
	/**
	 * When true, the output directory is cleaned and refilled, and copies of the generated XHTML
	 * are written into it.
	 */
	private boolean returnFiles;
	private int maximumWorkPerStep;
	private int maximumSteps;
	private File outputXhtmlDir;
	/**
	 * Concatenated directly with the declinaison, with no separator added, so any separator must
	 * already be part of this value.
	 */
	private String baseUrlAvecNorme;
	/**
	 * Root under which verified resource files are stored. checkInside keeps every target path
	 * below it.
	 */
	private File localRepository;
	/**
	 * Optional second source tree. It is used to retry a stylesheet whose XHTML from the main tree
	 * could not be loaded by the renderer.
	 */
	private Document globalDoc;
	private boolean zipArchive;

	public TransformDocument(	Properties props, WorkUpdate workUpdate, boolean returnFiles, int maximumWorkPerStep,
								int maximumSteps, File outputXhtmlDir, String baseUrlAvecNorme, File localRepository,
								Document globalDoc, boolean zipArchive) {
		this.props 					= props;
		this.workUpdate 			= workUpdate;
		this.returnFiles 			= returnFiles;
		this.maximumWorkPerStep		= maximumWorkPerStep;
		this.maximumSteps			= maximumSteps;
		this.outputXhtmlDir			= outputXhtmlDir;
		this.baseUrlAvecNorme		= baseUrlAvecNorme;
		this.localRepository		= localRepository;
		this.globalDoc				= globalDoc;
		this.zipArchive				= zipArchive;
	}
	
    /**
     * Transforme un fichier XML en PDF en appliquant un ensemble de feuilles
     * de transformation XSL.
     *
     * @param doc        le document XML d'origine
     * @param output     l'ouput stream sur lequel ecrire le PDF
     * @param millesimeOutilsRemat millesime de l'archive
     * @param numVersionOutilsRemat numero de version de l'archive
     *
     * @throws IOException  if arrive.
     * @throws ParsingException if arrive.
     * @throws TransformerException if arrive.
     * @throws DigestException if arrive.
     * @throws SaxonApiException if arrive.
     * @throws DocumentException if arrive.
     * @throws SAXException if arrive.
     * @throws ParserConfigurationException if arrive.
     */
	public void transformDocumentMultiDocument(Builder parser, Document doc, OutputStream output, String norme,
											   String presentation, String millesimeOutilsRemat, String numVersionOutilsRemat, XPathContext xpCtx)
			throws IOException, DigestException, ParsingException, TransformerException, SaxonApiException,
			DocumentException, SAXException, ParserConfigurationException {

        // Each pass copies this tree into a fresh Document (here and before the second pass) and
        // wraps the copy for Saxon, so the caller's document is never the wrapped one.
        Document docTreeBase = doc;
        
        // Filled with every verified file from desc.xml. The renderer callback and the stylesheet
        // URI resolver read entries from it by archive-relative path, and it is closed in the
        // finally block.
        final Archive archive 				= new Archive();
        // Maps an XSL file path to its temporary XHTML. The first pass fills it, the second pass
        // reads it back, and the finally block deletes every file still mapped.
        final HashMap<String, File> tmpXhtmlResults	= new HashMap<String, File>();

        // Cleaning and resource copying happen only when files are returned and no single code
        // etat is requested.
        if (returnFiles) {
            if (props.getProperty("print-comp.code.etat") == null) {
	            if (null != workUpdate) {
	                workUpdate.updateWorkState(2, maximumWorkPerStep, 1, maximumSteps, "Nettoyage du répertoire xhtml");
	            }
	
	            // Only regular files directly inside the directory are deleted, and subdirectories
	            // stay. A failed deletion is logged, and the loop goes on with the next file.
	            Arrays.stream(outputXhtmlDir.listFiles()).filter(File::isFile).forEach(file -> {
	                try {
	                    FileUtils.delete(file);
	                } catch (IOException e) {
	                    log.error(e.getMessage(),e);;
	                }
	            });
	
	            if (null != workUpdate) {
	                workUpdate.updateWorkState(2.3, maximumWorkPerStep, 1, maximumSteps, "Copie du répertoire xhtml");
	            }

				ResourcesUtils.copyHtmlAppResourceDirectory(outputXhtmlDir);
			}
        }

        // Defaults the flag to the string "false". Later checks call equals("false") on this
        // property, so it must not be null, and only that exact string enables the second pass.
        if(props.getProperty("print-comp.skip-second-passage")==null) {
            props.setProperty("print-comp.skip-second-passage", String.valueOf(false));
        }

        final long dtDebutTraitement 		= System.currentTimeMillis();

		try {
			if (null != workUpdate) {
				workUpdate.updateWorkState(4, maximumWorkPerStep, 1, maximumSteps, "Chargement des composants graphiques");
			}

			long dtDebutBoucle = System.currentTimeMillis();
			SimpleIntervalParser interval ;

			// The callback receives the output device and the shared context, and the CSS
			// reference is built on the callback. The second pass repeats this same wiring on a
			// new renderer.
			ITextRenderer renderer = new ITextRenderer();
			CustomUserAgentCallback callback
					= new CustomUserAgentCallback(renderer.getOutputDevice());

			callback.setSharedContext(renderer.getSharedContext());

			renderer.getSharedContext().setUserAgentCallback(callback);

			if (null != workUpdate) {
				workUpdate.updateWorkState(4.5, maximumWorkPerStep, 1, maximumSteps, "Chargement des composants graphiques");
			}

			StyleReference css = new StyleReference(callback);
			renderer.getSharedContext().setCss(css);

			// The factory shares the processor's configuration. This lets trees built by this
			// processor's DocumentBuilder be passed to transformers created by the factory.
			Processor proc = new Processor(false);
			TransformerFactoryImpl factory = new TransformerFactoryImpl(proc.getUnderlyingConfiguration());

			XPathCompiler xpc = proc.newXPathCompiler();
			// Binds the prefix n used by the test XPaths taken from the presentation file.
			xpc.declareNamespace("n", "http://www.minefi.quanenix.fr/cp/demat/docbudgetaire");

	        // Holds a single entry under BUDGET_COUNT: the page table produced by the first pass.
	        final HashMap<Integer, HashMap<String, Integer>> pagesHolder = new HashMap<Integer, HashMap<String, Integer>>();
			int countRendering = 0;// run xhtml render first to get pages count for sommaire
			// Maps an XSL file name to a page value. In the second pass each entry becomes a
			// parameter named "p" plus that file name for the summary stylesheets. A value of -1
			// marks a stylesheet whose XHTML could not be loaded.
			HashMap<String, Integer> documentPages = new HashMap<String, Integer>();

			ITextOutputDevice od = renderer.getOutputDevice();
			// Base page used in the page offsets. It is read from the writer if one exists, and is
			// 1 otherwise.
			int docPageStart = 1;
			if (od != null && od.getWriter() != null) {
				docPageStart = od.getWriter().getCurrentPageNumber();
			}

			Document tree = new Document(docTreeBase);
			// The Nomenclature attribute is required: if the query finds nothing, get(0) throws.
			// The xpCtx given by the caller must bind the prefix n.
			String nomenclature = tree.query("/n:DocumentBudgetaire/n:Budget/n:EnTeteBudget/n:Nomenclature/@V", xpCtx).get(0).getValue();

			// Keeps the text after the first dash. "A-B" gives "B", while "AB" and "-B" are
			// returned unchanged because the dash must be at an index above 0.
			String declinaison = getDeclinaisonFromNomenclature(nomenclature);
			callback.setArchive(archive);

			boolean localFile;

			String versionLocalURL = props.getProperty("print-comp.local.repository.url") + "/" + declinaison + "/" + numVersionOutilsRemat;
			String versionURL = (baseUrlAvecNorme + declinaison + "/" + numVersionOutilsRemat);

			// downloadFile always returns false here, so descURL is built from the remote
			// versionURL.
			localFile	= downloadFile(SLASH_DESC_DOT_XML ,versionLocalURL, versionURL);
			URL descURL = new URL(localFile ? "file:///" + versionLocalURL + SLASH_DESC_DOT_XML : versionURL  + SLASH_DESC_DOT_XML);

			// The descriptor's /desc/print/file elements each carry a name attribute and an md5
			// attribute.
			Document desc		= parser.build(OpenStreamUtils.openStream(descURL,props).openStream());

			File target;
			Nodes files 		= desc.query("/desc/print/file");
			if (null != workUpdate) {
				workUpdate.updateWorkState(5, maximumWorkPerStep, 1, maximumSteps, "Chargement des composants graphiques");
			}
			// Each listed file goes to localRepository/millesime/norme/declinaison/version/name.
			// It is downloaded only if missing, then MD5-checked and added to the archive.
			// Progress moves from 5 to 6; with 4 files it reports 5.25, 5.5, 5.75 and 6.
			for (int i = 0; i < files.size(); i++) {
				Node file = files.get(i);
				String fileName 		= file.query("@name").get(0).getValue();
				String md5 				= file.query("@md5").get(0).getValue();

				target				= null;
				target				= Paths.get(localRepository.getAbsolutePath(), millesimeOutilsRemat, norme, declinaison
										, numVersionOutilsRemat, fileName).toFile();
				// Throws if the name from the descriptor, such as one containing "..", would put
				// the target outside localRepository.
				checkInside(localRepository, target);
				localFile	= downloadFile("/"+fileName , versionLocalURL, versionURL );
				downloadFileTo(localFile ? "file:///" + versionLocalURL + "/" + fileName : versionURL + "/" + fileName, target, md5);

				archive.add(target);
				if (null != workUpdate) {
					workUpdate.updateWorkState(5 + (double) (i + 1) / files.size(), maximumWorkPerStep, 1, maximumSteps, "Chargement des composants graphiques");
				}
			}

			if (null != workUpdate) {
				workUpdate.updateWorkState(6, maximumWorkPerStep, 1, maximumSteps, "Début du premier passage");
			}

			// NatDec selects the subdirectory of the archive root that holds the stylesheets, the
			// CSS and the presentation file.
			String natDec 			= tree.query("/n:DocumentBudgetaire/n:Budget/n:BlocBudget/n:NatDec/@V", xpCtx).get(0).getValue();
			// For example, millesime M, norme N, declinaison D and version V give "M/N/D/V/".
			// Every archive lookup below is built on this prefix.
			String archiveRoot 			= millesimeOutilsRemat.concat("/").concat(norme).concat("/").concat(declinaison).concat("/")
					.concat(numVersionOutilsRemat).concat("/");
			callback.setBaseURL(archiveRoot + natDec + "/");

			// This chart of accounts is passed to every stylesheet as the nomenclaturePasEnrichie
			// parameter.
			Document planComptable = parser.build(archive.getInputStream(archiveRoot.concat("libellePlanCompte.xml")));
			Document presDoc = null;
			// The file name uses the lower-cased presentation, but the later query on @type uses
			// the value as given. The presentation file must therefore use the exact case the
			// caller passes.
			presDoc = parser.build(	archive.getInputStream(
					archiveRoot + natDec + "/presentation_" + presentation.toLowerCase() + ".xml"));

			if (returnFiles) {
				// Both extras are produced only for a full run, that is, when no single code etat
				// is requested.
				boolean generateMenu = props.getProperty("print-comp.code.etat") == null;
				boolean includeCss = props.getProperty("print-comp.code.etat") == null;

				if (generateMenu) {
					if (null != workUpdate) {
						workUpdate.updateWorkState(6.2, maximumWorkPerStep, 1, maximumSteps, "Génération du Menu");
					}

					// On génère le menu.js
					log.info("applying dhtmlxMenu.xsl");
					String outputXmlFileName = "menu.js";
					// dhtmlxMenu.xsl comes from the classpath. It is applied to the presentation
					// document, and the budget tree is passed to it as the docBudg parameter. The
					// result is written to menu.js.
					Transformer tt = factory.newTransformer(
							new StreamSource(getClass().getClassLoader().getResourceAsStream("fr/quanenix/finances/cp/print/resources/dhtmlxMenu.xsl")));
					tt.setParameter("docBudg", docTreeBase);

					File outputXml = new File(outputXhtmlDir, outputXmlFileName);
					FileOutputStream fos = new FileOutputStream(outputXml);
					try {
						// Wraps the XOM presentation document in the factory's Saxon configuration
						// so it can serve as the transformation source.
						Source xmlSource = new DocumentWrapper(presDoc, presDoc.getBaseURI(), factory.getConfiguration());
						tt.transform(xmlSource, new StreamResult(fos));
						fos.flush();
					} finally {
						fos.close();
					}
				}

				if (includeCss) {
					if (null != workUpdate) {
						workUpdate.updateWorkState(6.35, maximumWorkPerStep, 1, maximumSteps, "Inclusion du css dans le pdf");
					}
					// On récupère le docBudg.css et docBudgPrint.css pour les inclure dans le pdf

					String cssDocBudgPath      = archiveRoot + natDec + "/docBudg.css";
					// Both stylesheets are copied from the archive's NatDec directory into the
					// output directory under fixed names.
					File cssDocBudgDest        = new File(outputXhtmlDir, "docBudg.css");
					archive.copyEntryToFile( cssDocBudgPath, cssDocBudgDest );

					String cssDocBudgPrintPath = archiveRoot + natDec + "/docBudgPrint.css";
					File cssDocBudgPrintDest   = new File(outputXhtmlDir, "docBudgPrint.css");
					archive.copyEntryToFile( cssDocBudgPrintPath, cssDocBudgPrintDest );
				}
			}

			// Selects only the apply elements that have a file attribute, under the pres element
			// whose type equals the presentation.
			Nodes xsls = presDoc.query("/presentations/pres[@type='" + presentation + "']/apply[@file]");

			// The TreeSet orders the stylesheets by XslToApply's comparison. Two entries that
			// compare equal keep only the first.
			TreeSet<XslToApply> xslToApply = new TreeSet<XslToApply>();
			for (int i = 0; i < xsls.size(); i++) {
				if (null != workUpdate) {
					workUpdate.updateWorkState(6.5 + ((double) i / xsls.size()), maximumWorkPerStep, 1, maximumSteps, "Ajout des transformations XSL");
				}
				xslToApply.add(new XslToApply((Element) xsls.get(i)));
			}

			// s9tree wraps the XOM copy. Every test XPath and every first-pass transform reads
			// from it.
			DocumentBuilder s9DomBuilder = proc.newDocumentBuilder();

			XdmNode s9tree = s9DomBuilder.wrap(tree);

			// Falls back to the main tree, so the retry path below uses globalDoc only when one
			// was given.
			XdmNode s9treeGlobal = s9tree;
			if( null != globalDoc ){
				s9treeGlobal = s9DomBuilder.wrap(globalDoc);
			}

			MyURIResolver xslUriResolver = new MyURIResolver(archive);

			interval = new SimpleIntervalParser(System.currentTimeMillis() - dtDebutBoucle);
			log.info("Duree du debut du traitement en  : " + interval);
			dtDebutBoucle		= System.currentTimeMillis();
			// boucle sur la liste des fichage a enrichier
			int nbXslToApply = xslToApply.size();
			int idx = 0;
			// Progress is 7.5 plus 10 times the fraction done. For example, the 3rd of 4
			// stylesheets reports 15.0.
			for (XslToApply xsl : xslToApply) {
				if (null != workUpdate) {
					workUpdate.updateWorkState(7.5 + (10.0 * ((double) ++idx / nbXslToApply)), maximumWorkPerStep, 1, maximumSteps, String.format("Application des transformations XSL (%d/%d)", idx, nbXslToApply));
				}
				long dtDebutFichier = System.currentTimeMillis();

				boolean ret = true;
				// check du xpath si l'on n'est pas en mode "full gen" : teste l'existence d'un noeud dans l'arbre de données, si oui on exécute la XSL.
				if( String.valueOf(false).equals( props.getProperty("print-comp.run.all.xsl", String.valueOf(false) ) ) )	{
					XPathExecutable xp = xpc.compile(xsl.getTestXPath());
					XPathSelector xps = xp.load();
					xps.setContextItem(s9tree);
					XdmItem it = xps.evaluateSingle();
					ret = true;
					// On test le paramètre "print-comp.code.etat" afin de déterminer si on a demandé qu'un seul CDE (procédure particulière)
					if (props.getProperty("print-comp.code.etat") != null) {
						if (ignoredCodeEtat(xsl.getCodeEtat()))
							ret = false;
						else
							ret = true;
					} else {
						if (it == null) {
							ret = false;
						} else {
							if (it instanceof XdmAtomicValue) {
								log.debug("2 : xsl.codeEtat " + xsl.getCodeEtat() + " it " + it.getStringValue());
								XdmAtomicValue av = (XdmAtomicValue) it;
								ret = av.getBooleanValue();
							} else {
								log.debug("3 : xsl.codeEtat " + xsl.getCodeEtat() + " it " + it.getStringValue());
								ret = true;
							}
						}
					}
				}
				if( !ret) {
					log.debug(xsl.getFilePath()+"  : "+xsl.getCodeEtat()+" xsl ignored car non demandé dans sommaire du flux.");
					continue;
				}

				// normalize resolves "." and ".." inside the path, and separatorsToUnix turns
				// separators into "/" so the path matches archive entry names.
				String xslUrl = FilenameUtils.separatorsToUnix(
						FilenameUtils.normalize(archiveRoot + natDec + "/" + xsl.getFilePath()));

					// The base must be set and the resolver installed before newTransformer
					// compiles the stylesheet, because compiling resolves its imports relative to
					// the current stylesheet.
					xslUriResolver.setBase(xslUrl);

					factory.setURIResolver(xslUriResolver);
					StreamSource xslSource = new StreamSource(archive.getInputStream(xslUrl));
					xslSource.setSystemId(xslUrl);
					Controller tt = (Controller) factory.newTransformer(xslSource);
					tt.setParameter("nomenclaturePasEnrichie", planComptable);

					interval = new SimpleIntervalParser(System.currentTimeMillis() - dtDebutFichier);
	
				// The temporary file is registered before anything is written to it, so the
				// finally block removes it even if the transform throws.
				File tmpXhtml = File.createTempFile(XHTML_TMP_FILE_PREFIX, null);
            	tmpXhtmlResults.put(xsl.getFilePath(), tmpXhtml);
				FileOutputStream tmpXhtmlOut = new FileOutputStream(tmpXhtml);

				// On applique la XSL dans un fichier temporaire XHTML
				try {
					tt.transform(s9tree.asSource(), new StreamResult(tmpXhtmlOut));
				} finally {
					tmpXhtmlOut.close();
				}
                    // If the renderer rejects the XHTML, the temporary file is deleted and
                    // unregistered. With a globalDoc, the test and the transform are redone
                    // against that tree. Without one, -1 is recorded, and with no mapped file the
                    // layout step below is skipped.
                    try {
                    	renderer.setDocument(tmpXhtml);
                    }catch (Exception e) {
                    	tmpXhtmlResults.remove(xsl.getFilePath()).delete();
    					if( null != globalDoc ){ // nouvel essai avec le document global
    						if( null != workUpdate){
    							workUpdate.updateWorkState(
									7.5 + (10.0 * ((double) idx / nbXslToApply)), maximumWorkPerStep,
									1, maximumSteps,
									String.format("Application des transformations XSL (%d/%d)", idx, nbXslToApply));
    						}
    						dtDebutFichier = System.currentTimeMillis();
    						
    						// Same selection rules as the first attempt, evaluated against the
    						// global tree. A rejection here skips the stylesheet with no entry in
    						// documentPages.
    						ret = true;
    						if( String.valueOf(false).equals( props.getProperty( "print-comp.run.all.xsl", String.valueOf(false) ) ) ) {
    							XPathExecutable xp = xpc.compile(xsl.getTestXPath());
    							XPathSelector xps = xp.load();
    							xps.setContextItem(s9treeGlobal);
    							XdmItem it = xps.evaluateSingle();
								ret = true;
								if (props.getProperty("print-comp.code.etat") != null) {
									if (ignoredCodeEtat(xsl.getCodeEtat()))
										ret = false;
									else
										ret = true;
								} else {
									if (it == null) {
										ret = false;
									} else {
										if (it instanceof XdmAtomicValue) {
											log.debug("2 : xsl.codeEtat " + xsl.getCodeEtat() + " it " + it.getStringValue());
											XdmAtomicValue av = (XdmAtomicValue) it;
											ret = av.getBooleanValue();
										} else {
											log.debug("3 : xsl.codeEtat " + xsl.getCodeEtat() + " it " + it.getStringValue());
											ret = true;
										}
									}
								}
							}
							if(!ret) {
								log.debug(xsl.getFilePath()+"  : "+xsl.getCodeEtat()+" xsl ignored car non demandé dans sommaire du flux.");
								continue;
							}

							xslUrl = FilenameUtils.separatorsToUnix(
									FilenameUtils.normalize(archiveRoot + natDec + "/" + xsl.getFilePath()));
                            
							xslUriResolver.setBase(xslUrl);

							factory.setURIResolver(xslUriResolver);
							xslSource = new StreamSource(archive.getInputStream(xslUrl));
							xslSource.setSystemId(xslUrl);
							tt = (Controller) factory.newTransformer(xslSource);
							tt.setParameter("nomenclaturePasEnrichie", planComptable);
                            
							interval = new SimpleIntervalParser(System.currentTimeMillis() - dtDebutFichier);
    
							// The new temporary file replaces the removed one under the same key.
							// The shared block below then lays it out.
							tmpXhtml = File.createTempFile(XHTML_TMP_FILE_PREFIX, null);
							tmpXhtmlResults.put(xsl.getFilePath(), tmpXhtml);
							tmpXhtmlOut = new FileOutputStream(tmpXhtml);
    
							// On applique la XSL dans un fichier temporaire XHTML
							try {
								tt.transform(s9treeGlobal.asSource(), new StreamResult(tmpXhtmlOut));
							} finally {
								tmpXhtmlOut.close();
							}
							// Si demandé on conserve le fichier XHTML temporaire
							if (returnFiles) {
								// "12_foo.xsl" becomes "12.html". A name not starting with digits
								// and an underscore is kept unchanged, and a requested code etat
								// names the file "<code>.html" instead.
								String outputXhtmlFileName = xsl.getFileName().replaceAll("^([0-9]+)_.*", "$1.html");
								if (props.getProperty("print-comp.code.etat") != null) {
									outputXhtmlFileName = props.getProperty("print-comp.code.etat") + ".html";
								}

								File outputXhtml = new File(outputXhtmlDir , outputXhtmlFileName);
								FileUtils.copyFile(tmpXhtml, outputXhtml);
							}
							// Unlike the first attempt, a failure here is not caught, so it ends
							// the run after the finally block.
							renderer.setDocument(tmpXhtml);
                        }else {
                    		// Gives the summary stylesheets the value -1 for a stylesheet whose
                    		// output could not be loaded.
                    		documentPages.put(xsl.getFileName(), -1); 
                    	}
                    }    
                // Reached only when the XHTML was accepted, either from the main tree or on the
                // retry. tmpXhtml refers to the latest file created.
                if (null != tmpXhtmlResults.get(xsl.getFilePath())) {   
					// Si demandé on conserve le fichier XHTML temporaire
					if (returnFiles) {
						String outputXhtmlFileName = xsl.getFileName().replaceAll("^([0-9]+)_.*", "$1.html");
						if (props.getProperty("print-comp.code.etat") != null) {
							outputXhtmlFileName = props.getProperty("print-comp.code.etat") + ".html";
						}

						File outputXhtml = new File(outputXhtmlDir , outputXhtmlFileName);
						FileUtils.copyFile(tmpXhtml, outputXhtml);
					}

                    // The value is taken after layout but before this document is written, so it
                    // reflects the pages emitted by earlier documents. With writer page 5 and
                    // docPageStart 1, it stores 6; before any writer exists, it stores 1.
                    renderer.layout();
                    if (od.getWriter() != null) {
                        documentPages.put(xsl.getFileName(), od.getWriter().getCurrentPageNumber() - docPageStart +2);
                    }else {
                        documentPages.put(xsl.getFileName(), 1); 
                    }
                    // The first document opens the PDF without finishing it (the second argument
                    // is false), and later ones are appended with writeNextDocument. When a second
                    // pass will follow, this pass writes to a null stream and serves only to count
                    // pages.
                    if (countRendering == 0) {
                        if (props.getProperty("print-comp.skip-second-passage").equals("false")) {
                            // No output file
                            renderer.createPDF(ByteStreams.nullOutputStream(), false);
                        }else {
                            renderer.createPDF(output, false);
                        }
                    } else {
                        renderer.writeNextDocument(od.getWriter().getCurrentPageNumber() - docPageStart +1);
                    }
                    countRendering++;
					SimpleIntervalParser interval2 = new SimpleIntervalParser(
					System.currentTimeMillis() - dtDebutFichier);
					log.debug("After applying {} en   {} ( en   {} avant xhtml ) {}.",xsl.getFilePath(),interval2,interval, countRendering);
                }          
			}

			if (null != workUpdate) {
				workUpdate.updateWorkState(maximumWorkPerStep - 1, maximumWorkPerStep, 1, maximumSteps, "Finalisation du 1er passage");
			}
			pagesHolder.put(BUDGET_COUNT, documentPages);

			// Closes the first-pass PDF. When the second pass is enabled, nothing from this pass
			// reaches the output.
			renderer.finishPDF();

			interval = new SimpleIntervalParser(System.currentTimeMillis() - dtDebutBoucle);
			log.info(" == Premier passage complet en  : {}",interval);
			dtDebutBoucle		= System.currentTimeMillis();

			// A new renderer and callback are needed because the first renderer's PDF is already
			// finished. documentPages is the same table filled by the first pass.
			if(props.getProperty("print-comp.skip-second-passage").equals("false")) {
				//for sommaire
				renderer = new ITextRenderer();
				callback = new CustomUserAgentCallback(renderer.getOutputDevice());
				callback.setArchive(archive);
				callback.setBaseURL(archiveRoot + natDec + "/");
				callback.setSharedContext(renderer.getSharedContext());
				renderer.getSharedContext().setUserAgentCallback(callback);
				css = new StyleReference(callback);
				renderer.getSharedContext().setCss(css);
				countRendering = 0;
				documentPages = pagesHolder.get(BUDGET_COUNT); 
				od = renderer.getOutputDevice();
				docPageStart = 1;

				tree = new Document(docTreeBase);

				s9tree = s9DomBuilder.wrap(tree);

				s9treeGlobal = s9tree;
				if( null != globalDoc ){
					s9treeGlobal = s9DomBuilder.wrap(globalDoc);
				}

				// Also needs the prefix d to be bound in xpCtx. When any Anomalie exists, a report
				// produced by etatRapport.xsl becomes the first document of the output.
				Nodes nodes = tree.query("//n:DocumentBudgetaire/d:DocumentRapport//d:DonneesRapport//d:Rapport//d:Anomalie", xpCtx);
				if (nodes != null&& nodes.size()>0) {
					Controller tt = (Controller) factory.newTransformer(
							new StreamSource(getClass().getClassLoader().getResourceAsStream("fr/quanenix/finances/cp/print/resources/etatRapport.xsl")));

					log.info("applying etatRapport.xsl");
					// On applique la XSL de transformation
					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					// The report bytes go through htmlEncoder before DOM parsing. The copy saved
					// as rapport.html comes from a second transform and is written as is.
					tt.transform(s9tree.asSource(), new StreamResult(baos));
					baos.flush();
					javax.xml.parsers.DocumentBuilder domBuilder = new DocumentBuilderFactoryImpl().newDocumentBuilder();
					org.w3c.dom.Document xhtml = domBuilder.parse(new ByteArrayInputStream(htmlEncoder(baos)));
					// Si demandé on conserve le fichier XHTML temporaire
					if (returnFiles) {
						// On conserve le fichier XHTML sur le repository
						String outputXhtmlFileName = "rapport.html";

						File outputXhtml = new File(outputXhtmlDir,  outputXhtmlFileName);
						// On conserve le fichier XHTML sur le repository
						FileOutputStream fos = new FileOutputStream(outputXhtml);
						try {
							tt.transform(s9tree.asSource(), new StreamResult(fos));
							fos.flush();
						} finally {
							fos.close();
						}
					}
					renderer.setDocument(xhtml, archiveRoot + natDec + "/doc.xhtml");
					renderer.layout();
					// The report starts the output PDF, so every stylesheet document in the loop
					// below is appended with writeNextDocument.
					renderer.createPDF(output, false);
					countRendering++;
					// One Cover Sheet
					if (od != null) {
						if (od.getWriter() != null) {
							// Later offsets count from the page after the report.
							docPageStart = od.getWriter().getCurrentPageNumber() + 1;
						}
					}
				} else {
					docPageStart = 1;
				}
				String xslUrl;
				for (final XslToApply xsl : xslToApply) {
					final long dtDebutFichier = System.currentTimeMillis();
					boolean appendDocument=false;

					/* debut traitement */
					String message;
					// Summary stylesheets, such as "2_sommaire.xsl", are compiled again and run
					// with the page parameters whenever no code etat is requested. This happens
					// even if the first pass skipped them. Every other stylesheet reuses its
					// first-pass XHTML and is appended only if that file exists.
					if (xsl.getFileName().matches("2_.*\\.xsl")&&
						props.getProperty("print-comp.code.etat") == null) {// we are on sommaire, update page numbers
						appendDocument=true;
						message = "Regeneration du sommaire avec les numeros de page en ";
						xslUrl= FilenameUtils.separatorsToUnix(FilenameUtils.normalize(archiveRoot+natDec + "/" + xsl.getFilePath()));
						log.debug("Vérification du chemin d'accès au fichier : "+ archiveRoot +" - "+ natDec +" - "+ xsl.getFilePath() +" => FROM transformDocumentMultiDocument" );
						xslUriResolver.setBase(xslUrl);
						factory.setURIResolver(xslUriResolver);
						final StreamSource xslSource=new StreamSource(archive.getInputStream(xslUrl));
						xslSource.setSystemId(xslUrl);
						final Controller tt= (Controller) factory.newTransformer(xslSource);
						tt.setParameter("nomenclaturePasEnrichie", planComptable);
						for (final Map.Entry<String, Integer> it : documentPages.entrySet()) {
							// For example, an entry "3_foo.xsl" with value 6 sets the parameter
							// "p3_foo.xsl" to 6.
							tt.setParameter("p" + it.getKey(), it.getValue());
						}
						// A DOMResult hands the rendered summary to the renderer directly, without
						// a temporary file.
						DOMResult domResult = new DOMResult();
						tt.transform(s9tree.asSource(), domResult);
						org.w3c.dom.Document xhtml = (org.w3c.dom.Document) domResult.getNode();
						renderer.setDocument(xhtml, archiveRoot + natDec + "/doc.xhtml");
					}else {
						message="Assemblage du resultat de " + xsl.getFilePath() + " en ";
						final File tmpXhtml= tmpXhtmlResults.get(xsl.getFilePath()); // got tmp result from first pass
						if (tmpXhtml != null) {
							renderer.setDocument(tmpXhtml);
							appendDocument=true;
						}
					}
					if (appendDocument) {
						renderer.layout();
						if (countRendering == 0) {
							renderer.createPDF(output, false);
						} else {
							// The page number here is the writer's current page minus docPageStart
							// plus 2. The first pass used plus 1 when appending.
							renderer.writeNextDocument(od.getWriter().getCurrentPageNumber() - docPageStart + 2);
						}
						countRendering++;
						final SimpleIntervalParser interval2 = new SimpleIntervalParser(System.currentTimeMillis()-dtDebutFichier);
						log.debug(message + interval2);
					}
				}
				renderer.finishPDF();
			}else {
            	log.debug("Le 2nd passage a été sauté.");
			}
			if (null != workUpdate) {
				workUpdate.updateWorkState( maximumWorkPerStep, maximumWorkPerStep, 1, maximumSteps, "Fin de la génération du PDF");
			}
		} finally {
			final SimpleIntervalParser interval = new SimpleIntervalParser(System.currentTimeMillis()-dtDebutTraitement);
			log.info("Traitement complet en {}",interval);

            // The archive and the output stream are closed, and all mapped temporary files are
            // deleted, whether or not the run succeeded.
            archive.close();
            output.flush();
            output.close();
			for(final File f : tmpXhtmlResults.values()) {
				Files.delete(f.toPath());
			}
        }

		// Runs only after a successful transformation, because any exception leaves the method
		// once the finally block has run.
		if (zipArchive) {
			zipArchive();
		}
	}

	/**
	 * Relit le XHTML produit avec le charset declare dans sa premiere ligne
	 * (ISO-8859-1 par defaut) et echappe les caracteres '&amp;'.
	 *
	 * @param baos le XHTML produit par la transformation
	 * @return le contenu re-encode
	 * @throws IOException
	 */
	private byte[] htmlEncoder(final ByteArrayOutputStream baos) throws IOException {
		// ISO-8859-1 is used unless the first line declares an encoding. An unknown encoding name
		// makes Charset.forName throw.
		Charset charset;
		charset = StandardCharsets.ISO_8859_1;
		// This first read uses the platform charset only to scan the first line for an
		// encoding="..." declaration.
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new ByteArrayInputStream(baos.toByteArray())))) {
			String str;
			if ((str = reader.readLine()) != null) {
				final Pattern pattern = Pattern.compile("encoding=\"(.*?)\"");
				final Matcher matcher = pattern.matcher(str);
				if (matcher.find()) {
					String charsetStr = matcher.group(1);
					charset = Charset.forName(charsetStr);
				}
			}
		}
		try (final BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(new ByteArrayInputStream(baos.toByteArray()), charset))) {
			try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
				try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(byteArrayOutputStream)) {
					String str;
					while ((str = bufferedReader.readLine()) != null) {
						// Every '&' is escaped, so "a & b" becomes "a &amp; b". Lines are rejoined
						// with '\r' only.
						str = str.replace("&", "&amp;");
						bufferedOutputStream.write(str.getBytes(charset));
						bufferedOutputStream.write("\r".getBytes());
						bufferedOutputStream.flush();
					}
					return byteArrayOutputStream.toByteArray();
				}
			}
		}
	}

	/**
	 * Writes a zip named after the output directory into its parent directory; for example, dir
	 * out produces out.zip. Any older zip is removed first, and failures are logged, not thrown.
	 */
	private void zipArchive() {
		File parentDir = outputXhtmlDir.getParentFile();
		File zipFile = new File(parentDir, outputXhtmlDir.getName() + ".zip");
		try {
			Files.deleteIfExists(zipFile.toPath());
			try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
				for (File f : outputXhtmlDir.listFiles()) {
					addToZip(zos, f, "");
				}
			}
		} catch (Exception ex) {
			log.error("while zipping", ex);
		}
	}

	/**
	 * Recurses into directories and builds entry names with "/" separators, for example
	 * "css/a.css". Directories get no entry of their own, so an empty directory does not appear in
	 * the zip.
	 */
	private void addToZip(ZipOutputStream zos, File f, String root) throws IOException {
		if (f.isDirectory()) {
			String newRoot = root + f.getName() + '/';
			for (File children : f.listFiles()) {
				addToZip(zos, children, newRoot);
			}
			return;
		}
		ZipEntry ze = new ZipEntry(root + f.getName());
		zos.putNextEntry(ze);
		byte[] buffer = new byte[2048];
		try (FileInputStream fis = new FileInputStream(f)) {
			int read = fis.read(buffer);
			while (read > 0) {
				zos.write(buffer, 0, read);
				read = fis.read(buffer);
			}
			zos.closeEntry();
		}
	}

	/**
	 * Returns true only when a code etat is requested and the given code is null or differs from
	 * it. With no code etat requested, nothing is ignored.
	 */
	private boolean ignoredCodeEtat(String codeEtat) {
		if (props.getProperty("print-comp.code.etat") != null) {
			return codeEtat == null || !codeEtat.equals(props.getProperty("print-comp.code.etat"));
		}
		log.debug("Document à traiter au complet : aucun Code Etat de spécifié.");
		return false;
	}

	/**
	 * Both paths are made absolute and normalized, and Path.startsWith compares whole name
	 * components. So /repo/a is inside /repo, while /repo2/a and /repo/../x are not.
	 */
	private static void checkInside(File base, File file) throws IOException {
		Path basePath = base.getAbsoluteFile().toPath().normalize();
		if (!file.getAbsoluteFile().toPath().normalize().startsWith(basePath)) {
			throw new IOException(String.format("Chemin hors du répertoire %s : %s", basePath, file));
		}
	}

	private static String getDeclinaisonFromNomenclature(String nomenclature) {
		int ix = nomenclature.indexOf('-');
		if (ix > 0) {
			return nomenclature.substring(ix + 1);
		} else {
			return nomenclature;
		}
	}


	
	/**
	 * Does nothing when the target already exists, so a stale file is kept as is. The copy is also
	 * skipped when the resolved URL's path, with %20 turned into spaces, is the target file
	 * itself.
	 */
	private void downloadFileTo(String source, File target) throws IOException {
		if (!target.exists()) {
			target.getParentFile().mkdirs();
		    URL sourceUrl = OpenStreamUtils.openStream(new URL(source),props);
            File fileStream = new File(sourceUrl.getPath().replace("%20", " "));
            if (!fileStream.equals(target)) {
                FileUtils.copyURLToFile(sourceUrl, target);
            } 
		}
	}

	/**
	 * Reads the whole file into memory. DigestUtils produces lower-case hex and the comparison is
	 * case-sensitive, so the expected MD5 must be lower-case as well.
	 */
	private void downloadFileTo(String source, File target, String expectedMD5) throws IOException, DigestException {
		downloadFileTo(source, target);
		String actualMD5 = DigestUtils.md5Hex(Files.readAllBytes(target.toPath()));
		if (!actualMD5.equals(expectedMD5)) {
			throw new DigestException(String.format("Actual \n\tfile %s\n\tmd5(%s) \ndiffers from expected \n\tfile %s" + "\n\tmd5(%s). Stopping", source, actualMD5, target.getAbsoluteFile(), expectedMD5));
		}
	}

	/**
	 * Acts only when a non-empty local repository URL is configured. The existing local copy is
	 * renamed to .save so that downloadFileTo, which skips existing targets, fetches a fresh copy,
	 * and the .save file is then deleted. localFile is never set to true, so this method returns
	 * false in every case.
	 */
	private boolean downloadFile( final String fileName, String urlLocal, String urlHttp )
			throws IOException {
		File versionFileLocal;
		File versionFileLocalSave;
		String destination;
		boolean localFile = false;

		if( props.getProperty("print-comp.local.repository.url") != null
    			&& !"".equals(props.getProperty("print-comp.local.repository.url"))) {
            final String versionFileUrl = urlHttp.concat(fileName);
            destination = urlLocal.concat(fileName);
            versionFileLocal = new File(destination);
            checkInside(new File(props.getProperty("print-comp.local.repository.url")), versionFileLocal);
            versionFileLocalSave = new File(destination + ".save");
            if (versionFileLocalSave.exists()) {
                Files.delete(versionFileLocalSave.toPath());
            }
            if (versionFileLocal.exists()) {
                if (!versionFileLocal.renameTo(versionFileLocalSave)) {
                    throw new IOException(String.format("Impossible de déplacer %s vers %s",
                            versionFileLocal.getAbsolutePath(), versionFileLocalSave.getAbsolutePath()));
                }
            }
            downloadFileTo(versionFileUrl, new File(destination));
            if (versionFileLocalSave.exists()) {
                Files.delete(versionFileLocalSave.toPath());
            }
        }

		return localFile;
	}
}

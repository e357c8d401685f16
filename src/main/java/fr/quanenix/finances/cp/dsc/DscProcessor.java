/*
 * Runs one pass over a budget XML file named in the run properties. It reads the document,
 * validates it against an XSD unless skipping is allowed, settles the fiscal year and the tool
 * versions, and may rewrite the input file. It then seals the document or checks an existing seal,
 * and totalizes by loading versioned resource packages and a DocumentTransformer whose class is
 * chosen at run time. Per-run state lives in fields that later steps read, so process() must keep
 * its order: prepareBudget sets exercice, norme, declinaison and the two tool versions that
 * totalize requires.
 */
package fr.quanenix.finances.cp.dsc;

import fr.quanenix.finances.cp.dsc.model.DocumentBudgetaire;
import fr.quanenix.finances.cp.dsc.model.Repository;
import fr.quanenix.finances.cp.dsc.transformer.DocumentTransformer;
import fr.quanenix.finances.cp.dsc.utils.JarResourceLoader;
import fr.quanenix.finances.cp.dsc.validation.XmlValidator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestException;
import java.util.Properties;
import java.util.regex.Pattern;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;
import nu.xom.ParsingException;
import nu.xom.XPathContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DscProcessor {
	private static Logger logger = LoggerFactory.getLogger(DscProcessor.class);

	/**
	 * Source of every setting for the run, keyed by names such as dsc.action,
	 * dsc.private.inputfile and dsc.private.outputfile. The same object is handed to the
	 * transformer.
	 */
	private Properties runProperties;

	/**
	 * Shared by the repository loads and the transformer. It is cleared at the start of process()
	 * and again in its finally block.
	 */
	private JarResourceLoader jarResourceLoader;

	/**
	 * Un repository de resources.
	 */
	private Repository repository;
    
    /**
     * Permet de faire du XPATH versus le budget.
     */
    private XPathContext docBudgCtx;

    /**
     * In-memory input budget, rebuilt by each process() call. All later steps read and modify this
     * document.
     */
    DocumentBudgetaire docBudg;

    // des valeurs de convenance qui nous permettent d'envoyer l'information à l'ensemble des transformers.
    String exercice;

	/**
	 * norme du flux budgétaire (M49, M14, etc...)
	 */
	String norme;

	/**
	 * version de la norme du flux budgétaire (M14, M14-E, M14-A)
	 */
    String declinaison;

    /**
	 * Version des DSC-COMMUN à utiliser.
	 */
	String dscCommonVersion;

	/**
	 * Version des outils de remat. à utiliser.
	 */
	String rematVersion;

	/**
	 * Set only in validateFlux, so it is not refreshed on a run where schema validation is
	 * skipped.
	 */
	String schemaVersion;

	/**
	 * Infos sur le traitement (version d'outils utilisées par exemple).
	 */
	DscProcessingInfos processingInfos;

    /**
     * The repository uses the directory given in dsc.cache.directory when set, and otherwise the
     * default repository built from the same properties. The XPath context binds prefix n to the
     * budget namespace, which every query in this class relies on.
     */
    public DscProcessor(Properties runProperties) throws FileNotFoundException{
        this.runProperties = runProperties;
        String customCacheDir = runProperties.getProperty("dsc.cache.directory");
        if(customCacheDir != null)
            repository = new Repository(runProperties, new File(customCacheDir));
        else
            repository = Repository.getDefaultRepository(runProperties);
        docBudgCtx = new XPathContext("n", "http://www.minefi.quanenix.fr/cp/demat/docbudgetaire");
        jarResourceLoader = new JarResourceLoader();
    }

    /**
     * Valide, prépare, scelle ou totalise le flux d'entrée selon l'action demandée.
     * 
     * @return les informations sur le traitement effectué.
     * @throws Exception
     */
    public DscProcessingInfos process() throws Exception {
        // Clears resources and replaces processingInfos so that nothing from an earlier call on
        // the same instance carries over.
        jarResourceLoader.clear();
		processingInfos = new DscProcessingInfos();
		
		// Nettoyage cache ?
		if ("true".equals(runProperties.getProperty("dsc.clean.cache"))) {
			repository.cleanCaches();
		}
		
		// Lecture du fichier.
		docBudg = DocumentBudgetaire.buildFromFile(getInputFile());

		// La validation ne s'applique pas systématiquement.
		// Validation du fichier.
		boolean isBudgetModified = false;
		boolean skipSchemaValidation = false;
		logger.debug("SYS_PROP_SKIP_VALIDATING : "	+ runProperties.getProperty("dsc.skip.validating") + ".");
		// Skipping is refused only when the action is exactly seal. Every other action, seal_cfu
		// included, skips validation when dsc.skip.validating is true.
		if ("true".equals(runProperties.getProperty("dsc.skip.validating"))) {
			if ("seal".equals(runProperties.getProperty("dsc.action"))) {
				logger.warn("Il s'agit d'un scellement, la vérification de la conformité par rapport au schéma est forcée.");
			} else {
				logger.info("La conformité du flux par rapport au schéma n'est pas contrôlée.");
				skipSchemaValidation = true;
			} 
		}
		if (!skipSchemaValidation) {
			validateFlux();
		}

		// Returns true when the in-memory document changed (a forced year or rewritten versions).
		// Only then is it written back over the input file.
		isBudgetModified = prepareBudget();
	
		if (isBudgetModified) {
			docBudg.saveBudget(getInputFile());
		}
		
		// Both seal and seal_cfu seal with the optional dsc.seal.date and always rewrite the input
		// file. Any other action only verifies an existing seal before totalization.
		if ("seal".equals(runProperties.getProperty("dsc.action"))
				|| "seal_cfu".equals(runProperties.getProperty("dsc.action"))) {
			docBudg.seal(runProperties.getProperty("dsc.seal.date"));
            docBudg.saveBudget(getInputFile());
		} else {
			// Si pas sceller on validate le scellement avant de faire le traitement
			docBudg.checkSealIfExist();
		}
		
        // Totalisation si besoin :
        // -- action sans "cfu" ==> on totalise
        // -- action calculate ==> le budget totalisé est sauvegardé dans le fichier de sortie
        try{
			// dsc.action must be set here, since contains() is called on it directly. Actions
			// containing cfu skip totalization. Other actions totalize, but the result is written
			// to the output file only when the action is exactly calculate.
			if (!runProperties.getProperty("dsc.action").contains("cfu")) {
				DocumentBudgetaire totalizedBudget = totalize();
	            if (totalizedBudget != null && runProperties.getProperty("dsc.action").equals("calculate")) {
	            	logger.info("Sauvegarde de la totalisation dans "+getOutputFile().getAbsolutePath() + ".");
	            	totalizedBudget.saveBudget(getOutputFile());
	            }
			}else{
				logger.info("Flux cfu enrichi : totalisation déjà effectuée.");
			}
	        return processingInfos;
	        
        }catch (OutOfMemoryError uEx) {
        	// An OutOfMemoryError from totalization becomes a checked Exception with a user-facing
        	// message that contains an HTML line break. Other errors propagate unchanged.
        	throw new Exception("Votre visualisation n'a pas aboutie, cela peut provenir d'un manque de mémoire allouée à TotEM.<br/>"
        		+"Pour allouer plus de mémoire à TotEM vous pouvez vous rendre dans les paramétrages de configuration de TotEM, dans l’onglet « Général » et sélectionner « Script pour document de grande taille ».");
		} finally {
			jarResourceLoader.clear();
			
			// Si le fichier de sortie n'a pas été généré par le programme
			// (typiquement : si la totalisation n'a pas eut lieu), il faut
			// copier le fichier original sous le nom du fichier de sortie.
			if (runProperties.getProperty("dsc.private.outputfile") != null && !getOutputFile().exists()) {
			    Files.copy(getInputFile().toPath(), getOutputFile().toPath(),StandardCopyOption.REPLACE_EXISTING);
			}
		}
    }
    
    /**
	 * Extrait la nomenclature du budget, récupère les versions des outils à appliquer, etc...
	 * 
	 * @throws IOException
	 * @throws ParsingException
	 * @throws VersionNotFoundException
	 * @throws DigestException
	 */
    private boolean prepareBudget() throws IOException, ParsingException, VersionNotFoundException, DigestException {
		boolean isBudgetModified;
		// Exercice et nomenclature.
		String nomenclature = docBudg.readNomenclature();
		processingInfos.setNomenclature(nomenclature);
		logger.debug("nomenclature du budget trouvee :" + nomenclature);
		// Both values are derived from the nomenclature string. totalize later joins them into the
		// path of the remat package.
		declinaison = DocumentBudgetaire.getDeclinaisonFromNomenclature(nomenclature);
		norme = DocumentBudgetaire.getNormeFromNomenclature(nomenclature);
		isBudgetModified = forceExerciceIfNeeded();
		// prepareResourcesVersion is placed first in the || so that it always runs. If
		// isBudgetModified came first, a true value would short-circuit the call and leave the
		// tool versions unset.
		isBudgetModified = prepareResourcesVersion() || isBudgetModified;
		return isBudgetModified;
	}
	

	/**
	 * Validation du document budgétaire par rapport au schéma.
	 * 
	 * @throws Exception
	 */
	private void validateFlux() throws Exception {
		// Asking for the last schema is only a request. It is refused for seal and seal_cfu, and
		// for a document that is already sealed; in those cases the flux's own schema version is
		// kept.
		boolean wannaUseLastSchema = "true".equals(runProperties.getProperty("dsc.private.use.last-schema"));
		boolean useLastSchema = wannaUseLastSchema;

		if (wannaUseLastSchema) {
			if ("seal".equals(runProperties.getProperty("dsc.action")) ||
			    "seal_cfu".equals(runProperties.getProperty("dsc.action"))) {
				logger.warn("Il s'agit d'un scellement, la version du schéma utilisée reste celle du flux.");
				useLastSchema = false;
			} else {
				if (docBudg.isSealed()) {
					logger.warn("Le flux est scellé, la version du schéma utilisée reste celle du flux.");
					useLastSchema = false;
				} else {
					logger.info("Utilisation de la dernière version publiée du schéma.");
				}
			}
		}
		// When the schema version is switched, the document is changed in memory only.
		// XmlValidator reads the file on disk, which does not yet carry the new version, and
		// receives the chosen version as a separate argument. The file is saved only after
		// validation passes.
		if (useLastSchema) {
			schemaVersion = repository.getLastPublishedSchemaVersion();
			docBudg.removeSchemaVersion();
			docBudg.addSchemaVersion(schemaVersion);
			processingInfos.setSchemaVersionReadFromBudget(false);
		} else {
			schemaVersion = docBudg.readSchemaVersion();
			// A flux with no schema version cannot be validated, so this is a hard failure, not a
			// fallback.
			if (schemaVersion == null) {
				logger.error("La version du schéma est absente du flux, impossible de continuer le traitement.");
				throw new SchemaValidationException();
			}
			processingInfos.setSchemaVersionReadFromBudget(true);
		}
		processingInfos.setSchemaVersion(schemaVersion);

		String validatorFileName = getValidatorFileName(docBudg);
		// The XSD is fetched from the repository by version and by the file name taken from the
		// root's xsi:schemaLocation.
		File xsdFile = repository.getSchema(schemaVersion, validatorFileName);
		XmlValidator xmlValidator = new XmlValidator(getInputFile(), xsdFile, schemaVersion);
		if (!xmlValidator.validate()) {
			logger.error("Impossible de traiter un fichier qui n'est pas conforme au schéma.");
			throw new SchemaValidationException();
		}

		if (useLastSchema) {
			docBudg.saveBudget(getInputFile());
		}
	}

	/**
	 * Permet de déterminer le nom du validateur XSD.
	 * @param document document à valider.
	 * @return le nom du validateur.
	 */
	private String getValidatorFileName(DocumentBudgetaire document) {
		// Le schemaLocation est défini dans l'attribut xsi:schemaLocation de l'élément racine.
		// Le namespace du schemaLocation : $(xsiNamespace)
		String xsiNamespace = "http://www.w3.org/2001/XMLSchema-instance";

		// Le schemaLocation
		String schemaLocation = document.getBudget().getRootElement().getAttributeValue("schemaLocation", xsiNamespace);
		if (schemaLocation == null) {
			return "DocumentBudgetaire.xsd";
		} else {
            // The attribute holds space-separated tokens, and the empty tokens that repeated
            // spaces produce are skipped. Each token gets forward slashes and is cut after its
            // last slash. The first remainder that is an .xsd name made of letters, digits, _, -,
            // ~ or . is returned. For example, "urn:x ..\schemas\Budget_v2.xsd" gives
            // "Budget_v2.xsd", because "urn:x" does not match.
            for (String element: schemaLocation.split(" ")) {
                if (element != null && !"".equals(element)) {
                    element = element.replace("\\", "/");
                    int indexOf = element.lastIndexOf("/");
                    String substring = element.substring(indexOf + 1);
                    if (Pattern.matches("[a-zA-Z0-9_\\-~.]*\\.xsd", substring)) {
                        return substring;
                    }
                }
            }
            // Reached when no token names a valid .xsd file. The default name is then used, as it
            // is when the attribute is absent.
            logger.warn("schematLocation invalide ("+schemaLocation+"), use the default xsd : " + "DocumentBudgetaire.xsd" );
            return "DocumentBudgetaire.xsd";
        }
	}

	/**
	 * Exécute la totalisation à proprement parler.
	 * 
	 * @return Le résultat de la totalisation (standard) et exclusivement celui-ci.
	 * @throws Exception
	 */
    private DocumentBudgetaire totalize()	throws Exception {

		// Checks for interruption before any heavy work. isInterrupted() leaves the thread's flag
		// set.
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException();
		}

		logger.debug("enrichissement du budget du docbudg");

		// Both tool versions must be non-blank. They stay null when only the flux's versions are
		// read and the flux lacks one, and then the else branch throws IllegalStateException.
		if( dscCommonVersion != null && !dscCommonVersion.trim().equals("") &&
				rematVersion != null && !rematVersion.trim().equals("") ){
			// The budget must contain InformationsGenerales, because get(0) on an empty result
			// throws.
			Element informationsGenerales = (Element) docBudg.getBudget().query("//n:InformationsGenerales", docBudgCtx).get(0);
            Nodes elNatNodes = docBudg.getBudget().query("//n:BlocBudget/n:NatVote", docBudgCtx);
            String natVote = null;
            Element elNatVote = null;
            // When BlocBudget has no NatVote, one is created with the value FaIa and placed by
            // insertNatVot.
            if (elNatNodes != null && elNatNodes.size() > 0) {
                elNatVote = (Element) elNatNodes.get(0);
                natVote = elNatVote.getAttributeValue("V");
            } else {
                // création d'un nouveau noeud NatVote
                natVote = "FaIa";
                elNatVote = new Element("NatVote", "http://www.minefi.quanenix.fr/cp/demat/docbudgetaire");
                elNatVote.addAttribute(new Attribute("V", natVote));
                insertNatVot(elNatVote);
            }

            // NatVoteFonc and NatVoteInv copy the NatVote value. Each is inserted directly after
            // NatVote, so the final order is NatVote, NatVoteInv, NatVoteFonc. These additions
            // exist only in the in-memory budget given to the transformer; process() does not save
            // docBudg after totalization.
            Element elNatVoteFonc = new Element("NatVoteFonc", "http://www.minefi.quanenix.fr/cp/demat/docbudgetaire");
            elNatVoteFonc.addAttribute(new Attribute("V", natVote));
            elNatVote.getParent().insertChild(elNatVoteFonc, elNatVote.getParent().indexOf(elNatVote) + 1);

            Element elNatVoteInv = new Element("NatVoteInv", "http://www.minefi.quanenix.fr/cp/demat/docbudgetaire");
            elNatVoteInv.addAttribute(new Attribute("V", natVote));
            elNatVote.getParent().insertChild(elNatVoteInv, elNatVote.getParent().indexOf(elNatVote) + 1);

            // chargement du package dsc-common
            logger.info("Chargement du package common : " + "dsc-common" + "/" + dscCommonVersion);
            // If the budget's dsc-common version fails to load for any reason, the last published
            // version is recorded in the document and in processingInfos and loaded instead. A
            // failure of that second load propagates.
            try {
                this.repository.loadResources(
                        "dsc-common" + "/" + dscCommonVersion,
                        this.jarResourceLoader);
            } catch (Exception e) {
                logger.info("Chargement du package common en erreur : " + "dsc-common" + "/" + dscCommonVersion);
                logger.info("Chargement de la dernière version de : " + "dsc-common");
                processingInfos.setDscCommonVersionReadFromBudget(false);
                String versionDscCommon = repository.getLastPublishedDscCommonVersion();
                docBudg.removeDscCommonVersion();
                docBudg.addDscCommonVersion(versionDscCommon);
                dscCommonVersion = versionDscCommon;
                processingInfos.setDscCommonVersion(dscCommonVersion);
                this.repository.loadResources(
                        "dsc-common" + "/" + dscCommonVersion,
                        this.jarResourceLoader);
            }

            // rematVersion is either "number" or "number_millesime". For example, "3.1_X" loads
            // the path X/norme/declinaison/3.1, while "3.1" uses the exercice in place of X.
            String[] versionParts = rematVersion.split("_");
            String numVersion = versionParts[0];

            // Le millésime des outils de remat peut être indiqué dans la version (numVersion_millesime)
            String millesime = versionParts.length > 1 ? versionParts[1] : exercice;
            String nomenclUrl = millesime + "/" + norme + "/" + declinaison + "/" + numVersion;
            logger.info("Chargement des outils de remat. (maquette) : " + nomenclUrl);
            // The remat package may name its own transformer class. If it does not, the default
            // Provider is used. Class.forName resolves the name through this class's loader.
            String className = this.repository.loadResources(nomenclUrl, this.jarResourceLoader);
            if (className == null || className.length() == 0) {
                className = "fr.quanenix.finances.cp.dsc.transformer.Provider";
            }
            logger.debug("chargement dynamique de la classe :" + className);
            Class<?> clazz = Class.forName(className);
            Object instance = clazz.newInstance();
            // The transformer receives the shared resource loader, the tool millesime and number,
            // the run properties and the XPath context before applyTransform runs.
            if (instance instanceof DocumentTransformer) {
                DocumentTransformer dt = (DocumentTransformer) instance;
                dt.setJarResourceLoader(this.jarResourceLoader);
                dt.setMillesimeOutils(millesime);
                dt.setVersionOutils(numVersion);
                dt.setRunProperties(this.runProperties);
                dt.setDocBudgCtx(this.docBudgCtx);
                // Construction du résultat (DOM sur le budget calculé)
                Document newBudget = null;
                try {
                    newBudget = dt.applyTransform(docBudg.getBudget(), docBudg.getEntete(), informationsGenerales);
                } catch (Exception ex) {
					// The failure is logged with the concrete transformer class and then rethrown
					// unchanged.
					String msg = dt.getClass().getName() + ".applyTransform(...)";
					logger.error(msg, ex);
					throw ex;
                }
                // insertion de l'identifiant du budget
                StringBuilder identifiant = new StringBuilder();
                identifiant.append(this.exercice).append("-");
                Element newBudgetNode = (Element) newBudget.query("/n:DocumentBudgetaire", docBudgCtx).get(0);
                identifiant.append(newBudgetNode.query("/n:DocumentBudgetaire/n:EnTeteDocBudgetaire/n:IdPost/@V", docBudgCtx).get(0).getValue()).append("-");
                identifiant.append(newBudgetNode.query("/n:DocumentBudgetaire/n:Budget/n:EnTeteBudget/n:CodColl/@V", docBudgCtx).get(0).getValue()).append("-");
                identifiant.append(newBudgetNode.query("/n:DocumentBudgetaire/n:Budget/n:EnTeteBudget/n:CodBud/@V", docBudgCtx).get(0).getValue()).append("-");
                identifiant.append(newBudgetNode.query("/n:DocumentBudgetaire/n:Budget/n:BlocBudget/n:NatDec/@V", docBudgCtx).get(0).getValue()).append("-");
                Nodes numDecNodes = newBudgetNode.query("/n:DocumentBudgetaire/n:Budget/n:BlocBudget/n:NumDec/@V", docBudgCtx);
                if (numDecNodes.size() > 0) {
                    identifiant.append(numDecNodes.get(0).getValue());
                }
                identifiant.append("-");
                newBudgetNode.addAttribute(new Attribute("identifiant", identifiant.toString()));
                return new DocumentBudgetaire(newBudget);
            } else {
                // The loaded class exists but does not implement DocumentTransformer.
                throw new RuntimeException(className + " n'est pas un " + DocumentTransformer.class.getName());
            }
        } else {
            logger.error("Impossible de procéder à la totalisation car les versions des outils à utiliser n'ont pu être déterminées.");
            throw new IllegalStateException("Version des outils requises.");
        }
    }
    
    /**
	 * Permet de déterminer l'exercice concernée par le document budgétaire. En
	 * cas de forçage introduit par l'utilisateur, utilise la valeur fournie.
	 * 
	 * @return <code>true</code> si le document a été modifié et inclut
	 *         l'exercice forcé.
	 */
	private boolean forceExerciceIfNeeded() {
		boolean isModidied = false;
		
		exercice = docBudg.readExercice();
		logger.info("Exercice du budget trouve :" + exercice);

		String forceExercice = runProperties.getProperty("dsc.private.force.exercice");
		// The year is forced only when dsc.private.force.exercice is set and differs from the
		// budget's year. An equal value leaves the document untouched and returns false.
		if (forceExercice != null && !forceExercice.equals(exercice)) {
			exercice = forceExercice;
			docBudg.setExercice(forceExercice);
			isModidied = true;
			logger.info("Exercice du budget forcé à :" + exercice);
		}
		processingInfos.setExercice(exercice);
		return isModidied;
	}
    
    
	/**
	 * Permet de déterminer les versions de dsc-common et des outils à utiliser.
	 * Hors scellement et hors flux scellé, les dernières versions publiées sont
	 * utilisées et écrites dans le document budgétaire.
	 * @return <code>true</code> si le document a été modifié et inclut les
	 *         version des outils à utiliser.
	 * @throws DigestException 
	 */
	private boolean prepareResourcesVersion() throws IOException, ParsingException, VersionNotFoundException, DigestException {
		boolean isModified = false;

		String versionDscCommon = null;
		String versionRemat = docBudg.readRematVersion();
		boolean readVersion = true;
		// True when the flux's remat version carries a millesime suffix. That millesime is kept
		// even when newer tools are chosen.
		boolean readVersionRemat = (versionRemat != null && versionRemat.split("_").length > 1);
		// A sealed document or the exact seal action keeps the versions written in the flux.
		// Nothing is removed or added, and missing versions stay null.
		boolean onlyReadVersion = docBudg.isSealed()
				|| "seal".equals(runProperties.getProperty("dsc.action"));
		String millesime = null;
		if (readVersionRemat) {
			millesime = versionRemat.split("_")[1];
		}
		// Asks for the latest published versions. The request is ignored for seal or for a sealed
		// flux, so readVersion turns false only when onlyReadVersion is false.
		if ("true".equals(runProperties.getProperty("dsc.private.avoid.version-reading"))) {
			if ("seal".equals(runProperties.getProperty("dsc.action"))) {
				logger.warn("Il s'agit d'un scellement, les versions des outils restent celles du flux.");
			} else if (docBudg.isSealed()) {
				logger.warn("Le flux est scellé, les versions des outils restent celles du flux.");
			} else {
				logger.info("Utilisation des dernières versions publiées des outils.");
				readVersion = false;
			}
			if (readVersionRemat) {
				logger.warn("Utilisation du millesime forcé dans le flux (version remat avec underscore millesime) : " + millesime);
			}
		}

		if (readVersion) {
			processingInfos.setDscCommonVersionReadFromBudget(true);
			processingInfos.setRematVersionReadFromBudget(true);
			versionDscCommon = docBudg.readDscCommonVersion();
			versionRemat = docBudg.readRematVersion();
		} else {
			// Both version elements are removed here. The steps below always add fresh ones,
			// because onlyReadVersion is false on this path.
			docBudg.removeRematVersion();
			versionRemat = null;
			docBudg.removeDscCommonVersion();
			isModified = true;
		}

		// A missing or empty dsc-common version is filled with the last published one, unless the
		// versions are only being read.
		if ((versionDscCommon == null || versionDscCommon.equals(""))
				&& !onlyReadVersion) {
			processingInfos.setDscCommonVersionReadFromBudget(false);
			versionDscCommon = repository.getLastPublishedDscCommonVersion();
			docBudg.addDscCommonVersion(versionDscCommon);
			isModified = true;
		}
		// Outside sealing, the remat version is always replaced by the last published one, even
		// when it was read from the flux. With a suffix, the latest version for that millesime is
		// fetched and re-suffixed; for example, a returned "4.0" becomes "4.0_X".
		if (!onlyReadVersion) {
			processingInfos.setRematVersionReadFromBudget(false);
			if (versionRemat != null) {
				docBudg.removeRematVersion();
			}
			if (readVersionRemat) {
				versionRemat = repository.getLastPublishedRematVersion(norme,
						declinaison, millesime);
				versionRemat = versionRemat.split("_")[0] + "_" + millesime;
			} else {
				versionRemat = repository.getLastPublishedRematVersion(norme,
						declinaison, exercice);
			}
			docBudg.addRematVersion(versionRemat);
			isModified = true;
		}

		dscCommonVersion = versionDscCommon;
		processingInfos.setDscCommonVersion(dscCommonVersion);
		rematVersion = versionRemat;
		processingInfos.setRematVersion(rematVersion);
		logger.info("Version de dsc-common utilisée : "
				+ dscCommonVersion
				+ (processingInfos.isDscCommonVersionReadFromBudget() ? "" : " (dernière publiée)"));
		logger.info("Version des outils de remat. utilisée : "
				+ rematVersion
				+ (processingInfos.isRematVersionReadFromBudget() ? "" : " (dernière publiée)"));

		return isModified;
	}

    /**
	 * Détermine le fichier d'entrée.
	 * 
	 * @return le fichier d'entrée.
	 */
	private File getInputFile() {
	    // dsc.private.inputfile must be set, because new File(null) throws NullPointerException.
	    String fName = runProperties.getProperty("dsc.private.inputfile");
		return new File(fName);
	}
	
	private File getOutputFile(){
	    // dsc.private.outputfile must be set whenever this is called. The finally block in
	    // process() checks it first, but the calculate save does not.
	    String fName = runProperties.getProperty("dsc.private.outputfile");
		return new File(fName);
	}

	/**
	 * Permet d'insérer l'élément <code>NatVote</code> au bon endroit dans le
	 * document budgétaire.
	 * 
	 * @param elNatVote
	 *            l'élément <code>NatVote</code>
	 */
	private void insertNatVot(Element elNatVote) {
		// NatVote goes after the last present of Exer, DteDecEx, DteDec, PjRef and ProjetBudget,
		// checked in that order so that each later one wins. Exer must exist. For example, with
		// Exer and PjRef present, NatVote is inserted right after PjRef.
		Nodes elNatNodeExer = docBudg.getBudget().query("//n:BlocBudget/n:Exer", docBudgCtx);
		Element el = (Element) elNatNodeExer.get(0);

		Nodes elNatNodeDteDecEx = docBudg.getBudget().query("//n:BlocBudget/n:DteDecEx", docBudgCtx);
		if (null != elNatNodeDteDecEx && elNatNodeDteDecEx.size() > 0
				&& elNatNodeDteDecEx.get(0) != null) {
			el = (Element) elNatNodeDteDecEx.get(0);
		}

		Nodes elNatNodeDteDec = docBudg.getBudget().query("//n:BlocBudget/n:DteDec", docBudgCtx);
		if (null != elNatNodeDteDec && elNatNodeDteDec.size() > 0
				&& elNatNodeDteDec.get(0) != null) {
			el = (Element) elNatNodeDteDec.get(0);
		}

		Nodes elNatNodePjRef = docBudg.getBudget().query("//n:BlocBudget/n:PjRef", docBudgCtx);
		if (null != elNatNodePjRef && elNatNodePjRef.size() > 0
				&& elNatNodePjRef.get(0) != null) {
			el = (Element) elNatNodePjRef.get(0);
		}

		Nodes elNatNodePrjBudget = docBudg.getBudget().query("//n:BlocBudget/n:ProjetBudget", docBudgCtx);
		if (null != elNatNodePrjBudget && elNatNodePrjBudget.size() > 0
				&& elNatNodePrjBudget.get(0) != null) {
			el = (Element) elNatNodePrjBudget.get(0);
		}

		el.getParent().insertChild(elNatVote,	el.getParent().indexOf(el) + 1);
	}

	
}

package fr.quanenix.finances.dgfip.obmevo.batch;

import fr.quanenix.finances.dgfip.obmevo.batch.suivi.Traitement;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentsModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Lance un batch :
 *
 * <pre>
 * java -cp ... fr.quanenix.finances.dgfip.obmevo.batch.BatchRunner &lt;classe du batch&gt; &lt;fichier de propriétés&gt;
 * </pre>
 *
 * Le batch est construit avec les arguments qui suivent sa classe, puis initialisé
 * ({@link Batch#initialize()}) et exécuté ({@link Batch#doProcess()}). Propriétés lues par le
 * lanceur dans le fichier du batch :
 * <ul>
 * <li>datalayer.name : la couche de données à démarrer (mysql) ; sans elle, aucune ;</li>
 * <li>documents-def.dir : les répertoires des définitions de documents (%basedir% = répertoire de
 * base), celles livrées avec le programme sinon ;</li>
 * <li>suivi.directory : où écrire les journaux joints aux traitements (répertoire temporaire
 * sinon).</li>
 * </ul>
 * Le répertoire de base est celui de la propriété système obmevo.batch.basedir, le répertoire
 * courant sinon.
 */
public class BatchRunner {

	public static final String SYSPROP_BASEDIR = "obmevo.batch.basedir";
	public static final String PROP_DATALAYER_NAME = "datalayer.name";
	public static final String PROP_DOCUMENTS_DEF_DIR = "documents-def.dir";
	public static final String PROP_SUIVI_DIRECTORY = "suivi.directory";

	private static final Logger logger = Logger.getLogger(BatchRunner.class);

	private static BatchRunner instance;

	private final Batch batch;
	private DocumentsModel documents;

	private BatchRunner(Batch batch) {
		this.batch = batch;
	}

	/** le lanceur du batch en cours */
	public static BatchRunner getInstance() {
		return instance;
	}

	/** le répertoire de base de l'installation */
	public static File getBaseDir() {
		return new File(System.getProperty(SYSPROP_BASEDIR, System.getProperty("user.dir")));
	}

	/** le chemin canonique du répertoire de base, avec des / */
	public static String getCanonicalBaseDir() {
		try {
			return getBaseDir().getCanonicalPath().replace('\\', '/');
		} catch (IOException ioEx) {
			return getBaseDir().getAbsolutePath().replace('\\', '/');
		}
	}

	/** les définitions de documents (propriété documents-def.dir du batch), chargées au premier appel */
	public synchronized DocumentsModel getDocuments() throws SAXException, ParserConfigurationException, IOException {
		if (documents == null) {
			String dirs = batch.getProps().getProperty(PROP_DOCUMENTS_DEF_DIR);
			if (dirs != null && dirs.trim().length() > 0) {
				dirs = dirs.replaceAll("%basedir%", Matcher.quoteReplacement(getCanonicalBaseDir()));
			} else {
				dirs = null;
			}
			documents = Loader.getDocumentsInfos(dirs);
		}
		return documents;
	}

	/** construit, initialise et exécute le batch ; écrit ensuite le suivi de ses traitements */
	public static void run(String[] args) throws Exception {
		if (args == null || args.length < 1) {
			throw new IllegalArgumentException("usage : BatchRunner <classe du batch> <fichier de propriétés>");
		}
		Class<?> clazz = Class.forName(args[0]);
		Batch batch = (Batch) clazz.getConstructor(String[].class).newInstance((Object) Arrays.copyOfRange(args, 1, args.length));
		instance = new BatchRunner(batch);
		String layerName = batch.getProps().getProperty(PROP_DATALAYER_NAME);
		if (layerName != null && layerName.trim().length() > 0) {
			DataLayerManager.setDataImpl(layerName.trim());
		}
		String suivi = batch.getProps().getProperty(PROP_SUIVI_DIRECTORY, System.getProperty("java.io.tmpdir"));
		try {
			batch.initialize();
			logger.info("lancement de " + batch.typeTraitementRefCode() + " (version " + batch.getBatchVersion() + ")");
			batch.started = true;
			batch.doProcess();
			logger.info("fin de " + batch.typeTraitementRefCode());
		} finally {
			Traitement.enregistrerTraitements(new File(suivi));
		}
	}

	public static void main(String[] args) throws Exception {
		try {
			run(args);
		} catch (Exception ex) {
			logger.fatal("échec du batch " + (args.length > 0 ? args[0] : ""), ex);
			System.exit(1);
		}
	}
}

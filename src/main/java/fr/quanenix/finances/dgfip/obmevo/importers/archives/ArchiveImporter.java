package fr.quanenix.finances.dgfip.obmevo.importers.archives;

import fr.quanenix.finances.cp.utils.PropertiesExpansion;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.FileInfo;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentsModel;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.obmevo.importers.DefaultImporter;
import fr.quanenix.finances.dgfip.obmevo.importers.ImportServiceProvider;
import fr.quanenix.finances.dgfip.obmevo.importers.archives.rules.RulesModel;
import fr.quanenix.finances.dgfip.obmevo.importers.archives.rules.SectionModel;
import fr.quanenix.finances.dgfip.obmevo.utils.Errors;
import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nu.xom.Builder;
import nu.xom.Document;

import org.apache.log4j.Logger;

/**
 * <p>
 * Importe une archive (.xar) : un zip des fichiers à importer et de leur manifeste
 * ({@value #MANIFESTE}, à la racine de l'archive : &lt;manifeste exercice=".." cgIdCol=".."
 * libelleCol=".."&gt;). Les règles (RulesModel) disent, section par section, quels fichiers de
 * l'archive sont de quel type de document ; les sections sont importées dans leur ordre, les
 * fichiers d'une section dans l'ordre de leurs noms. Avant chaque section, preImport reçoit la
 * section et le manifeste (une sous-classe peut y changer de définitions de documents).
 * </p>
 * <p>
 * Chaque fichier passe par l'importeur de son type (DefaultImporter.newInstance). Le rapport
 * (Errors) dit, par fichier, s'il a été importé (information), avec combien d'anomalies
 * (avertissement) ou pourquoi il a été refusé (erreur) ; un fichier qu'aucune section ne prend est
 * signalé en avertissement.
 * </p>
 */
public class ArchiveImporter {

	private static final Logger logger = Logger.getLogger(ArchiveImporter.class);

	public static final String MANIFESTE = "manifeste.xml";

	private DocumentsModel documentsModel;

	private final File archive;

	private final ImportServiceProvider importServiceProvider;

	private final PropertiesExpansion applicationConfiguration;

	private final RulesModel rules;

	private ObmevoUser user;

	private File localTempDir = new File(System.getProperty("java.io.tmpdir"));

	public ArchiveImporter(DocumentsModel documentsModel, File archive, ImportServiceProvider importServiceProvider,
			PropertiesExpansion applicationConfiguration, RulesModel rules) {
		super();
		this.documentsModel = documentsModel;
		this.archive = archive;
		this.importServiceProvider = importServiceProvider;
		this.applicationConfiguration = applicationConfiguration;
		this.rules = rules;
	}

	/** appelé avant l'import de chaque section, avec le manifeste de l'archive */
	public void preImport(SectionModel section, Document archiveManifeste) {
	}

	/** les définitions de documents des sections suivantes */
	public void setDocumentsModel(DocumentsModel documentsModel) {
		this.documentsModel = documentsModel;
	}

	public void setUser(ObmevoUser user) {
		this.user = user;
	}

	/** le répertoire où les fichiers de l'archive sont extraits le temps de leur import */
	public void setLocalTempDir(File localTempDir) {
		this.localTempDir = localTempDir;
	}

	public Errors doImport() throws Exception {
		Errors errors = new Errors();
		ZipFile zip = new ZipFile(archive);
		try {
			ZipEntry me = zip.getEntry(MANIFESTE);
			if (me == null) {
				errors.add(Errors.ERROR, archive.getName() + " : pas de manifeste (" + MANIFESTE + ") dans l'archive");
				return errors;
			}
			Document manifeste;
			InputStream is = zip.getInputStream(me);
			try {
				manifeste = new Builder(FactoryProvider.getSaxParserFactory().newSAXParser().getXMLReader()).build(is);
			} finally {
				is.close();
			}
			List<ZipEntry> entrees = new ArrayList<ZipEntry>(Collections.list(zip.entries()));
			entrees.sort((a, b) -> a.getName().compareTo(b.getName()));
			Set<String> prises = new HashSet<String>();
			for (SectionModel section : rules.getSections()) {
				preImport(section, manifeste);
				DocumentModel dm = documentsModel.getDocumentById(section.getDocument());
				if (dm == null) {
					errors.add(Errors.ERROR, "section " + section.getName() + " : type de document inconnu " + section.getDocument());
					continue;
				}
				for (ZipEntry e : entrees) {
					String nom = new File(e.getName()).getName();
					if (e.isDirectory() || !section.accept(nom)) {
						continue;
					}
					prises.add(e.getName());
					importer(zip, e, nom, dm, errors);
				}
			}
			for (ZipEntry e : entrees) {
				if (!e.isDirectory() && !prises.contains(e.getName()) && !MANIFESTE.equals(e.getName())) {
					errors.add(Errors.WARNING, e.getName() + " : aucune section des règles " + rules.getId() + " ne prend ce fichier");
				}
			}
		} finally {
			zip.close();
		}
		return errors;
	}

	/** extrait le fichier dans le répertoire de travail, l'importe et rend compte du résultat */
	private void importer(ZipFile zip, ZipEntry e, String nom, DocumentModel dm, Errors errors) throws Exception {
		File f = new File(localTempDir, nom);
		InputStream is = zip.getInputStream(e);
		try {
			Files.copy(is, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			is.close();
		}
		DefaultImporter importer = DefaultImporter.newInstance(dm, user, applicationConfiguration, importServiceProvider);
		try {
			FileInfo info = importer.importDocument(f);
			if (!info.isImported()) {
				errors.add(Errors.ERROR, e.getName() + " refusé : " + info.getMessage());
			} else if (!info.getAnomalies().isEmpty()) {
				Set<String> controles = new LinkedHashSet<String>();
				for (Anomalie a : info.getAnomalies()) {
					controles.add(a.getControlId());
				}
				errors.add(Errors.WARNING, e.getName() + " importé (" + dm.getId() + ") avec " + info.getAnomalies().size()
						+ " anomalie(s) : " + String.join(", ", controles));
			} else {
				errors.add(Errors.INFO, e.getName() + " importé (" + dm.getId() + ")");
			}
		} finally {
			importer.done();
			if (!f.delete()) {
				logger.warn("fichier extrait non effacé : " + f);
			}
		}
	}
}

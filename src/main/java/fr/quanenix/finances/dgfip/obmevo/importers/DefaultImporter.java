package fr.quanenix.finances.dgfip.obmevo.importers;

import fr.quanenix.finances.cp.utils.PropertiesExpansion;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.FileInfo;
import fr.quanenix.finances.dgfip.obmevo.common.config.CollectivitePathModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.EtatModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.PropertyModel;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlsEngine;
import fr.quanenix.finances.dgfip.obmevo.data.DataImpl;
import fr.quanenix.finances.dgfip.obmevo.importers.docetatProvider.AbstractWriter;
import fr.quanenix.finances.dgfip.obmevo.importers.docetatProvider.AttributesHolder;
import fr.quanenix.finances.dgfip.obmevo.importers.docetatProvider.NamespaceHolder;
import fr.quanenix.finances.dgfip.obmevo.importers.docetatProvider.NodesHolder;
import fr.quanenix.finances.dgfip.obmevo.txt2xml.Txt2Xml;
import fr.quanenix.finances.dgfip.utils.Pair;
import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <p>
 * Importe un fichier d'un type de document dans la couche de données :
 * </p>
 * <ol>
 * <li>un fichier texte dont le type nomme un convertisseur (attribut txt2xml) est d'abord converti
 * en XML ;</li>
 * <li>l'écrivain que nomme le type (attribut writer, sous-classe d'AbstractWriter) réécrit le
 * fichier ;</li>
 * <li>le fichier est refusé s'il n'a aucun élément importable d'un état du type, ou si sa
 * collectivité ou son budget manquent ;</li>
 * <li>les contrôles du type passent sur le document (ControlsEngine) avec les paramètres de la
 * collectivité et du budget : ceux que la définition lit dans le document (control-parameter)
 * quand l'import n'impose pas la collectivité, complétés ou remplacés par ceux de l'hôte ; le document est écrit avec les attributs ano:* des processeurs et,
 * à la fin de sa racine, les anomalies relevées (ano:Anomalies) ;</li>
 * <li>ce document est stocké dans chaque état dont il a des éléments importables.</li>
 * </ol>
 * <p>
 * Le type peut nommer un importeur (attribut importer), sous-classe créée par son constructeur
 * (ObmevoUser, PropertiesExpansion) ; {@link #newInstance} le crée. Après l'import, done() efface
 * les fichiers de travail.
 * </p>
 */
public class DefaultImporter {

	private static final Logger logger = Logger.getLogger(DefaultImporter.class);

	/** codage des documents stockés */
	public static final String ENCODING = "UTF-8";

	public static final String ROLE_IMPORT = "IMPORT";

	/** l'utilisateur qui importe et la configuration de l'application, pour les sous-classes */
	protected ObmevoUser user;

	protected PropertiesExpansion expansion;

	private DocumentModel documentModel;

	private ImportServiceProvider importServiceProvider;

	/** fichiers produits par la conversion en XML, effacés par done() */
	private final List<File> fichiersDeTravail = new ArrayList<File>();

	public DefaultImporter() {
		super();
	}

	public DefaultImporter(ObmevoUser user, PropertiesExpansion expansion) {
		super();
		this.user = user;
		this.expansion = expansion;
	}

	/**
	 * L'importeur des fichiers du type : celui que nomme sa définition, sinon un DefaultImporter.
	 */
	public static DefaultImporter newInstance(DocumentModel dm, ObmevoUser user, PropertiesExpansion expansion,
			ImportServiceProvider isp) throws ReflectiveOperationException {
		DefaultImporter ret;
		if (dm.getImporterClass() == null) {
			ret = new DefaultImporter(user, expansion);
		} else {
			ret = (DefaultImporter) Class.forName(dm.getImporterClass())
					.getConstructor(ObmevoUser.class, PropertiesExpansion.class).newInstance(user, expansion);
		}
		ret.documentModel = dm;
		ret.importServiceProvider = isp;
		return ret;
	}

	/**
	 * Importe le fichier. Un fichier refusé donne un FileInfo non importé qui dit pourquoi. Le
	 * résultat est aussi donné au fournisseur de services (fileImported).
	 */
	public FileInfo importDocument(File file) {
		FileInfo ret;
		try {
			ret = importFile(file);
		} catch (Exception e) {
			logger.debug("import de " + file + " refusé", e);
			ret = new FileInfo(file, documentModel);
			ret.setMessage(file.getName() + " : " + (e.getMessage() != null ? e.getMessage() : e.toString()));
		}
		importServiceProvider.fileImported(ret);
		return ret;
	}

	protected FileInfo importFile(File file) throws Exception {
		DocumentModel dm = documentModel;
		if (user != null && !(user.hasRole(ROLE_IMPORT) && user.hasDocument(dm.getId()))) {
			throw new Exception(user.getDisplayName() + " n'a pas le droit d'importer les documents " + dm.getTitre());
		}
		byte[] xml = reecrire(convertir(file));
		Document dom;
		try {
			dom = FactoryProvider.getDocumentBuilderFactory().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (SAXException e) {
			throw new Exception("ce n'est pas un fichier XML lisible (" + e.getMessage() + ")", e);
		}
		XPath xp = FactoryProvider.getXPathFactory().newXPath();
		xp.setNamespaceContext(dm.getNamespaces());

		List<EtatModel> etats = new ArrayList<EtatModel>();
		for (EtatModel em : dm.getEtats()) {
			String path = em.getImportableElement().getPath().getFormattedPath();
			if (((NodeList) xp.evaluate(path, dom, XPathConstants.NODESET)).getLength() > 0) {
				etats.add(em);
			}
		}
		if (etats.isEmpty()) {
			throw new Exception("ce n'est pas un document " + dm.getTitre() + " : aucun élément importable");
		}
		Pair imposee = importServiceProvider.getCollectivite(dm);
		Pair collectivite = imposee != null ? imposee : lire(xp, dom, dm.getCollectivitePath());
		if (collectivite == null) {
			throw new Exception("la collectivité du document est absente");
		}
		Pair budget = importServiceProvider.getBudget(dm);
		if (budget == null && dm.getBudgetPath() != null) {
			budget = lire(xp, dom, dm.getBudgetPath());
		} else if (budget == null) {
			Iterator<Pair> defaut = dm.getDefaultBudgets().iterator();
			budget = defaut.hasNext() ? defaut.next() : null;
		}
		if (budget == null) {
			throw new Exception("le budget du document est absent");
		}

		// les paramètres de la collectivité que le document porte, puis ceux que donne l'hôte
		Hashtable<String, Object> parametres = new Hashtable<String, Object>();
		for (PropertyModel pm : imposee == null ? dm.getControlParameters() : new ArrayList<PropertyModel>()) {
			String valeur = xp.evaluate(pm.getValue(), dom);
			if (valeur.length() > 0) {
				parametres.put(pm.getName(), valeur);
			}
		}
		parametres.putAll(importServiceProvider.getControlParameters(dm, collectivite, budget));
		ControlsEngine controles = new ControlsEngine(dm, parametres);
		ByteArrayOutputStream doc = new ByteArrayOutputStream();
		controles.setSuite(new AnomaliesWriter(dm, doc, ENCODING, controles.getAnomalies()));
		controles.run(new ByteArrayInputStream(xml), file.getName());

		FileInfo ret = new FileInfo(file, dm);
		ret.setCollectivite(collectivite);
		ret.setBudget(budget);
		ret.setAnomalies(controles.getAnomalies());
		ret.setStatuts(controles.getStatuts());
		DataImpl data = importServiceProvider.getDataImpl();
		List<String> docIds = data.storeDocument(etats, collectivite, budget, doc.toByteArray(), ENCODING);
		for (int i = 0; i < etats.size(); i++) {
			ret.addDocId(etats.get(i).getId(), docIds.get(i));
		}
		logger.debug(file.getName() + " importé (" + dm.getId() + ", collectivité " + collectivite.key + ", budget "
				+ budget.key + ", documents " + ret.getDocIds() + ", " + ret.getAnomalies().size() + " anomalie(s))");
		return ret;
	}

	/** efface les fichiers de travail de l'import */
	public void done() {
		for (File f : fichiersDeTravail) {
			if (!f.delete()) {
				logger.warn("fichier de travail non effacé : " + f);
			}
		}
		fichiersDeTravail.clear();
	}

	/** le fichier en XML : converti si le type nomme un convertisseur */
	private File convertir(File file) throws Exception {
		if (documentModel.getTxt2XmlClass() == null) {
			return file;
		}
		Txt2Xml conv = (Txt2Xml) Class.forName(documentModel.getTxt2XmlClass()).getDeclaredConstructor().newInstance();
		File ret = conv.transform(file);
		if (ret == null) {
			throw new Exception("la conversion du fichier texte en XML a échoué");
		}
		if (!ret.equals(file)) {
			fichiersDeTravail.add(ret);
		}
		return ret;
	}

	/** le document réécrit par l'écrivain du type, sinon le contenu du fichier */
	private byte[] reecrire(File file) throws Exception {
		if (documentModel.getWriterClass() == null) {
			return Files.readAllBytes(file.toPath());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AbstractWriter writer = (AbstractWriter) Class.forName(documentModel.getWriterClass())
				.getConstructor(DocumentModel.class, OutputStream.class, String.class, AttributesHolder.class,
						NodesHolder.class, NamespaceHolder.class)
				.newInstance(documentModel, out, ENCODING, new AttributesHolder(), new NodesHolder(), new NamespaceHolder());
		try {
			FactoryProvider.getSaxParserFactory().newSAXParser().parse(file, writer);
		} catch (SAXException e) {
			throw new Exception("ce n'est pas un fichier XML lisible (" + e.getMessage() + ")", e);
		}
		return out.toByteArray();
	}

	/** code et libellé lus par les chemins de la définition ; null sans code */
	public static Pair lire(XPath xp, Document dom, CollectivitePathModel cpm) throws XPathExpressionException {
		if (cpm == null) {
			return null;
		}
		String code = xp.evaluate(cpm.getCodePath(), dom);
		if (code == null || code.length() == 0) {
			return null;
		}
		String libelle = cpm.getLibellePath() == null ? null : xp.evaluate(cpm.getLibellePath(), dom);
		return new Pair(code, libelle == null || libelle.length() == 0 ? null : libelle);
	}
}

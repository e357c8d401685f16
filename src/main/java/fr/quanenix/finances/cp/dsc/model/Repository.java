package fr.quanenix.finances.cp.dsc.model;

import de.schlichtherle.io.ArchiveDetector;
import de.schlichtherle.io.DefaultArchiveDetector;
import de.schlichtherle.io.archive.zip.Zip32Driver;

import fr.quanenix.finances.cp.dsc.VersionNotFoundException;
import fr.quanenix.finances.cp.dsc.utils.JarResourceLoader;
import fr.quanenix.finances.cp.dsc.utils.ResourcesAccess;
import fr.quanenix.finances.cp.dsc.utils.resource.ResourceEnum;
import fr.quanenix.finances.cp.dsc.utils.resource.ResourceUrl;
import fr.quanenix.finances.cp.dsc.utils.resource.ResourceUrlProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.DigestException;
import java.time.LocalDate;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;
import nu.xom.ParsingException;
import nu.xom.XPathContext;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe de gestion du repository local des fichiers de configuration.
 */
public class Repository {

    private ResourceUrlProvider resourceUrlProvider = ResourceUrlProvider.getInstance();

    /** logger. */
    private static Logger logger = LoggerFactory.getLogger(Repository.class);

    /** Le repository local. */
    private File localRepository;

    /** The Constant DEFAULT_ROOT_XSD. */
    public static final String DEFAULT_ROOT_XSD = "DocumentBudgetaire.xsd";

    /**
     * Propriétés d'exécution.
     */
    private Properties runProperties;

    /**
     * Chargement du repository standard.
     * @param runProperties
     *            : paramètres d'exécution
     * @return une instance de repository avec location locale
     *
     * @throws FileNotFoundException
     *             in case of such
     */
    public static Repository getDefaultRepository(final Properties runProperties) throws FileNotFoundException {
        File localRepository = new File(new File(System.getProperty("user.home")), ".dsc");
        return new Repository(runProperties, localRepository);
    }

    /**
     * Instantiates a new repository.
     *
     * @param runProperties
     *            : paramètres d'exécution
     * @param localRepository
     *            the local repertory
     *
     * @throws FileNotFoundException
     *             if the local directory can't be created
     */
    public Repository(final Properties runProperties, final File localRepository) throws FileNotFoundException {
        this.runProperties = runProperties;
        this.localRepository = localRepository;

        // si le répertoire n'existe pas, essayer de le créer
        localRepository.mkdirs();

        // mkdirs() fails silently, so this check is what decides. An existing directory is
        // accepted, while a regular file at that path or a failed creation ends in
        // FileNotFoundException.
        if (localRepository.exists() && localRepository.isDirectory()) return; // ok

        // rais une erreur
        throw new FileNotFoundException(
                "Le répertoire " + localRepository.getAbsolutePath() + " n'existe pas et n'a pu être créé.");
    }

    public File getLocalRepository() {
        return localRepository;
    }

    /**
     * Clean up caches.
     *
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void cleanCaches() throws IOException {
        logger.info("Vidage du cache");
        // Removes the contents of the repository but keeps the directory itself, so the instance
        // stays usable.
        if (localRepository.exists() && localRepository.isDirectory()) FileUtils.cleanDirectory(localRepository);
    }

    /**
     * Lit dans la liste des schémas le dernier schéma publié et renvoi son
     * numéro.
     *
     * @return : version du schéma lu depuis le site
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     * @throws ParsingException
     *             Signals that an Parsing exception has occurred.
     */
    public String getLastPublishedSchemaVersion() throws IOException, ParsingException {
        // Détermine l'url de la liste des schémas
        String schemaUrlBaseDir = runProperties.getProperty("dsc.base.url").concat("/../schemas/");
        String urlVersionXmlFile = schemaUrlBaseDir.concat("schemas.xml");
        Document xmlFile = ResourcesAccess.readXmlFile(runProperties, urlVersionXmlFile);
        // Only the first schema element is read, so schemas.xml must list the latest version
        // first.
        return xmlFile.query("/schemas/schema[1]/@version").get(0).getValue();
    }

    /**
     * Recherche la version de schéma XSD associé à la nomenclature (M14 ou M57)
     * et à l'exercice budgétaire.
     *
     * @param nomenclature
     *            : la nomenclature M14 ou M57
     * @param millesime
     *            : l'exercice budgétaire cible de l'opération en long
     * @return la version de la maquette si trouvée
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     * @throws ParsingException
     *             Signals that an Parsing exception has occurred.
     * @throws DigestException
     *             Signals that an Digest exception has occurred.
     */
    public String getMaquetteSchemaVersion(final String nomenclature, final String millesime)
        throws IOException, ParsingException, DigestException {
        File normesFile = this.getNormes(millesime);
        Document normesDoc;
        try (InputStream inputNormes = ResourcesAccess.getInputStream(runProperties, normesFile.getPath())) {
            normesDoc = new Builder().build(inputNormes);
        }

        String versionSchema = null;

        XPathContext odmEnrichCtx = new XPathContext("n", "odm:enrichissement"); // $NON-NLS-1$
        // Both values are inserted into the XPath expression between single quotes, so they must
        // not contain one. The prefix "n" is bound to the namespace "odm:enrichissement", which
        // the Exercice and Nomenclature elements must use.
        Nodes nodes = normesDoc.query(
                String.format("//n:Exercice[@annee='%s']/n:Nomenclature[@code='%s']/@schema", millesime, nomenclature), //$NON-NLS-1$
                odmEnrichCtx);
        if (nodes.size() > 0) {
            versionSchema = nodes.get(0).getValue();
        } else {
            throw new IOException(String.format(
                    "La version du schéma à utiliser pour l'année %s et la nomenclature %s n'a pas été trouvé.", //$NON-NLS-1$
                    millesime, nomenclature));
        }

        return versionSchema;
    }

    /**
     * Recherche, télécharge si besoin et dézippe le jeu de schéma dans le
     * repository local.
     *
     * @param versionSchema
     *            la version du schéma
     * @param validatorFileName
     *            : nom du fichier de validation
     * @return le fichier de schéma princiapl pour le controle
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     * @throws ParsingException
     *             Signals that an Parsing exception has occurred.
     * @throws DigestException
     *             Signals that an Digest exception has occurred.
     */
    public File getSchema(final String versionSchema, final String validatorFileName)
        throws IOException, ParsingException, DigestException {
        // Détermine l'url de la ressource des schémas
        String propBaseUrl = runProperties.getProperty("dsc.base.url");
        ResourceUrl resourceUrl = resourceUrlProvider.getResourceUrl(ResourceEnum.SCHEMAS, propBaseUrl, versionSchema);

        // Cree le repertoire racine pour les schemas Dsc dans le repository
        // local si nécessaires
        File schemaDir = new File(localRepository, "schemas");
        schemaDir.mkdirs();
        File versionDir = new File(schemaDir, versionSchema);

        String urlFragment = resourceUrl.getUrlFragment();

        String baseUrl = runProperties.getProperty("dsc.local.repository.url") + urlFragment;

        // Détermine l'url de la liste des schémas
        String schemaUrlBaseDir = propBaseUrl.concat(urlFragment);
        String urlVersionXmlFile = schemaUrlBaseDir.concat("schemas.xml");
        Document xmlFile = null;

        // When the download fails and the previous copy is restored, schemas.xml is read from the
        // local repository URL; otherwise it is read from dsc.base.url.
        Boolean localFile = downloadFile(urlFragment + "schemas.xml");
        if (localFile) {
            xmlFile = ResourcesAccess.readXmlFile(runProperties, baseUrl + "schemas.xml");
        } else {
            xmlFile = ResourcesAccess.readXmlFile(runProperties, urlVersionXmlFile);
        }
        // The requested version must be listed in schemas.xml. If it is not, get(0) throws
        // IndexOutOfBoundsException.
        Element file = (Element) xmlFile.query("/schemas/schema[@version='" + versionSchema + "']").get(0);

        String fileName = file.getAttributeValue("file");
        String md5 = file.getAttributeValue("md5");

        File downloadedFile = checkInside(schemaDir, new File(resourceUrl.getFileWithVersion(schemaDir), fileName));

        boolean justDownloaded = false;
        try {
           justDownloaded = ResourcesAccess.downloadFileTo(runProperties,
                    propBaseUrl.concat(resourceUrl.getUrlFragmentWithVersion()).concat(fileName), downloadedFile, md5);
        } catch (UnknownHostException ex) {
            justDownloaded = false;
            // When the server cannot be reached, the schemas are looked for under
            // dsc.local.repository.url plus the URL fragment and version. They are extracted there
            // only if that directory does not exist.
            versionDir = new File(baseUrl.concat(versionSchema));
        } catch (NoRouteToHostException ex) {
            justDownloaded = false;
            versionDir = new File(baseUrl.concat(versionSchema));
        } catch (SocketTimeoutException ex) {
            justDownloaded = false;
            versionDir = new File(baseUrl.concat(versionSchema));
        }

        // The archive is unpacked after a fresh download, or when the target directory is missing.
        // Otherwise the directory already in place is reused as is.
        if (justDownloaded || !versionDir.exists()) {
            // L'archive vient juste d'etre téléchargée on la
            // décompresse
            ArchiveDetector detector = new DefaultArchiveDetector("tmp|zip", new Zip32Driver());
            // Names ending in "tmp" or "zip" are treated as ZIP archives, so the downloaded file
            // can be listed and copied like a directory.
            de.schlichtherle.io.File f = new de.schlichtherle.io.File(downloadedFile.getCanonicalFile(), detector);
            // listFiles() returns null when the file was not recognised as an archive.
            if (f.listFiles() == null) throw new IllegalArgumentException("Le fichier n'est pas une archive Zip.");
            versionDir.mkdirs();
            f.copyAllTo(versionDir);
            // Unmounting releases the archive so the file is no longer held open.
            de.schlichtherle.io.File.umount(f, true);
        }

        // Cherche le xsd à utiliser pour le controle
        return searchFile(validatorFileName, versionDir);
    }

    /**
     * Récupère le fichier des normes de l'exercice, en le téléchargeant et en
     * l'extrayant si besoin.
     *
     * @param exercice
     *            l'exercice budgétaire en long
     * @return {@link File} Le fichier normes.xml
     * @throws IOException
     * @throws DigestException
     * @throws ParsingException
     */
    public File getNormes(String exercice) throws IOException, ParsingException, DigestException {
        String baseUrl = runProperties.getProperty("dsc.base.url");
        String fileListFileUrl = baseUrl.concat("/../normes/file-list.xml");

        Document fileListFile = ResourcesAccess.readXmlFile(runProperties, fileListFileUrl);

        // lecture du path de la ressource à télécharger
        Element normesFileElt = (Element) fileListFile.query("//file[starts-with(@name,'./" + exercice + "')]").get(0);

        File normesDir = new File(localRepository, "normes");
        normesDir.mkdirs();

        String packedFilename = normesFileElt.query("@source-name").get(0).getValue();
        String packedFileUrl = baseUrl.concat("/../normes/").concat(packedFilename);
        String packedMd5 = normesFileElt.query("@packed-md5").get(0).getValue();

        //téléchargement de la ressource zip
        File targetZipFile = new File(normesDir, new File(packedFilename).getName());

        //recherche du signature du fichier à extraire
        String unpackedMd5 = normesFileElt.query("@unpacked-md5").get(0).getValue();
        String unpackedFilename = normesFileElt.query("@target-name").get(0).getValue();
        // fichier normes à extraire
        File targetNormeFile = checkInside(normesDir, new File(normesDir, unpackedFilename));
        boolean needNormeFile = true;

        // vérification de la présence dans le cache du fichier à extraire
        if (targetNormeFile.exists()) {
            String md5 = ResourcesAccess.getLocalMd5(targetNormeFile);
            if (unpackedMd5.equals(md5)) {
                logger.debug("La signature du fichier " + unpackedFilename
                        + " présent dans le cache n'est pas conforme à la dernière version publiée.");
                needNormeFile = false;
            }
        }

        if (needNormeFile) {
            // le fichier à extraire n'est pas présent dans le cache ou n'est pas conforme
            // téléchargement de la ressource zip
            ResourcesAccess.downloadFileTo(runProperties, packedFileUrl, targetZipFile, packedMd5);

            // extraction du norme.xml
            logger.error("Extraction du fichier " + unpackedFilename + " depuis " + targetZipFile.getName());

            ZipFile zf = new ZipFile(targetZipFile);
            ZipEntry ze = zf.getEntry(unpackedFilename);

            InputStream zeInputStream = null;
            FileOutputStream outXml = null;
            String md5 = null;
            try {
                outXml = new FileOutputStream(targetNormeFile);
                zeInputStream = zf.getInputStream(ze);
                // The entry is read fully into memory so the md5 covers exactly the bytes written
                // to the cache.
                byte[] buffer = IOUtils.toByteArray(zeInputStream);
                md5 = DigestUtils.md5Hex(buffer);
                outXml.write(buffer);
                outXml.flush();
            } finally {
                IOUtils.closeQuietly(zeInputStream);
                IOUtils.closeQuietly(outXml);
                zf.close();
            }

            // Vérification de la signature du fichier extrait
            if (md5 == null || !md5.equalsIgnoreCase(unpackedMd5)) {
                // erreur dans la signature du fichier
                String msg = "Signature du fichier " + unpackedFilename + " du zip " + targetZipFile.getName() + " incorrecte";
                logger.error(msg);
                // on supprimer le fichier extrait pour reprendre le téléchargement lors
                // du prochain déclenchement
                targetNormeFile.delete();
                throw new DigestException(msg);
            }
        }

        return targetNormeFile;
    }

    public String getLastPublishedDscCommonVersion() throws IOException, ParsingException, DigestException {
        boolean localFile = downloadFile("/dsc-common/version.xml");
        String destination = runProperties.getProperty("dsc.base.url").concat("/dsc-common/version.xml");
        if (localFile)
            destination = runProperties.getProperty("dsc.local.repository.url").concat("/dsc-common/version.xml");
        Document versionFile = ResourcesAccess.readXmlFile(runProperties, destination);
        TreeSet<Integer> tree = new TreeSet<>();
        // Picks the highest numero among all version elements, at any depth under versions. An
        // empty list makes last() throw NoSuchElementException.
        Nodes values = versionFile.query("/versions//version/@numero");
        for (int i = 0; i < values.size(); i++) {
            Integer version = Integer.parseInt(values.get(i).getValue());
            tree.add(version);
        }

        return tree.last().toString();
    }

    /**
     * Returns true only when the download from dsc.base.url failed with one of the caught
     * exceptions and the previous local copy was put back. Callers then read the copy under
     * dsc.local.repository.url. It returns false when no local repository is configured, and also
     * after a successful download, in which case callers read from dsc.base.url. Other exceptions
     * from the download propagate.
     */
    private boolean downloadFile(final String fileName) throws DigestException, IOException {
        String versionFileUrl = runProperties.getProperty("dsc.base.url").concat(fileName);
        // Sans repository local configuré, rien n'est téléchargé
        if (runProperties.getProperty("dsc.local.repository.url") == null
                || "".equals(runProperties.getProperty("dsc.local.repository.url"))) {
            return false;
        }
        logger.debug(
                "no skip download (" + fileName + "), l'url est pas precisee : " + "dsc.local.repository.url" + " = "
                        + runProperties.getProperty("dsc.local.repository.url"));
        File repertoireTemporaire = new File(runProperties.getProperty("dsc.local.repository.url"));
        if (!repertoireTemporaire.exists()) {
            logger.debug("LE répertoire temporaire n'existe pas : " + repertoireTemporaire.getPath());
            boolean ok = repertoireTemporaire.mkdirs();
            if (!ok)
                logger.debug("Echec lors de la création du répertoire : " + repertoireTemporaire.getPath());
        } else {
            logger.debug("LE répertoire temporaire existe : " + repertoireTemporaire.getPath());
        }
        boolean localFile = false;
        String destination = runProperties.getProperty("dsc.local.repository.url").concat(fileName);
        File versionFileLocal = new File(destination);
        // The suffix holds the current time in milliseconds, so each call saves the existing copy
        // under a new name. The existing copy is moved aside so a failed download can restore it.
        File versionFileLocalSave = new File(destination + ".save." + System.currentTimeMillis());
        if (versionFileLocalSave.exists())
            versionFileLocalSave.delete();
        // On sauvegarde l'existant avant le téléchargement
        if (versionFileLocal.exists())
            versionFileLocal.renameTo(versionFileLocalSave);

        // On désactive le controle md5 pour ce seul téléchargement

        String skippingMd5Validation = runProperties.getProperty("dsc.skip.validating.md5");

        // The file is downloaded without an md5, so the skip flag is forced for this call only.
        // Its earlier value, or its absence, is put back after the try block.
        runProperties.setProperty("dsc.skip.validating.md5", "true");

        try {
            ResourcesAccess.downloadFileTo(runProperties, versionFileUrl, new File(destination), null);
            // Download OK, on supprime le save
            if (versionFileLocalSave.exists())
                versionFileLocalSave.delete();
        } catch (FileNotFoundException e) {

            // A partial download is deleted before the saved copy is renamed back into place.
            new File(destination).delete();
            versionFileLocalSave.renameTo(new File(destination));
            localFile = true;
        } catch (UnknownHostException e) {

            new File(destination).delete();
            versionFileLocalSave.renameTo(new File(destination));
            localFile = true;
        } catch (NoRouteToHostException e) {
            logger.error("Erreur téléchargement fichier : " + fileName, e);

            new File(destination).delete();
            versionFileLocalSave.renameTo(new File(destination));
            localFile = true;
        } catch (SocketTimeoutException e) {
            logger.error("Erreur téléchargement fichier : " + fileName, e);

            new File(destination).delete();
            versionFileLocalSave.renameTo(new File(destination));
            localFile = true;
        } catch (ConnectException cEx) {
            logger.error("Erreur téléchargement ConnectException fichier : " + fileName, cEx);

            new File(destination).delete();
            versionFileLocalSave.renameTo(new File(destination));
            localFile = true;
        } catch (IOException e) {
            new File(destination).delete();
            versionFileLocalSave.renameTo(new File(destination));
            throw e;
        } finally {
            if (skippingMd5Validation == null)
                runProperties.remove("dsc.skip.validating.md5");
            else
                runProperties.setProperty("dsc.skip.validating.md5", skippingMd5Validation);
        }

        return localFile;
    }

    /**
     * Recherche la version de remat associée à la nomenclature et à
     * l'exercice budgétaire.
     *
     * @param norme
     *            : la nomenclature M14 ou M57
     * @param declinaison
     *            : la declinaison de la maquette
     * @param exercice
     *            : l'exercice budgétaire (annee en format court ou long)
     * @return la version de la maquette si trouvée
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     * @throws ParsingException
     *             Signals that an Parsing exception has occurred.
     * @throws VersionNotFoundException
     * @throws DigestException
     */
    public String getLastPublishedRematVersion(final String norme, final String declinaison, final String exercice)
        throws IOException, ParsingException, VersionNotFoundException, DigestException {
        String version = null;

        String baseUrl = runProperties.getProperty("dsc.base.url");
        String baseUrlLocal = runProperties.getProperty("dsc.local.repository.url", "");

        int anneeNormeApplicable;
        String millesime = exercice;
        // The exercice must parse as an integer. The shift below only applies to a four-digit
        // year: with the current year 2025, "2026" is read with the 2025 norme, while "26" is used
        // as is.
        anneeNormeApplicable =  Integer.valueOf(exercice);
        final int iAnneeCourante = LocalDate.now().getYear();
        //Si l'exercice est le nex +1 utiliser la norme du nex
        if (anneeNormeApplicable == (iAnneeCourante + 1)) {
            anneeNormeApplicable--;
            millesime = String.valueOf(anneeNormeApplicable);
        }

        Document versionFile = null;
        String versionFileName = "/".concat(millesime).concat("/").concat(norme).concat("/").concat(declinaison).concat("/").concat("version.xml");
        String versionFileUrl = baseUrlLocal.concat(versionFileName);
        try {
            boolean localFile = downloadFile(versionFileName);
            versionFile = ResourcesAccess.readXmlFile(runProperties,
                localFile ? versionFileUrl : baseUrl.concat(versionFileName));
        } catch (FileNotFoundException ex) {
            // The earlier millesime is tried only when this property is exactly "true". There is a
            // single retry, one year back; a second FileNotFoundException ends in
            // VersionNotFoundException.
            String usePreviousResources = runProperties.getProperty("dsc.private.use.previous-resources");
            if (!"true".equals(usePreviousResources)) {
                logger.error(String.format("La maquette %s - %s n'est pas disponible pour %s. Abandon.", norme, declinaison, millesime));
                throw new VersionNotFoundException(ex, norme, declinaison, exercice, millesime);
            }

            logger.warn(String.format("La maquette %s - %s n'est pas disponible pour %s.", norme, declinaison, exercice));
            millesime = String.valueOf(Integer.parseInt(millesime) - 1);
            logger.info(String.format("Nouvelle tentative avec le millesime %s.", millesime));
            versionFileName = "/".concat(millesime).concat("/").concat(norme).concat("/").concat(declinaison).concat("/").concat("version.xml");
            versionFileUrl = baseUrlLocal.concat(versionFileName);
            try {
                boolean localFile = downloadFile(versionFileName);
                versionFile = ResourcesAccess.readXmlFile(runProperties,
                    localFile ? versionFileUrl : baseUrl.concat(versionFileName));
            } catch (FileNotFoundException ex2) {
                logger.error(String.format("La maquette %s - %s n'est pas non plus disponible pour %s. Abandon.", norme, declinaison, millesime));
                throw new VersionNotFoundException(ex2, norme, declinaison, exercice, millesime);
            }

            logger.info(String.format("Utilisation des outils du millesime %s.", millesime));
        }

        // The TreeSet orders versions numerically, so "10" ranks above "9". An empty version list
        // makes last() throw NoSuchElementException.
        TreeSet<Integer> tree = new TreeSet<>();
        Nodes values = versionFile.query("/versions//version/@numero");
        for (int i = 0; i < values.size(); i++) {
            Integer it = Integer.parseInt(values.get(i).getValue());
            tree.add(it);
        }
        version = tree.last().toString();
        // When another millesime was used, it is added as a suffix: version 12 found under 2025
        // for exercice 2026 gives "12_2025".
        if (!millesime.equals(exercice))
            version += ("_" + millesime);
        return version;
    }

    /**
     * Load resources.
     *
     * @param nomenclUrl
     *            : nomenclature de travail
     * @param jarLoader
     *            : le chargeur de jar dynamique
     * @return le nom de la classe fournisseur déclarée dans le descripteur
     * @throws IOException
     * @throws DigestException
     * @throws ParsingException
     */
    public String loadResources(final String nomenclUrl, final JarResourceLoader jarLoader)
        throws IOException, ParsingException, DigestException {
        String baseUrlLocal = runProperties.getProperty("dsc.local.repository.url");
        // With dsc.private.avoid.download set to "true", nothing is copied, but each jar is still
        // registered from where it would have been written.
        boolean downloadResources = !"true".equals(runProperties.getProperty("dsc.private.avoid.download"));
        boolean loadJar = !"true".equals(runProperties.getProperty("dsc.private.avoid.jar-loading"));
        String fullNomenclLocal = baseUrlLocal + "/" + nomenclUrl;
        String fullNomenclUrl = runProperties.getProperty("dsc.base.url") + "/" + nomenclUrl;
        String descFile = fullNomenclLocal + "/desc.xml";
        Boolean localFile = downloadFile("/" + nomenclUrl + "/desc.xml");
        if (!localFile)
            descFile = fullNomenclUrl + "/desc.xml";

        // le recueil des fichiers du descripteur
        Document dom = ResourcesAccess.readXmlFile(runProperties, descFile);

        Nodes files = dom.query("/desc/dsc/file");

        for (int i = 0; i < files.size(); i++) {
            Element file = (Element) files.get(i);
            String fileName = file.getAttributeValue("name");
            String md5 = file.getAttributeValue("md5");
            File targetFile = checkInside(localRepository, new File(localRepository, fileName));
            File localNomenclFile = checkInside(new File(fullNomenclLocal), new File(fullNomenclLocal, fileName));

            if (downloadResources) {
                String sourceFileName = (localFile ? fullNomenclLocal : fullNomenclUrl) + "/" + fileName;
                // For an http base URL, each file is downloaded twice: once into the local
                // repository, which is the path handed to the jar loader, and once into the local
                // nomenclature mirror.
                if (fullNomenclUrl.startsWith("http")) {
                    // Télécharger la ressource pour le repository local
                    logger.debug("Http-access du fichier depuis " + fullNomenclUrl + "/" + fileName);
                    ResourcesAccess.downloadFileTo(runProperties, sourceFileName, targetFile, md5);
                    ResourcesAccess.downloadFileTo(runProperties, sourceFileName, localNomenclFile, md5);
                } else {
                    // A ':' within the first eight characters, after position 0, marks a URL such
                    // as "file:/...". The source name must be at least eight characters long, or
                    // substring throws.
                    if (sourceFileName.substring(0, 8).indexOf(":") > 0) {
                        logger.debug("Téléchargement de " + sourceFileName);
                        try (InputStream is = new URL(sourceFileName).openStream();
                            FileOutputStream fos = new FileOutputStream(targetFile)) {
                            byte[] buffer = new byte[1024];
                            int read;
                            // read() returns -1 at end of stream; with a non-empty buffer it never
                            // returns 0, so the loop ends only at end of stream.
                            for (read = is.read(buffer); read > 0;
                                    read = is.read(buffer)) {
                                fos.write(buffer, 0, read);
                            }
                            fos.flush();
                        }
                    } else {
                        // Copier la ressource pour le repository local depuis le
                        // chemin spécifié (xsl ou jar)
                        logger.debug("Copie du fichier depuis " + fullNomenclUrl + "/" + fileName);
                        File sourceFile = new File(sourceFileName);
                        // For a plain path, the target becomes the file inside the fullNomenclUrl
                        // directory, so the jar registered below is the one in that directory.
                        targetFile = checkInside(new File(fullNomenclUrl), new File(fullNomenclUrl + "/" + fileName));
                        if (!sourceFile.getCanonicalFile().equals(targetFile.getCanonicalFile())) {
                            try (
                                    FileInputStream fis = new FileInputStream(sourceFile);
                                    FileOutputStream fos = new FileOutputStream(targetFile);) {
                                fis.getChannel().transferTo(0, sourceFile.length(), fos.getChannel());
                                fos.flush();
                            }
                        }
                    }
                }
            }

            if (loadJar) jarLoader.addJar(targetFile);
        }

        String className = null;
        try {
            // Any failure to read the class element, including its absence, is ignored, and the
            // default provider class is used instead.
            className = dom.query("/desc/dsc/class/text()").get(0).getValue();
        } catch (Exception e) {}

        if (className == null) className = "fr.quanenix.finances.cp.dsc.transformer.Provider";

        return className;
    }

    /**
     * Renvoi le 1er fichier <code>filename</code> contenu dans le répertoire
     * <code>baseDirectory</code> ou ses sous-répertoires.
     *
     * @param filename
     *            Le nom du fichier à rechercher
     * @param baseDirectory
     *            le repertoire
     * @return the file
     */
    private static File checkInside(final File baseDir, final File file) throws IOException {
        // A path counts as inside only if its canonical form starts with the base directory's
        // canonical path plus a separator. Canonical paths resolve ".." and symbolic links, and
        // the separator stops a sibling such as "/home/u/.dsc2/x" from matching the base
        // "/home/u/.dsc". The base directory itself is rejected. The File returned is the one
        // passed in, not its canonical form.
        String basePath = baseDir.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!file.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Le fichier " + file.getPath() + " est hors du répertoire " + baseDir.getPath());
        }
        return file;
    }

    private static File searchFile(final String filename, final File baseDirectory) {
        logger.debug("Search root xsd " + filename + " in " + baseDirectory.toString());
        // Recursive search over every file, whatever its extension. The first match in iteration
        // order is returned.
        Iterator<File> fileIterator = FileUtils.iterateFiles(baseDirectory, null, true); // recursive search
        while (fileIterator.hasNext()) {
            File f = fileIterator.next();
            if (filename.equals(f.getName())) return f;
        }

        return null;
    }

}

/*
 * Batch that checks signed .xas archives from an input directory and delivers the .xar file each
 * one carries. initialize reads the directory properties and must run before doProcess, which
 * takes a JVM-wide lock and then calls process. For each archive, process unzips it into a
 * temporary directory beside it, verifyXas parses the single .xad signature and verifies it with
 * xades4j against trust chains loaded from the jar, and the signer's certificate must also be in a
 * trusted signer set. On success the .xar goes to the OK directory and the archive is archived or
 * deleted; on any failure the archive is moved to the KO directory and a tracking message is
 * marked "EN".
 */
package fr.quanenix.finances.dgfip.obmevo.batch.chaineimport.xasverifier;

import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;
import fr.quanenix.finances.dgfip.utils.xml.NamespaceContextImpl;
import fr.quanenix.finances.dgfip.obmevo.batch.Batch;
import fr.quanenix.finances.dgfip.obmevo.batch.suivi.Message;
import fr.quanenix.finances.dgfip.obmevo.batch.suivi.Traitement;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.cert.CertStore;
import java.security.cert.CertificateEncodingException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.apache.xml.security.utils.resolver.ResourceResolver;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import xades4j.XAdES4jException;
import xades4j.providers.CertificateValidationProvider;
import xades4j.providers.impl.PKIXCertificateValidationProvider;
import xades4j.verification.XAdESVerificationResult;
import xades4j.verification.XadesVerificationProfile;
import xades4j.verification.XadesVerifier;

/**
 * Batch vérifiant la signature des fichiers xas du répertoire d'entrée et déposant le fichier xar
 * extrait dans le répertoire de sortie.
 */
public class XasVerifier extends Batch {
    private static final Logger logger = Logger.getLogger(XasVerifier.class);
    public static final String SIGNATURE_SPEC_NS = "http://www.w3.org/2000/09/xmldsig#";
    /**
     * instanceCount, instance and locker together form a lock shared by all instances in the JVM,
     * letting only one run of process at a time.
     */
    private static int instanceCount =0;
    private static Object instance = null;
    private static final Object locker = new Object();

    public static final String BATCH_NAME = "xas.verifier";
    /**
     * Used both as the output buffer size and as the chunk size read from each zip entry.
     */
    private static int BUFFER_SIZE;

    static {
        // Initialization must precede the resolver registration and any signature work; the
        // registration is global, so every verification consults StdResourceResolver, which needs
        // startSigningProcess on the current thread.
        org.apache.xml.security.Init.init();
        ResourceResolver.register(new StdResourceResolver(), false);

        BUFFER_SIZE = 2048;
    }

    public static final String INPUT_DIR_PROPNAME = "cft.dir";
    public static final String FILE_OK_PROPNAME = "xar.out";
    public static final String FILE_KO_PROPNAME = "xas.error";
    public static final String FILE_ARCH_PROPNAME = "arch.dir";

    public static final String ARCH_PROPNAME = "archive.xas";
    /**
     * Stays false unless the property parses as "true", case ignored; any other value disables
     * archiving.
     */
    private boolean shouldArchivateXas = false;

    private File archiveDir = null;
    private File inputDir = null;
    private File okDir = null;
    private File koDir = null;

    private final Traitement traitement;

    public XasVerifier(String[] args) {
        super(args);
        traitement = new Traitement(XasVerifier.class,BATCH_NAME);
    }


    @Override
    protected void initialize() throws Exception {
        String inputDirFileName = getProps().getProperty(INPUT_DIR_PROPNAME);
        String fileOkDirName = getProps().getProperty(FILE_OK_PROPNAME);
        String fileKODirName = getProps().getProperty(FILE_KO_PROPNAME);
        String fileOkArchDirName = getProps().getProperty(FILE_ARCH_PROPNAME);

        String archivateXas = getProps().getProperty(ARCH_PROPNAME,"false");
        shouldArchivateXas = Boolean.parseBoolean(archivateXas);

        // archiveDir is only built when archiving is on; otherwise it stays null and is passed to
        // process, which only uses it when the flag is set.
        if(shouldArchivateXas) {
            archiveDir = new File(fileOkArchDirName);
        }

        inputDir = new File(inputDirFileName);
        okDir = new File(fileOkDirName);
        koDir = new File(fileKODirName);

        // Vérification des répertoires
        checkWriteDirectory(inputDir);
        // Each check records an "EB" message and throws, so the first unusable directory stops
        // initialization.
        checkWriteDirectory(okDir);
        checkWriteDirectory(koDir);

        if (shouldArchivateXas) {
            checkWriteDirectory(archiveDir);
        }

    }

    /**
     * Trust material and the verifier are built once per run, before the loop, and shared by every
     * archive of that run.
     */
    protected void process(File fileInputDir, File fileOKDir, File fileKODir, File fileOKArchDir) throws Exception {
        // Chargement du container à partir des resources du jar
        URL tcUrl = XasVerifier.class.getResource("/fr/quanenix/finances/dgfip/obmevo/batch/chaineimport/xasverifier/resources/trustChains.zip");
        CertificateContainer trustChains = CertificateContainer.fromZipURL(tcUrl);

        URL tsUrl = XasVerifier.class.getResource("/fr/quanenix/finances/dgfip/obmevo/batch/chaineimport/xasverifier/resources/trustSigners.zip");
        CertificateContainer trustSigners = CertificateContainer.fromZipURL(tsUrl);

        // Création du service chargé d'évaluer la chaîne de confiance du certificat ayant servi pour la signature
        CertificateValidationProvider certValidator = PKIXCertificateValidationProvider.builder(
                CertificateContainer
                        .fromCollection(trustChains.extractRootCertificates())
                        .buildJKSKeyStore()).checkRevocation(
                false).intermediateCertStores(
                new CertStore[] { CertificateContainer
                        .fromCollection(trustChains.extractNotRootCertificates())
                        .buildCertStore() }).build();

        // Création du service chargé de valider la signature xml au sens strict
        XadesVerificationProfile p = new XadesVerificationProfile(certValidator);
        // The validator uses the root certificates of trustChains as a JKS trust store and the
        // non-root ones as intermediate certificates, with revocation checking turned off.
        XadesVerifier v = p.newVerifier();

        // Traitement des fichiers xas du répertoire source
        for(File xasFile : getXasFiles(fileInputDir)) {
            String _msg = "Vérification du fichier "+xasFile.getAbsolutePath();
            logger.info(_msg);
            // The message is created with severity "I" before any work, so the catch blocks can
            // raise its severity to "EN" and fill in the detail.
            Message msg = traitement.addMessage("I",_msg);
            UnZippedXasFile unZippedXasFile = null;
            try {
                unZippedXasFile = unzipXasFile(xasFile);
                verifyXas(unZippedXasFile, v, trustSigners);

                // The .xar is moved out before the temporary directory is deleted, since it lives
                // inside that directory.
                FileUtils.moveFileWithOverwrite(unZippedXasFile.getXarFile(), new File(fileOKDir, unZippedXasFile.getXarFile().getName()));
                unZippedXasFile.delete();

                if (shouldArchivateXas) {
                    FileUtils.moveFileWithOverwrite(xasFile, new File(fileOKArchDir, xasFile.getName()));
                } else {
                    xasFile.delete();
                }
                logger.info(_msg);
                msg.setInfoCompl(_msg);
            } catch (InvalidXasFileException e) {
                // unZippedXasFile is still null when unzipping failed; unzipXasFile has then
                // already removed its own temporary directory.
                if (unZippedXasFile != null) unZippedXasFile.delete();
                FileUtils.moveFileWithOverwrite(xasFile, new File(fileKODir, xasFile.getName()));
                _msg =  "Le fichier " + xasFile.getAbsolutePath() + " est invalide: ";
                msg.setSeverity("EN");
                msg.setInfoCompl(_msg + e.getMessage());
            } catch (Exception e) {
                if (unZippedXasFile != null) unZippedXasFile.delete();
                FileUtils.moveFileWithOverwrite(xasFile, new File(fileKODir, xasFile.getName()));
                _msg = "Le fichier " + xasFile.getAbsolutePath() + " a provoquée une erreur inattendue. ";
                msg.setSeverity("EN");
                msg.setInfoCompl(_msg + e.getMessage());
                logger.error(_msg, e);
            }
        }
        logger.info("Fin du processus de vérification xas");
        // The end time is stamped once, after all archives have been handled.
        traitement.setEnd(System.currentTimeMillis());
    }

    /**
     * Returns the xades4j result only when the signature is valid and its certificate belongs to
     * trustSigners; content problems become InvalidXasFileException while parser and I/O errors
     * propagate as they are.
     */
    protected static XAdESVerificationResult verifyXas(UnZippedXasFile unizipedXasFile, XadesVerifier verifier, CertificateContainer trustSigners) throws InvalidXasFileException, FileNotFoundException, ParserConfigurationException, SAXException, IOException, TransformerException, CertificateEncodingException, XPathExpressionException {

        // Vérification de la présence des fichier attendus dans la zip
        if (!unizipedXasFile.getXadFile().exists()) {
            throw new InvalidXasFileException("Fichier de signature non trouvé : " + unizipedXasFile.getXadFile().getName());
        }
        if (!unizipedXasFile.getXarFile().exists()) {
            throw new InvalidXasFileException("Fichier xar non trouvé : " + unizipedXasFile.getXarFile().getName());
        }

        // Construction de la signature à partir du fichier xad
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required for the ds: prefix lookup below and for xades4j to
        // recognize signature elements.
        dbf.setNamespaceAware(true);
        dbf.setAttribute("http://xml.org/sax/features/namespaces", Boolean.TRUE);
        // Pas de chargement d'entités ni de DTD externes depuis le fichier xad
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        FileInputStream xadInputStream = new FileInputStream(unizipedXasFile.getXadFile());
        try {
            Document document = dbf.newDocumentBuilder().parse(new InputSource(xadInputStream));
            XPathFactory xpf = FactoryProvider.getXPathFactory();
            XPath xp = xpf.newXPath();

            NamespaceContextImpl nsCtx = new NamespaceContextImpl();
            nsCtx.addMapping("ds", XasVerifier.SIGNATURE_SPEC_NS);
            xp.setNamespaceContext(nsCtx);
            // The expression matches signature elements at any depth, nested ones included.
            NodeList sigs = (NodeList) xp.evaluate("//ds:Signature", document, XPathConstants.NODESET);
            // Exactly one signature is accepted; zero matches and several matches both throw here.
            if (sigs.getLength() != 1) {
                throw new InvalidXasFileException("Plusieurs signatures ont été détectées dans le fichier xad, interruption de la vérification");
            }
            Element sigElement = (Element)sigs.item(0);

            // The temporary directory becomes this thread's base, so relative references in the
            // signature resolve to files extracted from the same archive.
            StdResourceResolver.startSigningProcess(unizipedXasFile.getDirectory());
            try {
                try {
                    // The null argument passes no signature-specific verification options.
                    XAdESVerificationResult xaesvr = verifier.verify(sigElement, null);
                    // Le certificat du signataire doit faire partie des signataires de confiance
                    if (!trustSigners.contains(xaesvr.getValidationCertificate())) {
                        throw new InvalidXasFileException("Le certificat du signataire n'a pas été reconnu (" + xaesvr.getValidationCertificate().getSerialNumber() + ")");
                    }
                    return xaesvr;
                } catch (XAdES4jException xaese) {
                    // Wrapping library failures lets process report them as an invalid archive
                    // instead of an unexpected error.
                    throw new InvalidXasFileException(xaese);
                }
            } finally {
                // Runs whether verification succeeds or fails, so streams opened by the resolver
                // are closed and the thread state is reset.
                StdResourceResolver.endSigningProcess();
            }
        } finally {
            xadInputStream.close();
        }
    }

    /**
     * Crée un nouveau répertoire en extension ".tmpDir" et vérifie que le répertoire soit exhaustivement vide.
     * Si cela n'est pas le cas, si le répertoire ne peut pas être supprimé, ou ne peut pas être créé, la méthode
     * déclenche une exception
     * @param xasFile le fichier pour lequel le repertoire temporaire doit être associé.
     * @return le répertoire créé
     * @throws IOException en cas d'échec
     */
    private static File createCleanTempDir(File xasFile) throws IOException {
        // The directory sits next to the archive: /in/a.xas gives /in/a.xas.tmpDir.
        File xasDirectory = new File(xasFile+".tmpDir");
        // File.delete only removes an empty directory, so a leftover directory that still holds
        // files makes this throw.
        if (xasDirectory.exists() && !xasDirectory.delete()) {
            throw new IOException("Impossible de supprimer le répertoire "+xasDirectory);
        }
        if (!xasDirectory.mkdir()) {
            throw new IOException("Impossible de créer le répertoire "+xasDirectory);
        }
        return xasDirectory;
    }

    /**
     * Extracts every entry into a fresh temporary directory, requiring exactly one .xar and one
     * .xad entry; on failure the directory is removed before the exception is rethrown, on success
     * the caller owns it and deletes it through UnZippedXasFile.delete.
     */
    private static UnZippedXasFile unzipXasFile(File xasFile) throws IOException, InvalidXasFileException {
        File xasDirectory = createCleanTempDir(xasFile);

        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(xasFile)));
        try {
            try {
                ZipEntry entry = null;

                String xarFilename = null;
                String xadFilename = null;
                while ((entry = zis.getNextEntry()) != null) {
                    String outputFilename = xasDirectory + File.separator + entry.getName();
                    // L'entrée doit rester dans le répertoire temporaire
                    if (!new File(outputFilename).getCanonicalPath().startsWith(xasDirectory.getCanonicalPath() + File.separator)) {
                        throw new InvalidXasFileException("L'archive est invalide : chemin d'entrée non autorisé " + entry.getName());
                    }

                    // Extensions are compared case-insensitively, so X.XAR counts; entries with
                    // other extensions are still extracted.
                    if (entry.getName().toLowerCase().endsWith(".xar")) {
                        if (xarFilename != null) {
                            throw new InvalidXasFileException("L'archive est invalide : elle contient plusieurs fichiers xar");
                        }
                        xarFilename = entry.getName();
                    }

                    if (entry.getName().toLowerCase().endsWith(".xad")) {
                        if (xadFilename != null) {
                            throw new InvalidXasFileException("L'archive est invalide : elle contient plusieurs fichiers xad");
                        }
                        xadFilename = entry.getName();
                    }

                    BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(outputFilename), BUFFER_SIZE);

                    try {
                        byte data[] = new byte[BUFFER_SIZE];
                        int count;
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive.
                        while ((count = zis.read(data, 0, BUFFER_SIZE)) != -1) {
                            dest.write(data, 0, count);
                        }
                    } finally {
                        dest.flush();
                        dest.close();
                    }
                }
                // Both checks run only after every entry is extracted, so a missing file is
                // reported only after the whole archive has been read.
                if (xarFilename == null) {
                    throw new InvalidXasFileException("L'archive est invalide : aucun fichier xar trouvé");
                }
                if (xadFilename == null) {
                    throw new InvalidXasFileException("L'archive est invalide : aucun fichier xad trouvé");
                }
                return new UnZippedXasFile(xasDirectory, xasFile, new File(xasDirectory,xadFilename), new File(xasDirectory,xarFilename));
            } finally {
                zis.close();
            }
        } catch (IOException ioe) {
            FileUtils.deleteDirectory(xasDirectory);
            throw ioe;
        } catch (InvalidXasFileException ixfe) {
            FileUtils.deleteDirectory(xasDirectory);
            throw ixfe;
        }
    }

    private static List<File> getXasFiles(File fileInputDir) {
        // Selects files by the "xas" extension and orders them with the last-modified comparator,
        // which sets the order in which archives are processed.
        return FileUtils.listFiles(fileInputDir,
                    new FileUtils.ByExtensionFileFilter("xas"),
                    new FileUtils.LastModifiedFileComparator());
    }

    @Override
    protected void doProcess() throws Exception {
        // A run refused by the lock processes nothing; it only records a resume and an end time.
        if(checkNotRunning()) {
            try {
                process(inputDir, okDir, koDir,archiveDir);
            } catch ( Exception ex) {
                logger.error("unexpected exception:", ex);
                throw ex;
            } finally {
                // Released in finally so a failed run does not block later ones.
                clearLock();
            }
        } else {
            traitement.setResume("Dejà en cours d'execution");
            traitement.setEnd(System.currentTimeMillis());
        }
    }

    @Override
    public String getResumeTraitement() {
        return BATCH_NAME;
    }

    @Override
    public String typeTraitementRefCode() {
        return BATCH_NAME;
    }

    @Override
    public String getInformations() {
        return "Running";
    }

    @Override
    protected String getBatchVersion() {
        return "1.0.0";
    }


    /**
     * locker is static, so the check-and-set is atomic across all instances in the JVM;
     * instanceCount only moves between 0 and 1.
     */
    private boolean checkNotRunning() {
        synchronized (locker) {
            if(instanceCount==0) {
                instanceCount++;
                instance=this;
                return true;
            } else {
                return false;
            }
        }
    }

    private void clearLock() {
        synchronized (locker) {
            // Only the instance that took the lock may release it, so a refused instance cannot
            // free a lock held by another.
            if(instance==this) {
                instanceCount--;
                instance=null;
            }
        }
    }

    /**
     * Pairs an extracted archive with the xades4j result of its verification.
     */
    public static class VerifiedUnizipedXasFile {
        private final UnZippedXasFile unizipedXasFile;
        private final XAdESVerificationResult xaesvr;

        public VerifiedUnizipedXasFile(UnZippedXasFile unizipedXasFile, XAdESVerificationResult xaesvr) {
            this.unizipedXasFile = unizipedXasFile;
            this.xaesvr = xaesvr;
        }

        public UnZippedXasFile getUnizipedXasFile() {
            return unizipedXasFile;
        }

        public XAdESVerificationResult getXaesvr() {
            return xaesvr;
        }
    }

    /**
     * Groups the temporary directory with the files taken from one archive; delete removes the
     * whole directory, including the .xar if it has not been moved yet.
     */
    public static class UnZippedXasFile {
        private final File directory;
        private final File xasFile;
        private final File xadFile;
        private final File xarFile;

        public UnZippedXasFile(File directory, File xasFile, File xadFile, File xarFile) {
            this.directory = directory;
            this.xasFile = xasFile;
            this.xadFile = xadFile;
            this.xarFile = xarFile;
        }

        public File getDirectory() {
            return directory;
        }

        public File getXadFile() {
            return xadFile;
        }

        public File getXarFile() {
            return xarFile;
        }

        public File getXasFile() {
            return xasFile;
        }

        public void delete() throws IOException {
            FileUtils.deleteDirectory(directory);
        }
    }

    private void checkWriteDirectory(File file) throws ConfigurationException {
        // The directory must exist, be a directory and be writable; any failure adds an "EB"
        // message before throwing.
        if (!file.exists() || !file.isDirectory() || !file.canWrite()) {
            String message = "Le répertoire " + file.getAbsolutePath() + " doit exister et l'application doit avoir les droits d'écriure";
            traitement.addMessage("EB",message);
            throw new ConfigurationException(message);
        }
    }

    /**
     * Marks an archive whose content is rejected, which process handles apart from unexpected
     * errors.
     */
    public static class InvalidXasFileException extends Exception {
        public InvalidXasFileException(String message) { super(message); }
        public InvalidXasFileException(XAdES4jException xaese) { super(xaese); }
    }

    /**
     * Thrown by checkWriteDirectory when a configured directory cannot be used.
     */
    public static class ConfigurationException extends Exception {
        public ConfigurationException(String message) { super(message); }
    }
}

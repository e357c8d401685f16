/*
 * Resolves file references in an XML signature against a base directory kept per thread, so the
 * files of an unpacked archive can be read during verification. A caller opens a verification with
 * startSigningProcess, the signature library then calls engineCanResolveURI and engineResolveURI
 * for each reference, and endSigningProcess closes any streams still open and clears the thread's
 * state. Each opened stream is recorded in the thread-local holder for that final cleanup. Both
 * resolution methods read the base directory through the holder, so they only work between the
 * start and end calls on the same thread.
 */
package fr.quanenix.finances.dgfip.obmevo.batch.chaineimport.xasverifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Attr;

/**
 * Définit une classe permettant la résolution des fichiers xar situés dans la même archive xas.
 */
public class StdResourceResolver extends ResourceResolverSpi
{
    /**
     * Holds one base directory and stream list per thread, so verifications running on different
     * threads do not see each other's files.
     */
    private static ThreadLocal<SigningProcessDataHolder> signingProcessDataHolderThreadLocal = new ThreadLocal<>();

    static void startSigningProcess(File baseDir) {
        signingProcessDataHolderThreadLocal.set(new SigningProcessDataHolder(baseDir));
    }

    /**
     * Cloture le process de vérification en cours et ferme les fichiers ouverts qui ne l'ont pas encore été
     */
    static void endSigningProcess() {
        // Streams the library already closed are skipped; a close failure is rethrown unchecked
        // and stops the closing of the remaining streams.
        for (IsOpenInputStream is : signingProcessDataHolderThreadLocal.get().getUsedInputStreams()) {
            if(is.isOpen()) {
                try {
                    is.close();
                } catch (IOException ioe) {
                    throw new RuntimeException(ioe);
                }
            }
        }
        // Clearing the slot leaves no base directory behind for the next verification on this
        // thread.
        signingProcessDataHolderThreadLocal.set(null);
    }

    private static File getBaseDir() {
        return signingProcessDataHolderThreadLocal.get().getBaseDir();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public XMLSignatureInput engineResolveURI(ResourceResolverContext context) throws ResourceResolverException {
        Attr uri = context.attr;
        try{
            File file = new File(getBaseDir(), uri.getValue());
            // The containment check is applied again before opening, so this method does not rely
            // on engineCanResolveURI having accepted the reference.
            if (!isInBaseDir(file)) {
                throw new FileNotFoundException(uri.getValue());
            }
            IsOpenInputStream iois = new IsOpenInputStream(file);
            // The stream is registered before it is handed to the library, so endSigningProcess
            // can close it if the library does not.
            signingProcessDataHolderThreadLocal.get().usedInputStreams.add(iois);
            return new XMLSignatureInput(iois);
        } catch (FileNotFoundException fnfe) {
            throw new RuntimeException(fnfe);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean engineCanResolveURI(ResourceResolverContext context) {
        Attr uri = context.attr; String baseURI = context.baseUri;
        // Only references with a null or empty base URI that do not start with '#' are accepted;
        // '#' references point inside the signature document itself and are left to other
        // resolvers.
        if (!((baseURI == null || baseURI.isEmpty()) && !uri.getValue().startsWith("#"))) {
            return false;
        }
        File file = new File(getBaseDir(), uri.getValue());
        // The file must also exist, so a missing file is declined here instead of failing during
        // resolution.
        return isInBaseDir(file) && file.exists();
    }

    /**
     * Indique si le fichier est situé dans le répertoire de base du process en cours.
     */
    private static boolean isInBaseDir(File file) {
        try {
            String base = getBaseDir().getCanonicalPath();
            // The trailing separator stops a sibling sharing the prefix from passing: with base
            // /tmp/a, the path /tmp/ab/x.xar does not start with /tmp/a/ and is rejected.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            // Canonical paths resolve '..' and symbolic links, so a reference such as ../other.xar
            // is judged by where it really points.
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException ioe) {
            // A path that cannot be canonicalized is treated as outside the base directory.
            return false;
        }
    }

    /**
     * Flux de fichier qui mémorise s'il a été fermé.
     */
    private static class IsOpenInputStream extends FileInputStream
    {
        // par défaut le fichier est ouvert quand on créé
        private boolean open = true;

        private IsOpenInputStream(File file) throws FileNotFoundException {
            super(file);
        }

        @Override
        public void close() throws IOException {
            super.close();
            // The flag is cleared only when super.close returns normally.
            open=false;
        }

        public boolean isOpen() {
            return open;
        }
    }


    private static class SigningProcessDataHolder
    {
        private final File baseDir;
        private final List<IsOpenInputStream> usedInputStreams;

        private SigningProcessDataHolder(File baseDir) {
            this.baseDir = baseDir;
            usedInputStreams = new ArrayList<>();
        }

        public File getBaseDir() {
            return baseDir;
        }

        public List<IsOpenInputStream> getUsedInputStreams() {
            return usedInputStreams;
        }
    }
}

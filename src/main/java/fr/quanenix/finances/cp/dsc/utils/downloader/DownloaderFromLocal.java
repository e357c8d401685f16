/*
 * Copies a local path or file URL into the target, checking its MD5 hex digest against the
 * expected value. The inherited targetManagement opens the output stream; if it throws
 * DownloaderException, nothing is read and the method returns false. The source is read fully into
 * memory, hashed and written, then compared unless the run properties skip validation.
 */
package fr.quanenix.finances.cp.dsc.utils.downloader;

import fr.quanenix.finances.cp.dsc.exception.DownloaderException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.DigestException;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloaderFromLocal extends AbstractDownloader implements Downloader {

    private static Logger logger = LoggerFactory.getLogger(DownloaderFromLocal.class);

    public DownloaderFromLocal(Properties runProperties) {
        super(runProperties);
    }

    @Override
    public boolean downloadFileTo(String source, File target, String md5) throws IOException, DigestException {
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            // From here on target is already truncated, even if the copy then fails.
            fos = targetManagement(target, md5);
        } catch (DownloaderException e) {
            return false;
        }

        try {
            logger.debug("Copie du fichier "+source+" vers "+target.getPath());

            if (!source.startsWith("file")) {
                source = "file:///" + source;
            }

            URL url = new URL(source);
            is = url.openStream();

            // The digest is computed from the same bytes that get written.
            byte[] buffer = IOUtils.toByteArray(is);
            String actualmd5 = DigestUtils.md5Hex(buffer);

            // Written before the digest check, so a mismatched file stays on disk.
            fos.write(buffer);

            // Closing here means the file is complete on disk before the digest check can throw.
            is.close();
            fos.flush();
            fos.close();

            // Validation is skipped only for the exact value "true"; otherwise md5 must be
            // non-null.
            if (runProperties.getProperty("dsc.skip.validating.md5") != null
                    && "true".equals(runProperties.getProperty("dsc.skip.validating.md5"))) {
                return true;
            } else if (!md5.equalsIgnoreCase(actualmd5)) {
                throw new DigestException("Signature de fichier téléchargé invalide - " + source);
            } else {
                return true;
            }
        } catch(IOException e) {
            throw e;
        } finally {
            // On ferme les streams io et fos s'ils ne le sont pas encore
            if (is != null)
                is.close();
            if (fos != null)
                fos.close();
        }
    }
}

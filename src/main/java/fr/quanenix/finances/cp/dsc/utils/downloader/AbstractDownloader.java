/*
 * Prepares the destination file before a download and decides whether the download should happen
 * at all. If the target already exists, its bytes are hashed and compared with the expected MD5,
 * and a match aborts with DownloaderException. When the "dsc.skip.validating.md5" run property is
 * "true", an existing file aborts without any comparison. Otherwise missing parent directories are
 * created and a fresh output stream is returned for subclasses to write into.
 */
package fr.quanenix.finances.cp.dsc.utils.downloader;

import fr.quanenix.finances.cp.dsc.exception.DownloaderException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractDownloader {

    private static Logger logger = LoggerFactory.getLogger(Downloader.class);

    protected Properties runProperties;

    public AbstractDownloader(Properties runProperties){
        this.runProperties = runProperties;
    }

    /**
     * The DownloaderException here signals that the download should be skipped, not that something
     * failed; DownloaderFromHttp turns it into a false return. The returned stream belongs to the
     * caller, who must close it.
     */
    protected FileOutputStream targetManagement(File target, String md5) throws DownloaderException, IOException {
        if (target.exists()) {
            // le fichier existe : est-ce le meme ? si c'est le cas on skip
            try (FileInputStream fis = new FileInputStream(target)) {
                byte[] buffer = IOUtils.toByteArray(fis);
                String actualmd5 = DigestUtils.md5Hex(buffer);
                fis.close();

                // With the skip flag set, an existing file is kept as is and the download is
                // skipped, whatever its content.
                if (runProperties.getProperty("dsc.skip.validating.md5") != null
                        && "true".equals(runProperties.getProperty("dsc.skip.validating.md5"))) {
                    throw new DownloaderException("Skip md5 check");
                } else {
                    if (actualmd5.equalsIgnoreCase(md5)) {
                        String msg = target.getAbsolutePath()
                            + " existe est identique au fichier distant, téléchargement abandonné.";
                        logger.debug(msg);
                        throw new DownloaderException(msg);
                    }
                }
            }
        } else {
            target.getParentFile().mkdirs();
        }

        // Opening a FileOutputStream truncates the file, so an existing file whose MD5 differs is
        // overwritten from here on.
        return new FileOutputStream(target);
    }
}

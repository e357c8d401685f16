/*
 * Fetches a resource with an HTTP GET, writes its body to the target file and checks the body's
 * MD5. targetManagement runs first: a target that already matches, or any existing target when the
 * skip flag is set, makes the method return false without a request. A response of 404 raises
 * FileNotFoundException, and other codes of 300 or above raise IOException. A successful transfer
 * returns true unless the hash differs, which raises DigestException.
 */
package fr.quanenix.finances.cp.dsc.utils.downloader;

import fr.quanenix.finances.cp.dsc.common.Constants;
import fr.quanenix.finances.cp.dsc.exception.DownloaderException;
import fr.quanenix.finances.cp.dsc.utils.NetAccess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestException;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloaderFromHttp extends AbstractDownloader implements Downloader {

    public DownloaderFromHttp(Properties runProperties) {
        super(runProperties);
    }

    private static Logger logger = LoggerFactory.getLogger(DownloaderFromHttp.class);

    @Override
    public boolean downloadFileTo(String source, File target, String md5) throws IOException, DigestException {
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            // From this point the target is open and truncated, so any later exception leaves an
            // empty or partial file behind.
            fos = targetManagement(target, md5);
        } catch (DownloaderException e) {
            return false;
        }

        try {
            long startTime = System.currentTimeMillis();
            logger.debug("Téléchargement de "+source+" vers "+target.getPath() + " " +  System.currentTimeMillis());

            HttpMethod meth = NetAccess.newGetMethod(runProperties, NetAccess.compactPath(source));
            HttpClient client = NetAccess.getHttpClient(runProperties);
            // Failed requests are retried Constants.NB_RETRY_AFTER_FAIL times, but a request that
            // was already fully sent is not resent, because the flag is false.
            client.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                    new DefaultHttpMethodRetryHandler(Constants.NB_RETRY_AFTER_FAIL, false));
            // "dsc.download.timeout" must hold an integer socket timeout in milliseconds. A
            // missing or non-numeric value makes Integer.valueOf throw NumberFormatException
            // before any request is made.
            client.getParams().setParameter(HttpMethodParams.SO_TIMEOUT,
                    Integer.valueOf(runProperties.getProperty("dsc.download.timeout")));

            int returnCode = client.executeMethod(meth);
            // Codes below 300 are read as a body; 404 becomes FileNotFoundException so callers can
            // tell a missing resource from other HTTP errors.
            if (returnCode >= 300) {
                meth.releaseConnection();
                if (returnCode == HttpStatus.SC_NOT_FOUND) {
                    logger.debug("HTTP 404 : "+source);
                    throw new FileNotFoundException();
                } else {
                    throw new IOException("HTTP ret: " + returnCode + " "
                            + meth.getStatusText());
                }
            }
            is = meth.getResponseBodyAsStream();

            // The whole body is held in memory so that the hash is computed over exactly the bytes
            // written to disk.
            byte[] buffer = IOUtils.toByteArray(is);
            String actualmd5 = DigestUtils.md5Hex(buffer);

            // The file is written before the hash is checked, so a body whose hash fails the check
            // still remains on disk after the DigestException.
            fos.write(buffer);

            long endTime = System.currentTimeMillis() - startTime;
            logger.debug("Fin du téléchargement de "+source+" vers "+target.getPath() + " en "+ endTime +" ms.");

            is.close();
            fos.flush();
            fos.close();

            // The skip flag accepts any body. Otherwise the comparison ignores case, so an
            // expected hash in upper-case hex still matches the lower-case output of md5Hex.
            if (runProperties.getProperty("dsc.skip.validating.md5") != null
                    && "true".equals(runProperties.getProperty("dsc.skip.validating.md5"))) {
                return true;
            } else if (!md5.equalsIgnoreCase(actualmd5)) {
                throw new DigestException("Signature de fichier téléchargé invalide - " + source);
            } else {
                return true;
            }
        } finally {
            // On ferme les streams io et fos s'ils ne le sont pas encore
            if (is != null)
                is.close();
            // fos may already be closed on the success path, and closing a FileOutputStream again
            // has no effect.
            if (fos != null)
                fos.close();
        }
    }
}

package fr.quanenix.finances.cp.print.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilitaire pour la gestion d'un répertoire local de cache
 * 
 * Au premier appel, un fichier demandé est téléchargé en locale
 * 
 * Les appels suivants sont servis par le cache local.
 *
 */
public class OpenStreamUtils {

    private static final Logger log = LoggerFactory.getLogger(OpenStreamUtils.class);
    
    private OpenStreamUtils() {    
    }
    
    /**
     * Récupérer un fichier distant et réaliser une copie locale.<br>
     * Les appels suivants utiliseront la version locale
     * 
     * @param url Ressource distante
     * @param props Propriétés système
     * @return URL du fichier local ; ou fichier distant
     * @throws IOException
     */
    public static URL openStream(URL url, Properties props) throws IOException {
        // The cache directory property is required; new File(null) throws NullPointerException.
        File cacheDir = new File(props.getProperty(Constants.SYS_PROP_CACHE_DIRECTORY));
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        
        String sUrl = url.toExternalForm();
        
        if (sUrl.startsWith("http")) {
            if (sUrl.startsWith(props.getProperty(Constants.SYS_PROP_RESOURCES_BASE_URL))) {
                String fileSpec = sUrl.substring(props.getProperty(Constants.SYS_PROP_RESOURCES_BASE_URL).length());
                File localFile = new File(cacheDir, fileSpec);
                // An existing cached file is served as it is, without checking the remote copy
                // again.
                if (!localFile.exists()) {
                    File parentDir = localFile.getParentFile();
                    parentDir.mkdirs();
                    
                    // Only the plain http protocol triggers a download.
                    if ("http".equals(url.getProtocol())) {
                        HttpClient client = NetAccess.getHttpClient(props);
                        // One retry on failure, and none once the request has been sent.
                        client.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                                new DefaultHttpMethodRetryHandler(Constants.NB_RETRY_AFTER_FAIL, false));
                        if(props.getProperty(Constants.SYS_PROP_DOWNLOAD_TIMEOUT) != null) {
                            // Same millisecond value as the one newGetMethod sets on the method
                            // itself.
                            client.getParams().setParameter("http.socket.timeout",
                                Integer.parseInt(props.getProperty(Constants.SYS_PROP_DOWNLOAD_TIMEOUT)));
                        }
                        HttpMethod method = NetAccess.newGetMethod(props, NetAccess.compactPath(sUrl));
                        try {
                        int retCode = client.executeMethod(method);
                        // Codes below 300 are written to the cache. On error nothing is written,
                        // so the next call tries the download again.
                        if (retCode < 300) {
                            try (InputStream is = method.getResponseBodyAsStream();
                                    FileOutputStream fos = new FileOutputStream(localFile)) {
                                byte[] buff = new byte[1024];
                                int read = is.read(buff);
                                // read() returns -1 at end of stream, which ends the loop.
                                while(read > 0) {
                                    fos.write(buff, 0, read);
                                    read = is.read(buff);
                                }
                                fos.flush();
                            } catch (IOException e) {
                                localFile.delete();
                                throw e;
                            }
                        } else {
                            log.error("HTTP Error: {} while downloading {}", retCode, sUrl);
                        }
                        } finally {
                            method.releaseConnection();
                        }
                    } else if ("file".equals(url.getProtocol())) {
                        // La resource est en local en fait, rien à faire, sauf retourner la version locale
                        return new URL(sUrl.substring(5));
                    }
                }
                return localFile.toURI().toURL();
            }
        }
        
        return url;
    }
}

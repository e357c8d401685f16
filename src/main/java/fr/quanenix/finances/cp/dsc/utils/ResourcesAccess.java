package fr.quanenix.finances.cp.dsc.utils;

import fr.quanenix.finances.cp.dsc.utils.downloader.Downloader;
import fr.quanenix.finances.cp.dsc.utils.downloader.DownloaderProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.DigestException;
import java.util.Properties;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.ParsingException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe pour accéder aux ressources: fichiers, URL, etc. de manière transparente.
 *
 */
public class ResourcesAccess {

  /**
   * Logger.
   */
  private static Logger logger = LoggerFactory.getLogger(ResourcesAccess.class);

  private static DownloaderProvider downloaderProvider = DownloaderProvider.getInstance();

  /**
   * Retourne une InputStream depuis un emplacement donné, soit sur un serveur soit dans le système de fichier.
   * @param runProperties paramètres de configuration (notamment les paramètres du proxy HTTP)
   * @param url URL de la ressources
   * @return InputStream sur la ressource
   */
  public static InputStream getInputStream(Properties runProperties, String url) throws IOException {
    logger.debug("getInputStream(" + url + ")");
    if (url.startsWith("http:")) {
      HttpClient hc = NetAccess.getHttpClient(runProperties);
      GetMethod meth = NetAccess.newGetMethod(runProperties, NetAccess.compactPath(url));

      int httpRet = hc.executeMethod(meth);
      if (httpRet >= 300) {
        logger.debug("HTTP Status Code : " + httpRet);
        meth.releaseConnection();
        if ((httpRet == HttpStatus.SC_NOT_FOUND) || (httpRet == HttpStatus.SC_GONE)) {
          throw new FileNotFoundException(url + ": " + meth.getStatusText());
        } else {
          throw new IOException(url + ": " + meth.getStatusText());
        }
      }

      return meth.getResponseBodyAsStream();
    } else if (url.substring(0, Math.min(8, url.length())).indexOf("://") > 0) {

      // gérer les chemins de type file://, ftp://, https://...
      return new URL(url).openStream();


    } else {
      // Cas le plus simple: le fichier est dans le système de fichier
      File f = new File(url);
      if (!f.exists()) {
        logger.info(f.getAbsolutePath() + " does not exists");
        throw new FileNotFoundException(f.getAbsolutePath());
      }
      return new FileInputStream(url);
    }
  }

  public static Document readXmlFile(Properties runProperties, String url) throws IOException, ParsingException {
    InputStream is = getInputStream(runProperties, url);
    try {
      return new Builder().build(is);	
    } finally {
      is.close();
    }
  }
  
  /**
   * Télécharge une ressource depuis une source donnée et la stocke dans le fichier local donné.
   * Cette méthode s'assure que la ressource téléchargée n'est pas modifiée en contrôlant la valeur MD5 de la ressource.
   * @param runProperties Paramètres de configuration de l'application.
   * @param source URL de la ressource à télécharger.
   * @param target Fichier cible.
   * @param md5 MD5 de contrôle du téléchargement.
   * @throws IOException en cas d'erreur d'entrées/sorties
   * @throws DigestException en cas d'erreur de contrôle MD5
   */
  public static boolean downloadFileTo(Properties runProperties, String source, File target, String md5) throws IOException, DigestException {
    Downloader downloader = downloaderProvider.getDownloader(runProperties, source);
    return downloader.downloadFileTo(source, target, md5);
  }

  /**
   * Calcul le MD5 du fichier donné.
   */
  public static String getLocalMd5(File f) throws IOException {
    return DigestUtils.md5Hex(Files.readAllBytes(f.toPath()));
  }

}

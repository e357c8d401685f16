package fr.quanenix.finances.cp.print;

import fr.quanenix.finances.cp.print.utils.OpenStreamUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.security.DigestException;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

/**
 * Static helpers that download remote resources into the local cache.
 */
public class DownloadFileUtils {

	private DownloadFileUtils(){

	}

	/**
	 * An existing target is kept as it is, so the target acts as a cache entry.
	 */
	protected static void downloadFileTo(String source, File target,  Properties props) throws IOException {
		if (!target.exists()) {
			target.getParentFile().mkdirs();
			URL openStream = OpenStreamUtils.openStream(new URL(source), props);
			// When the resolved URL already is the target file, the copy is skipped.
			if(!openStream.getPath().equals(target.toURI().getPath())) {
				FileUtils.copyURLToFile(openStream, target);
			}
		}
	}
	/**
	 * The checksum is checked even when the file already existed, so a stale cached copy fails
	 * too.
	 */
	protected static void downloadFileTo(String source, File target, String expectedMD5, Properties props) throws IOException, DigestException {
		downloadFileTo(source, target, props);
		String actualMD5=DigestUtils.md5Hex(Files.readAllBytes(target.toPath()));
		if(!actualMD5.equals(expectedMD5)){
			throw new DigestException(String.format("Actual \n\tfile %s\n\tmd5(%s) \ndiffers from expected \n\tfile %s\n\tmd5(%s). Stopping", source,actualMD5,target.getAbsoluteFile(),expectedMD5));
		}
	}

	
	/**
	 * Always returns false; does nothing when ressourcesLocalURL is null or empty.
	 */
	protected static boolean downloadFile(final String fileName, String urlLocal, String urlHttp, String ressourcesLocalURL, Properties props) throws IOException
	{
		boolean localFile = false;
		if (ressourcesLocalURL != null  && !"".equals(ressourcesLocalURL)) {
			String versionFileUrl = urlHttp.concat(fileName);
			String destination=urlLocal.concat(fileName);
			
            File versionFileLocal = new File(destination);
            File versionFileLocalSave = new File(destination + ".save");
            // Si le .save est encore le l'on le supprime 
            if(versionFileLocalSave.exists() ){
                // A ".save" left by an earlier failed run is removed first.
                Files.delete(versionFileLocalSave.toPath());
            }
            // Si le fichier local existe on ne supprime pas mais on le renomme en fichier save
            if(versionFileLocal.exists() && !versionFileLocal.renameTo(versionFileLocalSave)){
                // Si on arrive pas a renommer le fichier local 
                throw new IOException(String.format("Impossible de déplacer %s vers %s", versionFileLocal.getAbsolutePath(),versionFileLocalSave.getAbsolutePath()));
            }
            // The old file was moved aside, so downloadFileTo sees no target and downloads again.
            try {
            	// On télécharge la nouvelle version
            	downloadFileTo(versionFileUrl, new File( destination), props);
			} catch (IOException e) {
				if (versionFileLocalSave.exists()) {
					Files.deleteIfExists(versionFileLocal.toPath());
					versionFileLocalSave.renameTo(versionFileLocal);
				}
				throw new IOException(String.format("Impossible de télécharger les ressources : %s" , versionFileUrl));
         } 
			
			// On supprime le fichier .save
			if ( versionFileLocalSave.exists()) {
				// Reached only after a successful download; on failure the ".save" copy is
				// moved back in place.
				Files.delete(versionFileLocalSave.toPath());
			}
		} else { 

			localFile = false;
		
		}
		return localFile;
	}
}

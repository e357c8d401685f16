/*
 * Contract for copying a source path into a local file that is checked against an expected MD5.
 */
package fr.quanenix.finances.cp.dsc.utils.downloader;

import java.io.File;
import java.io.IOException;
import java.security.DigestException;

public interface Downloader {


    boolean downloadFileTo (String sourcePath, File target, String md5) throws IOException, DigestException;

}

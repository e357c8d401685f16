package fr.quanenix.finances.cp.dsc.exception;

/**
 * Thrown by a downloader to say that the target already on disk is kept and nothing is
 * downloaded (same MD5 as the remote file, or MD5 checking turned off).
 */
public class DownloaderException extends Exception {

    private static final long serialVersionUID = 1L;

    public DownloaderException(String message) {
        super(message);
    }
}

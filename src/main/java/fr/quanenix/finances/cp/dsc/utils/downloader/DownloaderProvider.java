/*
 * Picks a Downloader implementation from the way the source string begins, using ResourceDecider.
 * Sources starting with "http" (which includes "https") get an HTTP downloader, and every other
 * source gets a local one. A new downloader is built on every call, carrying the given run
 * properties.
 */
package fr.quanenix.finances.cp.dsc.utils.downloader;

import fr.quanenix.finances.cp.dsc.utils.resource.ResourceCaseEnum;
import fr.quanenix.finances.cp.dsc.utils.resource.ResourceDecider;

import java.util.Properties;

public class DownloaderProvider {

    private static ResourceDecider resourceDecider = ResourceDecider.getInstance();

    private static DownloaderProvider instance = new DownloaderProvider();

    public static DownloaderProvider getInstance() {
        return instance;
    }

    public Downloader getDownloader(Properties runProperties, String source){
        ResourceCaseEnum resourceCase = resourceDecider.getResourceCase(source);
        switch(resourceCase){
            case HTTP: return new DownloaderFromHttp(runProperties);
            case LOCAL_FOLDER:
            // The default branch also catches any case added to ResourceCaseEnum later, routing it
            // to the local downloader.
            default:   return new DownloaderFromLocal(runProperties);
        }
    }
}

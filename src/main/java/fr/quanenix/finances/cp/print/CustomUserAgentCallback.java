/*
 * Supplies the PDF renderer's resources from an Archive rather than from the network. URIs pass
 * through unresolved. Each stream is opened in one of two ways: straight from disk for temporary
 * XHTML files whose file: URI contains the prefix, or from the archive at a path built from the
 * base URL plus the URI. setBaseURL keeps only the directory part of a document URL, so a
 * document's relative references resolve against its own folder.
 */
package fr.quanenix.finances.cp.print;

import fr.quanenix.finances.cp.print.data.Archive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.xhtmlrenderer.pdf.ITextOutputDevice;
import org.xhtmlrenderer.pdf.ITextUserAgent;
import org.xhtmlrenderer.resource.CSSResource;
import org.xhtmlrenderer.resource.ImageResource;
import org.xhtmlrenderer.resource.XMLResource;

class CustomUserAgentCallback extends ITextUserAgent  {

    /**
     * Starts null and is dereferenced for every URI that is not a temporary XHTML file, so
     * setArchive must be called before such resources are read.
     */
    private Archive archive=null;
    private static final String XHTML_TMP_FILE_PREFIX = "print_comp_xhtml_";
    private static final char SLASH='/';
    
    public CustomUserAgentCallback(ITextOutputDevice outputDevice) {
        super(outputDevice);
    }

    public void setArchive(Archive archive){
        this.archive=archive;
    }
    
    @Override
    protected InputStream resolveAndOpenStream(String uri) {
        try{
        	InputStream is=null;
        	// Pattern.quote makes the prefix match literally, and the file: anchor keeps
        	// archive-relative URIs out of this branch.
        	if(uri.matches("^file:/.*"+Pattern.quote(XHTML_TMP_FILE_PREFIX)+".*")){
        		URL url = new URL(uri);
	            is = url.openStream();
        	}
        	else{
        		// Normalizing folds dot segments and Unix separators match archive entry names;
        		// for example, base "css" and uri "../img/a.png" give "img/a.png".
        		String path = FilenameUtils.separatorsToUnix(FilenameUtils.normalize(getBaseURL()+SLASH+uri));
	            is =archive.getInputStream(path);
        	}
            return is;
        }
        catch(IOException ex){
            // The overridden signature declares no checked exceptions, so the IOException is
            // wrapped.
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public CSSResource getCSSResource(String uri) {
        return new CSSResource(resolveAndOpenStream(uri));
    }

    @Override
    public String resolveURI(String uri) {
        // Returning the URI unchanged keeps it relative, so resolveAndOpenStream can join it to
        // the base URL itself.
        return uri;
    }

    @Override
    public boolean isVisited(String uri) {
        return super.isVisited(uri);
    }

    @Override
    public ImageResource getImageResource(String uri) {
        return super.getImageResource(uri);
    }

    @Override
    public XMLResource getXMLResource(String uri) {
        return super.getXMLResource(uri);
    }

    @Override
    public void setBaseURL(String url) {
        // A base equal to the temp directory URI is ignored, which keeps the previous base in
        // force.
        if(url.equals(new File(System.getProperty("java.io.tmpdir")).toURI().toString())){
            return;
        }
        String s=url;
        String[] items=s.split("/");
        StringBuilder sb= new StringBuilder();
        for(int i=0;i<items.length;i++){
            String item=items[i];
            // Only a last segment ending in "xhtml" in a URL without a trailing slash is dropped;
            // "a/b/page.xhtml" builds "a/b/" and "a/b/" also builds "a/b/", because split drops
            // trailing empty strings.
            if(i<items.length-1 || s.endsWith("/") || !item.endsWith("xhtml")){
                sb.append(item).append("/");
            }
        }
        // This removes the final slash, so both examples become "a/b"; a lone "page.xhtml" leaves
        // the builder empty, and the call throws StringIndexOutOfBoundsException.
        sb.deleteCharAt(sb.length()-1);
        super.setBaseURL(sb.toString());
    }

    @Override
    public String getBaseURL() {
        return super.getBaseURL();
    }

}

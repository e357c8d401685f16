/*
 * Resolves stylesheet includes, imports and document references to entries of an Archive. A base
 * URI supplied by the XSLT processor is first stripped of the working directory's file URI, in raw
 * or percent-encoded form, which turns it into an archive path. If that path names an .xsl file it
 * is reduced to its directory, and the href is then joined to it and normalized. When no base is
 * supplied, the directory recorded by setBase is used.
 */
package fr.quanenix.finances.cp.print;

import fr.quanenix.finances.cp.print.data.Archive;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.FilenameUtils;

class MyURIResolver implements URIResolver{
    /**
     * Stays null until setBase is called; with no base, href is used as the archive path as it
     * stands.
     */
    private String innerBase;
    private Archive archive;
    private static final char SLASH='/';
    
    public MyURIResolver(Archive archive) {
        this.archive=archive;
    }

    @Override
    public Source resolve(String href, String base) throws TransformerException {
        if(base == null || base.length() == 0) {
            try {
				return resolve(href, innerBase, archive);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
        }
        String baseCorrige = base;
		String currentDirURI;
		try {
			currentDirURI = new File(".").getCanonicalFile().toURI().toString();
		} catch (IOException ex) {
			throw new TransformerException(ex);
		}
		String currDirAfterScheme = currentDirURI.substring("file:/".length());
		if (!currDirAfterScheme.matches("^//.*")) {
			currentDirURI = "file:///" + currDirAfterScheme;
		}
		String encodedURI;
		try {
			// The encoded variant lets bases containing percent-encoded spaces or accented
			// characters still match.
			encodedURI = URIUtil.encodePath(currentDirURI, StandardCharsets.ISO_8859_1.name());
		} catch (URIException ex) {
			throw new TransformerException(ex);
		}
		if (base.toLowerCase().startsWith(encodedURI.toLowerCase())) {
			baseCorrige = base.substring(encodedURI.length());
		}
		// Both tests ignore case; when the raw form also matches, its length decides the strip.
		if (base.toLowerCase().startsWith(currentDirURI.toLowerCase())) {
			baseCorrige = base.substring(currentDirURI.length());
		}
        String baseArchiveDir = extractPath(baseCorrige);
        // An empty href means the base document itself, so base "xsl/main.xsl" gives directory
        // "xsl/" and href "main.xsl".
        if(href == null || href.length()==0){
            
            String thisSystemId=baseCorrige.substring(baseArchiveDir.length());
            href=thisSystemId;
        }
        
        try {
			return resolve(href, baseArchiveDir, archive);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
    }
    
    public void setBase(String url) {
        innerBase = extractPath(url);
    }
    
    private String extractPath(String url){
        String path=url;
        // Only .xsl URLs lose their last segment ("a/b/c.xsl" gives "a/b/"); any other URL is kept
        // whole as a directory.
        if(url.endsWith(".xsl")){
            String[] items=url.split("/");
            StringBuilder sb=new StringBuilder();
            for(int i=0;i<items.length-1;i++){
                sb.append(items[i]).append("/");
            }
            path = sb.toString();
        }
        return path;
    }
    
    private Source resolve(String href, String baseArchiveDir, Archive archive) throws IOException {
        // Le délimiteur pour les archives est '/' et non le File.Separator
        String path;
        if(baseArchiveDir==null || baseArchiveDir.length()==0) {
            path=href;
        }
        else {
        	// The doubled slash from a directory ending in "/" is merged by normalize, so "a/b/"
        	// plus "../c.xsl" gives "a/c.xsl".
        	path = FilenameUtils.separatorsToUnix(FilenameUtils.normalize(baseArchiveDir+SLASH+href));
        }
        StreamSource source = new StreamSource(archive.getInputStream(path));
        // Setting the system id to the archive path means references inside the loaded stylesheet
        // come back here with that path as their base.
        source.setSystemId(path);
        return source;
    }
   
}

/*
 * Indexes the file entries of one or more zip files so they can be read by entry name as if from
 * one archive. add opens a zip, maps each non-directory entry name to it and keeps it open.
 * getInputStream and copyEntryToFile look names up in that index. close closes every zip that was
 * added, after which their streams can no longer be read.
 */
package fr.quanenix.finances.cp.print.data;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class Archive {
    /**
     * Open zips, kept so that close can release them.
     */
    private final ArrayList<ZipFile> zips = new ArrayList<ZipFile>();
    /**
     * Maps each entry name to its zip; a name found in several zips resolves to the one added
     * last, because put overwrites.
     */
    private final HashMap<String, ZipFile> index = new HashMap<String, ZipFile>();

    public void close () throws IOException {
        for ( ZipFile zip: zips ) {
            zip.close();
        }
    }

    public void add( File f ) throws IOException {
        ZipFile zf = new ZipFile( f );
        Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zf.entries();
        while( entries.hasMoreElements() ) {
            ZipEntry ze = entries.nextElement();
            if ( ! ze.isDirectory() ) {
                index.put( ze.getName(), zf );
            }
        }
        zips.add( zf );
    }

    public InputStream getInputStream( String entry ) throws IOException {
        // Names starting with "http:" are refused before any lookup.
        if ( entry.startsWith("http:") ) {
            throw new IOException("unable to retrieve from http in a zip archive");
        }
        
        ZipFile zf = index.get( entry );
        if ( zf == null ) {
            throw new FileNotFoundException("Entrée non trouvée dans l'archive : "+entry);
        }

        // The index holds only the ZipFile, so the name is looked up again to get the ZipEntry.
        ZipEntry ze = zf.getEntry( entry );
        if ( ze == null ) {
            throw new FileNotFoundException("Entrée non trouvée dans l'archive : "+entry);
        }
        return zf.getInputStream( ze );
    }

    public void copyEntryToFile( String entry, File destination ) throws IOException {
        // Both streams close on exit, even if the copy fails; an existing destination file is
        // overwritten.
        try ( InputStream entryIn = getInputStream( entry ) ) {
            try ( OutputStream fileOut = new FileOutputStream( destination ) ) {
                IOUtils.copy( entryIn, fileOut );
            }
        }
    }
}

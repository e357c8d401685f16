package fr.quanenix.finances.cp.print.data;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Contient une zone de stockage accessible en lecture, constituée
 * d'archives ZIP.
 */
public class Archive  {
    private static final Logger logger =  Logger.getLogger(Archive.class); 
    private ArrayList<ZipFile> zips = null;
    /**
     * Maps an entry name to the zip that holds it. When two zips share a name, the one added last
     * wins, because put replaces.
     */
    private Hashtable<String,ZipFile> index = null;
    
    /**
     * Déclare une nouvelle archive vide
     */
    public Archive()
    {
        zips = new ArrayList<ZipFile>();
        index = new Hashtable<String,ZipFile>();
    }
    
    /**
     * Closes every zip opened by add. Streams from getInputStream must not be read after this.
     */
    public void close() throws IOException
    {
      for( ZipFile zip : zips )
        zip.close();
    }
    
    /**
     * Ouvre un nouveau fichier zip dans l'archive
     */
    public void add(File f) throws ZipException, IOException
    {
        // The ZipFile stays open until close(), because getInputStream reads from it later.
        ZipFile zf = new ZipFile(f);
        
        // Enregistre dans l'index toutes les entrees de l'archive
        Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>)zf.entries();
        while( entries.hasMoreElements() )
        {
            ZipEntry ze = entries.nextElement();
            // Directories are not indexed, so they cannot be fetched by name.
            if( ze.isDirectory() )
                continue;
            index.put(ze.getName(), zf);
        }
        
        // ajoute au jeu des archives zip traitées
        zips.add(zf);
    }
    
    /**
     * cross platform seems to use "/" as path separator in url 
     */
    public InputStream getInputStream( String entry ) throws IOException
    {
        // les ressources http ne peuvent pas être lues depuis une archive zip
        if( entry.startsWith("http:") ) {
          throw new RuntimeException("unable to retrieve from http in a zip archive");
        }
        
        // récupère de l'index dans quelle archive se trouve l'entrée
        ZipFile zf = index.get(entry);
        if( zf == null )
            throw new FileNotFoundException("Entrée non trouvée dans l'archive : " + entry);
        ZipEntry ze = zf.getEntry(entry);
        if( ze == null )
            throw new FileNotFoundException("Entrée non trouvée dans l'archive : " + entry);
        return  zf.getInputStream(ze);
    }
    
    /**
     * Create a file from an archive entry
     * 
     * @param entry is ressource URL - local resource separation char "/"  
     * @param destination where to write resource
     * @throws IOException
     */
    public void copyEntryToFile( String entry, File destination) throws IOException {
      InputStream entryIn = null;
      OutputStream fileOut = null;
      try {
          entryIn = getInputStream(entry);
          fileOut = new FileOutputStream(destination);
          IOUtils.copy(entryIn, fileOut);
      }
      finally {
          // Both streams are closed even if the copy fails. The destination may then be left
          // partly written.
          IOUtils.closeQuietly(fileOut);
          IOUtils.closeQuietly(entryIn);
      }      
    }
  
}

/*
 * Builds, as one string, an HTML help page listing the documents the application can read, each as
 * a link to a page named after its id. The page carries an inline stylesheet and a logo referenced
 * by a relative path. Documents are listed in the order getDocuments returns them. Each is kept or
 * dropped by checking its display condition against applicationProperties.
 */
package fr.quanenix.finances.cp.obmevo.updater;

import fr.quanenix.finances.cp.utils.PropertiesExpansion;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentsModel;

import java.util.HashMap;
import java.util.Vector;

public class GeneratorHelpIndex {

    /**
     * Returns the whole page text and writes nothing itself. When no document passes the filter,
     * the list is an empty ul element.
     */
    public static String generateIndex( DocumentsModel documentsModel, PropertiesExpansion applicationProperties ) {
        StringBuilder sb = new StringBuilder( "" );
        // The page begins with an XML declaration naming UTF-8, and the meta tag below repeats the
        // charset for HTML readers.
        sb.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" );
        sb.append( "<html><head><title>Guide utilisateur X&eacute;M&eacute;Lios</title><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></meta>" );
        sb.append( "<style type=\"text/css\">" );
        sb.append( "p.header { text-align: center; margin: 0 10 5 10; font-family: Helvetica; font-size: 18px; font-weight: bold; }" );
        sb.append( "html { background: #f4f5f0; }" );
        sb.append( "p { text-align: justify; text-justify: auto;}" );
        sb.append( "p.p1 { margin-left: 10px; }" );
        sb.append( "p.p2 { margin-left: 20px; }" );
        sb.append( "p.p3 { margin-left: 30px; }" );
        sb.append( "p.center { text-align: center; }" );
        sb.append( "h1 { font-family: Helvetica; font-size: 22px; font-weight: bold; }" );
        sb.append( "h2 { margin-left: 10px; font-family: Helvetica; font-size: 18px; font-weight: bold; }" );
        sb.append( "h3 { margin-left: 20px; font-family: Helvetica; font-size: 16px; font-weight: bold; }" );
        sb.append( "table { background-color: black; cell-spacing: 1px; }" );
        sb.append( "td { background-color: white; }" );
        sb.append( "td.center { text-align:center; }" );
        sb.append( "th { background-color: #9F9F9F; text-align: left; }" );
        sb.append( "</style>" );
        sb.append( "</head>" );
        sb.append( "<body>" );        
        // The logo path is relative, so it resolves against an images folder one level above the
        // folder that holds the page.
        sb.append( "<p class=\"header\"><img src=\"../images/logo_obmevo.png\" alt=\"logo\"/></p>" );
        sb.append( "<p class=\"header\">Sp&eacute;cificit&eacute;s des documents</p>" );
        sb.append( "\n<p class=\"p1\">A ce jour, X&eacute;M&egrave;Lios sait exploiter les documents suivants :" );
        sb.append( "\n<ul>" );

        HashMap<String, Vector<String>> hashDocIds = new HashMap<String, Vector<String>>();
        // on rassemble les documents de même type
        for ( DocumentModel dm : documentsModel.getDocuments() ) {
            Vector<String> v = null;
            if ( dm.getExtendedDocId() != null ) {
                if ( hashDocIds.containsKey( dm.getExtendedDocId() ) ) {
                    v = hashDocIds.get( dm.getExtendedDocId() );
                    v.add( dm.getId() );
                } else {
                    v = new Vector<String>();
                    v.add( dm.getId() );
                    hashDocIds.put( dm.getId(), v );
                }
            } else {
                v = new Vector<String>();
                hashDocIds.put( dm.getId(), v );
            }
        }
        for ( DocumentModel dm : documentsModel.getDocuments() ) {
            // A document is listed if it has no condition, if the property named by its condition
            // is exactly "true", or if obmevo.show.all.documents is exactly "true". The
            // comparison is case-sensitive.
            if ( dm.getDisplayInMenuIf() == null
                    || "true".equals( applicationProperties.getProperty( dm.getDisplayInMenuIf() ) )
                    || "true".equals( applicationProperties.getProperty( "obmevo.show.all.documents" ) ) ) {

                // Example: id abc and title Foo give a square list item whose link targets
                // abc.html and reads Foo. The id and title are inserted exactly as given.
                sb.append( "<li type=\"square\"><a href=\"" + dm.getId() + ".html\">" + dm.getTitre() + "</a></li>" );
            }
        }

        // Closes, in one step, the list, the paragraph opened before it, the body and the html
        // element.
        sb.append( "</ul></p></body></html>" );
        return sb.toString();
    }

}

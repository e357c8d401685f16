/*
 * Reads a budget XML document with SAX and collects four header values: the "V" attribute of the
 * nomenclature, exercise and NatFonc elements, and the REMAT tool version. startElement pushes
 * each element's QName onto a stack and builds a slash path from it, and endElement pops it again,
 * so the path names the chain of open elements. Prefix mappings are kept in three tables, which
 * also back this class's NamespaceContext methods. Once the three V values are known, parsing
 * stops with a SAXException whose message is exception.noerror, so a caller must tell that apart
 * from a real failure.
 */
package fr.quanenix.finances.cp.print.parsers;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implements SAX Handler and provide a way to get xml namespace for a given prefix
 */
public class DocBudgHandler extends DefaultHandler implements NamespaceContext {
    /**
     * These are compared with getCurrentPath output, which drops the prefix of a namespace whose
     * first registered prefix is empty, so document elements appear unprefixed as here.
     */
    public static final String PATH_TO_NOMENCLATURE = "/DocumentBudgetaire/Budget/EnTeteBudget/Nomenclature";
    public static final String PATH_TO_EXERCICE = "/DocumentBudgetaire/Budget/BlocBudget/Exer";
    public static final String PATH_TO_NATFONC  = "/DocumentBudgetaire/Budget/BlocBudget/NatFonc";
    public static final String PATH_TO_VERSION  = "/DocumentBudgetaire/VersionOutil";

    /**
     * Current URI for each prefix; a null prefix is stored under the key "<default>".
     */
    private Hashtable<String, String> namespacesByPrefix = new Hashtable<String, String>(); 
    /**
     * Prefixes registered for each URI, in registration order; getPrefix uses the first one.
     */
    private Hashtable<String, ArrayList<String>> namespacesByUri = new Hashtable<String, ArrayList<String>>(); 
    /**
     * For each prefix, the URIs it hid when rebound, so endPrefixMapping can restore the outer
     * binding; null is pushed when nothing was hidden.
     */
    private Hashtable<String, Stack<String>> shadowedByPrefix = new Hashtable<String, Stack<String>>();
    private Stack<QName> pile = new Stack<QName>();

    private String planComptable;
    private String exercice;
    private String natFonc;
    private String versionOutilsRemat;

    public DocBudgHandler() {
        super();
        try {
            // Registering "" before "n" makes "" the first prefix for this URI, so path segments
            // for its elements carry no prefix.
            startPrefixMapping("","http://www.minefi.quanenix.fr/cp/demat/docbudgetaire");
            startPrefixMapping("n","http://www.minefi.quanenix.fr/cp/demat/docbudgetaire");
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    @Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
        if ( prefix == null ) {
            prefix = "<default>";
        }
        // put returns the earlier URI for this prefix, or null, and that value is saved on the
        // shadow stack below.
        String previous = namespacesByPrefix.put(prefix,uri);
        Stack<String> shadowed = shadowedByPrefix.get( prefix );
        if ( shadowed == null ) {
            shadowed = new Stack<String>();
            shadowedByPrefix.put( prefix, shadowed );
        }
        shadowed.push( previous );
        ArrayList<String> prefixes = namespacesByUri.get(uri);
        if ( prefixes == null ) {
            prefixes = new ArrayList<String>();
            namespacesByUri.put( uri, prefixes );
        }
        prefixes.add( prefix );
	}

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        if ( prefix == null ) {
            prefix = "<default>";
        }
        String uri = namespacesByPrefix.get( prefix );
        ArrayList<String> prefixes = namespacesByUri.get( uri );
        // ArrayList.remove drops only the first occurrence, so a prefix bound twice to one URI
        // stays listed once.
        prefixes.remove( prefix );
        Stack<String> shadowed = shadowedByPrefix.get( prefix );
        // Example: binding "a" to U1 and then to U2 leaves [null, U1] on its stack; ending the
        // inner mapping pops U1 and restores it, and ending the outer one pops null and removes
        // "a".
        String previous = ( shadowed == null || shadowed.isEmpty() ) ? null : shadowed.pop();
        if ( previous != null ) {
            namespacesByPrefix.put( prefix, previous );
        } else {
            namespacesByPrefix.remove( prefix );
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    throws SAXException 
    {
        // The prefix comes from the current mapping for the URI, not from the qName argument.
        QName qn = getQName( uri, localName );
        pile.push( qn ); // on empile la balise
        
        // Example: with DocumentBudgetaire, Budget and EnTeteBudget open, opening Nomenclature
        // gives exactly PATH_TO_NOMENCLATURE.
        String path = getCurrentPath();
        if ( PATH_TO_NOMENCLATURE.equals( path ) ) {
            planComptable = attributes.getValue("V");
        } else if ( PATH_TO_EXERCICE.equals( path ) ) {
            exercice = attributes.getValue("V");
        } else if ( PATH_TO_NATFONC.equals( path ) ) {
            natFonc = attributes.getValue("V");
        } else if ( PATH_TO_VERSION.equals( path ) && "REMAT".equals(attributes.getValue("outil")) ) {
            versionOutilsRemat = attributes.getValue("version");
        }
            
        // Toutes les informations recherchées sont lues : on interrompt l'analyse
        if ( exercice != null && planComptable != null && natFonc != null ) {
            throw new SAXException("exception.noerror");
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Pairs with the push in startElement, so the stack holds only the elements still open.
        pile.pop(); // on dépile la balise
    }

    @Override
    public  String getPrefix(final String uri) {
        ArrayList<String> prefixes = namespacesByUri.get( uri );
        if ( prefixes != null ) {
            // Returns the first prefix registered for the URI; "<default>" and unknown URIs both
            // give the empty string.
            String ret = prefixes.get( 0 );
            if ( "<default>".equals( ret ) ) {
                return "";
            } else {
                return ret;
            }
        } else {
            return "";
        }
    }

    protected QName getQName(final String uri, final String localName) {
        return  new QName( uri, localName, getPrefix( uri ) );
    }

    protected String getCurrentPath() { 
        StringBuilder buff = new StringBuilder();
        // A Stack iterates from bottom to top, so the path starts at the root element.
        for ( QName qn: pile) {
            buff.append("/").append( qNameToString(qn)); 
        }
        return buff.toString();
    }

    protected String qNameToString( QName qn ) {
        String prefix = getPrefix( qn.getNamespaceURI() );
        // An empty prefix yields the bare local name.
        if ( prefix != null && prefix.length() > 0 ) {
            return prefix+":"+qn.getLocalPart();
        } else {
            return qn.getLocalPart();
        }
    }

    public String getPlanComptable() {
        return planComptable;
    }

    public String getExercice() {
        return exercice;
    }
    
    public String getNatFonc() {
        return natFonc;
    }

    @Override
    public String getNamespaceURI(String prefix) {
        return namespacesByPrefix.get( prefix );
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI) {
        ArrayList<String> prefixes = namespacesByUri.get( namespaceURI );
        return prefixes.iterator();
    }

    public String getVersionOutilsRemat() {
        return versionOutilsRemat;
    }
}

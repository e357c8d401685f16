/*
 * Reads a budget document through SAX only until three header values are known: the V attribute of
 * the nomenclature, fiscal year and functional nature elements, plus the tool version when the
 * VersionOutil outil attribute is REMAT. Each startElement pushes a QName, rebuilds the slash path
 * from the root and compares it with the path constants, while endElement pops. Prefix mappings
 * are kept in two tables and a per-prefix stack of hidden URIs, so the handler also serves as its
 * own NamespaceContext. Once the three values are set, it throws a SAXException carrying
 * Constants.NORMAL_EXCEPTION to stop parsing.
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

import fr.quanenix.finances.cp.print.utils.Constants;

/**
 * SAX Handler qui parse l'en tête d'un document budgétaire
 * L'objectif est que dès que toutes les informations nécessaires
 * sont collectées, la propagation de l'évènement SAX soit arrêtée au plus tôt
 * 
 * Cette classe est utilisée pour extraire les valeurs :
 *  <ul>
 *  <li>/DocumentBudgetaire/VersionOutil : lorsque l'en-tête est généré par REMat</li>
 *  <li>/DocumentBudgetaire/Budget/BlocBudget/Exer : l'exercice budgétaire</li>
 *  <li>/DocumentBudgetaire/Budget/BlocBudget/NatFonc : la nature fonctionnelle</li>
 *  <li>/DocumentBudgetaire/Budget/EnTeteBudget/Nomenclature : le plan comptable</li>
 *  </ul>
 *  
 */
public class DocBudgHandler extends DefaultHandler implements NamespaceContext
{

	/**
	 * Paths are compared whole against the element stack, so each element must sit at exactly this
	 * depth under the root, with names written without a prefix.
	 */
	public static final String PATH_TO_NOMENCLATURE = "/DocumentBudgetaire/Budget/EnTeteBudget/Nomenclature";
	public static final String PATH_TO_EXERCICE = "/DocumentBudgetaire/Budget/BlocBudget/Exer";
	public static final String PATH_TO_NATFONC = "/DocumentBudgetaire/Budget/BlocBudget/NatFonc";
	public static final String PATH_TO_VERSION = "/DocumentBudgetaire/VersionOutil";
	
	private Hashtable<String,String> namespacesByPrefix;
	private Hashtable<String,ArrayList<String> > namespacesByUri;
	/**
	 * Prefix to the URIs it hid when redeclared, restored when the inner scope ends.
	 */
	private Hashtable<String,Stack<String> > shadowedByPrefix = new Hashtable<String,Stack<String> >();

	private Stack<QName> pile;
	
	private String planComptable;
	private String exercice;
	private String natFonc;
  
	private String versionOutilsRemat;
	
	public DocBudgHandler()
	{
		namespacesByPrefix = new Hashtable<String,String>();
		namespacesByUri = new Hashtable<String,ArrayList<String>>();
		pile = new Stack<QName>();
		try
		{
			// Registering the empty prefix first makes it the first entry in this URI's prefix
			// list, so getPrefix returns "" and paths stay unprefixed whatever prefix the document
			// uses; a document mapping x to this URI only appends x after "" and "n".
			startPrefixMapping("","http://www.minefi.quanenix.fr/cp/demat/docbudgetaire");
			startPrefixMapping("n","http://www.minefi.quanenix.fr/cp/demat/docbudgetaire");
		}
		catch(Throwable t)
		{
			throw new RuntimeException(t);
		}
	}
	
	public void startPrefixMapping(String prefix, String uri) throws SAXException
	{
		// A null prefix is stored under the key <default>, which getPrefix turns back into the
		// empty string.
		if( prefix == null )
			prefix = "<default>";
		String previous = namespacesByPrefix.put(prefix, uri);
		Stack<String> shadowed = shadowedByPrefix.get(prefix);
		if( shadowed == null )
		{
			shadowed = new Stack<String>();
			shadowedByPrefix.put(prefix, shadowed);
		}
		// The previous URI, or null when the prefix was unbound, is pushed so endPrefixMapping can
		// restore the outer binding; the constructor's mappings leave a null at the bottom of each
		// stack.
		shadowed.push(previous);
		
		ArrayList<String> prefixes = namespacesByUri.get(uri);
		if( prefixes == null )
		{
			prefixes = new ArrayList<String> ();
			namespacesByUri.put(uri, prefixes);
		}
		prefixes.add(prefix);
	}
	
	public void endPrefixMapping(String prefix) throws SAXException
	{
		if( prefix == null )
			prefix = "<default>";
		String uri = namespacesByPrefix.get(prefix);
		ArrayList<String> prefixes = namespacesByUri.get(uri);
		// Removes the first occurrence only, so a prefix bound twice to the same URI stays listed
		// once after the inner scope ends.
		prefixes.remove( prefix );
		Stack<String> shadowed = shadowedByPrefix.get(prefix);
		String previous = ( shadowed == null || shadowed.isEmpty() ) ? null : shadowed.pop();
		if( previous != null )
			namespacesByPrefix.put(prefix, previous);
		else
			namespacesByPrefix.remove(prefix);
	}

	public void startElement(String uri, String localName,  
            String qName, Attributes attributes)
		throws SAXException
	{
		QName qn = getQName(uri,localName);
		pile.push(qn);
		String path = getCurrentPath();
		
		// Valeurs qu'on cherche à obtenir
		if( PATH_TO_NOMENCLATURE.equals(path) )
		{
			// getValue returns null when V is absent, which overwrites any earlier value and keeps
			// the stop condition from firing.
			planComptable = attributes.getValue("V");
		}
		else if( PATH_TO_EXERCICE.equals(path) )
		{
			exercice = attributes.getValue("V");
		}
		else if( PATH_TO_NATFONC.equals(path) )
		{
			natFonc = attributes.getValue("V");
		}		
		else if( PATH_TO_VERSION.equals(path) )
		{
			if( "REMAT".equals(attributes.getValue("outil")) )
				this.versionOutilsRemat = attributes.getValue("version");
		}
		
		// toutes les valeurs recherchées ont été trouvées, on envoie une exception
		// pour arrêter le traitement.  "exception.noerror" signifie que c'est
		// voulu, l'appelant intercepte le signal et passe au traitement suivant. 
        if( exercice != null && planComptable != null && natFonc != null ) {
          // The tool version is not part of the stop condition, so it is only captured if
          // VersionOutil comes before the last of the three values.
          throw new SAXException(Constants.NORMAL_EXCEPTION);
        }
    }
	
	public void endElement(String uri, String localName, String qName)
		throws SAXException
	{
		pile.pop();
	}

	public String getPrefix(String uri)
	{
		ArrayList<String> prefixes = namespacesByUri.get(uri);
		if( prefixes != null )
		{
			// Returns the oldest prefix still bound to the URI; an unknown URI, such as the empty
			// one of an element with no namespace, gives the empty string.
			String ret = prefixes.get(0);
			if( "<default>".equals(ret) )
				ret = "";
			return ret;
		}
		else
			return "";
	}
	
	protected QName getQName(String uri, String localName)
	{
		return new QName(uri, localName, getPrefix(uri));
	}
	
	protected String getCurrentPath()
	{
		StringBuilder buff = new StringBuilder();
		for( QName qn : pile )
		{
			buff.append("/").append(qNameToString(qn));
		}
		return buff.toString();
	}
	
	protected String qNameToString(QName qn)
	{
		// The prefix is looked up again from the URI when the path is built, rather than taken
		// from the stored QName.
		String prefix = getPrefix(qn.getNamespaceURI() );
		if( prefix != null && prefix.length() > 0 )
			return prefix + ":" + qn.getLocalPart();
		else
			return qn.getLocalPart();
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

	public String getNamespaceURI(String prefix) {
		return namespacesByPrefix.get(prefix);
	}

	public Iterator getPrefixes(String namespaceURI) {
		ArrayList<String> prefixes = namespacesByUri.get(namespaceURI);
		return prefixes.iterator();
	}

	public NamespaceContext getNamespaceContext(){
		return this;
	}

	
	/**
	 * @return Returns the versionOutilsRemat.
	 */
	public String getVersionOutilsRemat() {
		return versionOutilsRemat;
	}
	
	
}

/*
 * Binds one fixed prefix, "n", to one namespace URI in both directions; any other prefix or URI
 * gives null.
 */
package fr.quanenix.finances.cp.print;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

/**
 * 
 * Implementation minimaliste d'un NamespaceContext
 * (un seul namespace géré)
 *
 */
public class DocumentBudgetaireNamespaceContext implements NamespaceContext {
  public Iterator getPrefixes(String namespaceURI) {
    return new Iterator<String>() {
      private boolean iterated = false;

      // Returns true only on its first call, so a loop of hasNext then next yields "n" exactly
      // once; calling next first also ends the iteration, and the argument to getPrefixes is
      // ignored.
      public boolean hasNext() {
        if( iterated )
          return false;
        iterated = true;
        return true;
      }

      public void remove() {
        
      }

      public String next() {
        iterated = true;
        return "n";
      }
    }  ;
  }

  public String getPrefix(String namespaceURI) {
    if( "http://www.minefi.quanenix.fr/cp/demat/docbudgetaire".equals(namespaceURI) )
      return "n";
    return null;
  }

  public String getNamespaceURI(String prefix) {
    if( "n".equals(prefix) )
      return "http://www.minefi.quanenix.fr/cp/demat/docbudgetaire";
    return null;
  }

}

/*
 * Resolves XML namespace prefixes from two tables: prefixToUri answers getNamespaceURI, and
 * uriToPrefix, which holds a sorted set of prefixes per URI, answers getPrefix and getPrefixes.
 * For the reserved xml and xmlns namespace URIs it supplies the standard prefixes when the table
 * has no entry. StringIterator provides the one-element iterator used for those reserved cases.
 */
package fr.quanenix.finances.cp.dsc.common;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TreeSet;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

public class NamespaceHandler implements NamespaceContext {

    // map, key containing prefix, value being namespace URIs
    private Hashtable<String, String> prefixToUri = new Hashtable<>();

    // map, key containing uri, values being prefix
    private Hashtable<String, TreeSet<String>> uriToPrefix = new Hashtable<>();

    /**
     * Hashtable rejects null keys, so a null prefix throws NullPointerException; an unknown prefix
     * gives null.
     */
    @Override
    public String getNamespaceURI(String prefix) {
        return prefixToUri.get(prefix);
    }

    @Override
    public String getPrefix(String namespaceURI) {
        String ret = null;
        if (namespaceURI == null) {
            throw new IllegalArgumentException("namespaceURI can not be null");
        }
        if (XMLConstants.XML_NS_URI.equals(namespaceURI)) {
            ret = XMLConstants.XML_NS_PREFIX;
        } else if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI)) {
            ret = XMLConstants.XMLNS_ATTRIBUTE;
        }
        // A table entry overrides the reserved prefix chosen just above; TreeSet iterates in
        // sorted order, so for the set {"ns2", "a"} the answer is "a". An unknown, non-reserved
        // URI returns null.
        TreeSet<String> prefixes = uriToPrefix.get(namespaceURI);
        if (prefixes != null) {
            ret = prefixes.iterator().next();
        }
        return ret;
    }

    @Override
    public Iterator getPrefixes(String namespaceURI) {
        if (namespaceURI == null) {
            throw new IllegalArgumentException(
                    "namespaceURI must not be null");
        }

        TreeSet<String> prefixes = uriToPrefix.get(namespaceURI);

        // The table is checked first, so registered prefixes win over the reserved ones here as
        // well.
        if (prefixes != null) {
            return prefixes.iterator();
        } else if (XMLConstants.XML_NS_URI.equals(namespaceURI)) {
            return new StringIterator<>(XMLConstants.XML_NS_PREFIX);
        } else if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI)) {
            return new StringIterator<>(XMLConstants.XMLNS_ATTRIBUTE);
        } else {
            // An empty iterator when nothing matches.
            return new TreeSet<String>().iterator();
        }
    }

    /**
     * Yields data exactly once, then next() throws NoSuchElementException.
     */
    public static class StringIterator<T> implements Iterator {
        private final T data;
        private boolean answered = false;

        public StringIterator(T data) {
            this.data = data;
        }

        @Override
        public boolean hasNext() {
            return !answered;
        }

        @Override
        public T next() {
            if (answered) {
                throw new NoSuchElementException();
            }
            // Set before returning so that a second call to next() throws.
            answered = true;
            return data;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("can not remove !");
        }
    }
}

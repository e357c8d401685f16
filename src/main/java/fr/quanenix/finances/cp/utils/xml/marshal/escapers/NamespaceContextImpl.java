package fr.quanenix.finances.cp.utils.xml.marshal.escapers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.XMLConstants;

/**
 * Keeps three views of the same bindings: prefix to URI, URI to its sorted prefixes, and every
 * mapping in the order it was added, each with a written flag.
 */
public class NamespaceContextImpl
{

    private Hashtable<java.lang.String, java.lang.String> prefixToUri = null;

    private Hashtable<java.lang.String, ArrayList<java.lang.String>> uriToPrefix = null;

    private ArrayList<NsMapping> mappings = null;

    /**
     * Constructeur
     */
    public NamespaceContextImpl()
    {
        super();
        prefixToUri = new Hashtable<java.lang.String, java.lang.String>();
        uriToPrefix = new Hashtable<java.lang.String, ArrayList<java.lang.String>>();
        mappings = new ArrayList<NsMapping>();
    }

    /**
     * @param prefix
     * @param uri
     */
    public void addMapping(java.lang.String prefix, java.lang.String uri)
    {
        // A null prefix or URI is ignored silently, with no entry in any view.
        if (prefix == null || uri == null)
        {
            return;
        }
        // Rebinding a prefix replaces its URI here. The prefix is dropped from the earlier URI's
        // list, and a second NsMapping is appended.
        java.lang.String oldUri = prefixToUri.put(prefix, uri);
        if (oldUri != null && !oldUri.equals(uri))
        {
            ArrayList<java.lang.String> oldPrefixes = uriToPrefix.get(oldUri);
            oldPrefixes.remove(prefix);
            if (oldPrefixes.isEmpty())
            {
                uriToPrefix.remove(oldUri);
            }
        }
        ArrayList<java.lang.String> prefixes = uriToPrefix.get(uri);
        if (prefixes == null)
        {
            prefixes = new ArrayList<java.lang.String>();
            uriToPrefix.put(uri, prefixes);
        }
        if (!prefixes.contains(prefix))
        {
            prefixes.add(prefix);
        }
        // Sorted so that getPrefix returns the alphabetically first prefix. With "ns2" then "a"
        // bound to one URI, "a" is returned.
        Collections.sort(prefixes);
        mappings.add(new NsMapping(prefix, uri));
    }

    /**
     * @param prefix
     */
    public void removeMapping(java.lang.String prefix)
    {
        // An unbound prefix leaves every view unchanged.
        java.lang.String uri = prefixToUri.remove(prefix);
        if (uri != null)
        {
            ArrayList<java.lang.String> prefixes = uriToPrefix.get(uri);
            prefixes.remove(prefix);
            // Drops the URI key once it has no prefix left, so lookups on it return null again.
            if (prefixes.isEmpty())
            {
                uriToPrefix.remove(uri);
            }
            // NsMapping.equals compares prefixes only
            mappings.remove(new NsMapping(prefix, uri));
        }
    }

    /**
     * @param prefix
     * @return the namespace URI bound to of a prefix in the current scope
     */
    public java.lang.String getNamespaceURI(java.lang.String prefix)
    {
        // Returns null for an unbound prefix. Hashtable throws NullPointerException on a null key.
        return prefixToUri.get(prefix);
    }

    /**
     * @param namespaceURI
     * @return the prefix bound to the specified namespace URI.
     */
    public java.lang.String getPrefix(java.lang.String namespaceURI)
    {
        java.lang.String ret = null;
        if (namespaceURI == null)
        {
            throw new IllegalArgumentException("namespaceURI can not be null");
        }
        if (XMLConstants.XML_NS_URI.equals(namespaceURI))
        {
            ret = XMLConstants.XML_NS_PREFIX;
        }
        else if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI))
        {
            ret = XMLConstants.XMLNS_ATTRIBUTE;
        }
        // A prefix bound through addMapping overrides any constant chosen above.
        ArrayList<java.lang.String> prefixes = uriToPrefix.get(namespaceURI);
        if (prefixes != null)
        {
            ret = prefixes.get(0);
        }
        return ret;
    }

    /**
     * @param namespaceURI
     * @return an Iterator of bound prefixes in the current scope.
     */
    public Iterator getPrefixes(java.lang.String namespaceURI)
    {
        if (namespaceURI == null)
        {
            throw new IllegalArgumentException("namespaceURI must not be null");
        }
        ArrayList<java.lang.String> prefixes = uriToPrefix.get(namespaceURI);
        // The iterator walks the stored list itself. Adding a mapping for this URI during
        // iteration makes the next call fail.
        if (prefixes != null)
        {
            return prefixes.iterator();
        }
        if (XMLConstants.XML_NS_URI.equals(namespaceURI))
        {
            return new StringIterator<java.lang.String>(XMLConstants.XML_NS_PREFIX);
        }
        if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI))
        {
            return new StringIterator<java.lang.String>(XMLConstants.XMLNS_ATTRIBUTE);
        }
        // Returns null, not an empty iterator, when nothing is bound.
        return null;
    }

    /**
     * @return the mappings
     */
    public ArrayList<NsMapping> getMappings()
    {
        // Returns the live list in insertion order, so flags set through setWritten stay visible
        // here.
        return mappings;
    }

    /**
     * Association entre un préfixe et l'URI d'un namespace.
     */
    public static class NsMapping
    {
        /**
         * Le préfixe à associer au namespace
         */
        java.lang.String prefix;

        /**
         * L'URI du namespace XML associé au préfixe
         */
        java.lang.String uri;

        /**
         * Ce mapping a-t-il déjà été écrit ?
         */
        boolean written = false;

        /**
         * Constructeur
         * @param prefix le préfixe
         * @param uri l'URI associée au préfixe
         */
        public NsMapping(java.lang.String prefix, java.lang.String uri)
        {
            super();
            this.prefix = prefix;
            this.uri = uri;
        }

        /**
         * @return whether this mapping is written to the stream.
         */
        public boolean isWritten()
        {
            return written;
        }

        /**
         * Marquage du mapping en tant qu'écrit dans le stream XML
         */
        public void setWritten()
        {
            // The flag only goes from false to true. Nothing clears it.
            written = true;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object o)
        {
            // Equality uses the prefix alone, ignoring uri and written. A plain String holding the
            // same prefix also counts as equal.
            if (o instanceof NsMapping)
            {
                NsMapping other = (NsMapping) o;
                return other.prefix.equals(this.prefix);
            }
            else if (o instanceof java.lang.String)
            {
                return this.prefix.equals(o);
            }
            return false;
        }

        /**
         * @return the prefix string.
         */
        public java.lang.String getPrefix()
        {
            return this.prefix;
        }

        /**
         * @return the namespace URI.
         */
        public java.lang.String getUri()
        {
            return this.uri;
        }

    }

    /**
     * Itérateur sur une valeur unique
     *
     * @param <T> type de la valeur
     */
    private class StringIterator<T> implements Iterator
    {
        /**
         * La valeur renvoyée
         */
        private final T data;

        /**
         * La valeur a-t-elle déjà été renvoyée ?
         */
        private boolean answered = false;

        /**
         * Constructeur
         *
         * @param data données
         */
        public StringIterator(T data)
        {
            super();
            this.data = data;
        }

        /**
         * @see java.util.Iterator#hasNext()
         */
        public boolean hasNext()
        {
            // Yields exactly one value, then reports no more.
            return !answered;
        }

        /**
         * @see java.util.Iterator#next()
         */
        public T next()
        {
            if (answered)
            {
                throw new NoSuchElementException();
            }
            answered = true;
            return data;
        }

        /**
         * @see java.util.Iterator#remove()
         */
        public void remove()
        {
            throw new UnsupportedOperationException("can not remove !");
        }
    }

}

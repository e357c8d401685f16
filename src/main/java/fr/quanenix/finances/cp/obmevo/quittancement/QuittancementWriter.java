/*
 * Wraps the SAX events passed on to AbstractWriter in a DOC_PES_Facture root element of the
 * facture namespace. It also moves each Nomenclatures subtree: the subtree is buffered as a DOM
 * tree and written right after the next PESFacture element closes, instead of where it appeared.
 * The root opens on the first startElement and closes in endDocument. Three flags route every
 * event: hasAlreadyWrittenHeader, inNomenclature while buffering, and writtingNomenclature while
 * writeNode replays the tree.
 */
package fr.quanenix.finances.cp.obmevo.quittancement;

import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.importers.docetatProvider.AbstractWriter;
import fr.quanenix.finances.dgfip.obmevo.importers.docetatProvider.AttributesHolder;
import fr.quanenix.finances.dgfip.obmevo.importers.docetatProvider.NamespaceHolder;
import fr.quanenix.finances.dgfip.obmevo.importers.docetatProvider.NodesHolder;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class QuittancementWriter
        extends AbstractWriter
{

    private static final Logger logger = Logger.getLogger(QuittancementWriter.class);

    /**
     * Namespace URI of the DOC_PES_Facture root that startElement opens and endDocument closes.
     */
    public static final transient String FACTURE_NS = "http://www.minefi.quanenix.fr/cp/helios/pes_v2/facture";

    /**
     * True from the Nomenclatures start tag to its end tag; while set, elements go into the DOM
     * tree instead of the output.
     */
    private boolean inNomenclature = false;

    /**
     * True only while writeNode runs; startElement and endElement then hand every event straight
     * to the parent writer.
     */
    private boolean writtingNomenclature = false;

    /**
     * Root of the buffered tree; while it is null, closing PESFacture writes nothing. Once set, it
     * is never cleared, so each later PESFacture end tag writes it again.
     */
    private Element nomenclatures = null;

    /**
     * Element that receives the next buffered child; it moves down on each start tag and back to
     * the parent on each end tag.
     */
    private Element currentElement = null;

    private Document doc = null;

    private boolean hasAlreadyWrittenHeader = false;

    public QuittancementWriter(DocumentModel dm, OutputStream out,
                               String encoding, AttributesHolder attHolder,
                               NodesHolder nodeHolder, NamespaceHolder ns)
    {
        super(dm, out, encoding, attHolder, nodeHolder, ns);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.ContentHandler#startDocument()
     */
    @Override
    public void startDocument()
            throws SAXException
    {
        super.startDocument();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String,
     * java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri,
                             String localName,
                             String qName,
                             Attributes atts)
            throws SAXException
    {
        // The flag is set before the recursive call, so that call skips this block and reaches the
        // last branch. The root start tag is therefore forwarded before the element actually
        // received.
        if (!hasAlreadyWrittenHeader) {
            hasAlreadyWrittenHeader = true;
            // on crée le header...
            AttributesImpl attrs = new AttributesImpl();
            startElement(FACTURE_NS, "DOC_PES_Facture", "DOC_PES_Facture", attrs);
        }

        if (writtingNomenclature) // on écrit n'importe quel truc...
            super.startElement(uri, localName, qName, atts);
        else if ("Nomenclatures".equals(localName)) {
            inNomenclature = true;
            try {
                DocumentBuilderFactory domF = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = domF.newDocumentBuilder();
                doc = db.newDocument();
                nomenclatures = doc.createElement("Nomenclatures");
                currentElement = nomenclatures;
            } catch (Exception ex) {
                logger.error(null, ex);
            }
        }
        else if (inNomenclature) {
            try {
                // Buffered elements are created from the local name only, with no namespace.
                Element dest = doc.createElement(localName);

                for (int i = 0; i < atts.getLength(); i++) {
                    String attName = atts.getLocalName(i);
                    // Falls back to the qualified name when the attribute has no local name.
                    Attr att = doc.createAttribute(attName == null ? atts.getQName(i) : attName);
                    att.setValue(atts.getValue(i));
                    dest.setAttributeNode(att);
                }
                // Appending and then descending keeps currentElement on the innermost open
                // element; endElement undoes one level per end tag.
                currentElement.appendChild(dest);
                currentElement = dest;
            } catch (Exception ex) {
                logger.error("", ex);
            }
        }
        else {
            super.startElement(uri, localName, qName, atts);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String,
     * java.lang.String)
     */
    @Override
    public void endElement(String uri,
                           String localName,
                           String qName)
            throws SAXException
    {
        // Same routing as startElement: replayed end tags pass through, buffered end tags only
        // move currentElement, and all others are forwarded.
        if (writtingNomenclature)
            super.endElement(uri, localName, qName);
        else if (inNomenclature) {
            // The Nomenclatures end tag only leaves buffering mode; the tree waits in
            // nomenclatures until PESFacture closes.
            if ("Nomenclatures".equals(localName)) {
                inNomenclature = false;
            }
            else {
                // on fait le endelement
                currentElement = (Element) currentElement.getParentNode();
            }
        }
        else {
            super.endElement(uri, localName, qName);
            // si le noeud fermé est PESFacture, alors on écrit les nomenclatures.
            if ("PESFacture".equals(localName) && nomenclatures != null) {
                // The flag is set around writeNode so that any start or end tag reaching this
                // handler during the replay is forwarded rather than buffered again.
                writtingNomenclature = true;
                writeNode(nomenclatures);
                writtingNomenclature = false;
            }

        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.ContentHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException
    {
        if (inNomenclature || writtingNomenclature) {
            // le contenu texte des nomenclatures n'est pas recopié
        }
        else {
            super.characters(ch, start, length);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.ContentHandler#endDocument()
     */
    @Override
    public void endDocument()
            throws SAXException
    {
        // Closes the root before the parent finishes the document; this goes through the last
        // branch of endElement like any plain end tag.
        endElement(FACTURE_NS, "DOC_PES_Facture", "DOC_PES_Facture");
        super.endDocument();
    }

}

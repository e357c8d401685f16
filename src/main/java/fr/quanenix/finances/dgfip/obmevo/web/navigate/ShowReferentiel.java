/*
 * Shows the referentiel nomenclatures of one collectivite for one document type. The data layer
 * returns every repository document for the model and collectivite, and the referentiel element is
 * taken from each. These are merged into one new DOM, which the model's referentiel stylesheet
 * renders straight into the response. With no repository document the "noRef" forward is returned.
 * Otherwise null is returned, and any exception is only logged. LocalNSCtx binds the XPath prefix
 * n.
 */
package fr.quanenix.finances.dgfip.obmevo.web.navigate;

import fr.quanenix.finances.dgfip.utils.IoUtils;
import fr.quanenix.finances.dgfip.utils.Pair;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.services.ObmevoHelper;
import fr.quanenix.finances.dgfip.obmevo.web.AttributeHelper;
import fr.quanenix.finances.dgfip.obmevo.web.utils.StdDispatchAction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ShowReferentiel extends StdDispatchAction {

  private static final Logger logger = Logger.getLogger(ShowReferentiel.class);

  @Override
  protected ActionForward unspecified(ActionMapping mapping,
                                      ActionForm form,
                                      HttpServletRequest request,
                                      HttpServletResponse response) throws Exception {
    ObmevoUser user = AttributeHelper.getUser(request.getSession());
    String docId = request.getParameter("docId");
    String collectivite = request.getParameter("collectivite");

    try {
      DocumentModel dm = Loader.getDocumentsInfos(null).getDocumentById(docId);
      // The raw collectivite parameter fills both parts of the Pair, with no check against the
      // user's collectivities.
      Pair coll = new Pair(collectivite, collectivite);
      Vector<Document> vXmlData =
        DataLayerManager.getImplementation().getRepositorysAsDom(dm, coll, user);

      if(vXmlData.size() == 0) { // no repository for this document
        return mapping.findForward("noRef");
      } else {
        XPathFactory xFactory = XPathFactory.newInstance();
        XPath xp = xFactory.newXPath();
        // The model's namespace for prefix n is bound to n here, so "//n:" plus the referentiel
        // name finds the first such element anywhere in each document. A document without one adds
        // null, which is skipped when merging.
        xp.setNamespaceContext(new LocalNSCtx(dm.getNamespaces().getNamespaceURI("n")));
        
        Vector<Node> vRepository = new Vector<Node>();
        for (Document docXml : vXmlData) {
          Node repository =
            (Node) xp.evaluate("//n:" + dm.getReferentiel(), docXml.getDocumentElement(), XPathConstants.NODE);
          vRepository.add(repository);
        }
        // fusion repository
        // on prend le document xml de 0
        // mais on remplace le noeud repository!

        Document docRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        
        // The new root copies only the namespace and qualified name of the first repository
        // document's root; that root's attributes are not carried over.
        Element el = docRoot.createElementNS(vXmlData.get(0).getDocumentElement().getNamespaceURI(), vXmlData.get(0).getDocumentElement().getNodeName());
        docRoot.appendChild(el);

        // copie des éléments sauf de nomencaltures dans docroot
        for (int i = 0; i < vXmlData.get(0).getDocumentElement().getChildNodes().getLength(); i++) {
          Node current = vXmlData.get(0).getDocumentElement().getChildNodes().item(i);
          if (!current.getNodeName().equals("Nomenclatures")) {
            if (Node.TEXT_NODE != current.getNodeType()) {
              docRoot.adoptNode(current);
              docRoot.getDocumentElement().appendChild(current);
              // le noeud adopté quitte la liste des fils
              i--;
            }
          }
        }

        // ajout noeuds Nomenclatures
        if(vRepository != null && vRepository.size() > 0) {
          // Each extracted referentiel node is moved under the new root after the copied children,
          // in the order the data layer returned the documents.
          for(int i = 0; i < vRepository.size(); i++) {
            Node nomencl = vRepository.get(i);
            if(nomencl != null) {
              docRoot.adoptNode(nomencl);
              docRoot.getDocumentElement().appendChild(nomencl);
            }
          }
        }

        // The stylesheet comes only from the model's base directory, with no home-directory
        // override and no custom URI resolver.
        File f = new File(new File(dm.getBaseDirectory()), dm.getReferentielXsltFile());
        IoUtils.getInputStream(f.getPath()).close();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        TransformerFactory factory = new TransformerFactoryImpl();
        Transformer t = factory.newTransformer(new StreamSource(f));
        // en-tête de la page : la collectivité (avec son libellé si connu) ; pas de budget, la nomenclature est celle de la collectivité
        Pair libelle = ObmevoHelper.getCollectivite(user, dm, collectivite);
        t.setParameter("collectivite", libelle != null ? libelle : collectivite);
        // The page is built in memory first, so nothing reaches the response if the transformation
        // fails.
        t.transform(new DOMSource(docRoot), new StreamResult(baos));

        OutputStream os = response.getOutputStream();
        os.write(baos.toByteArray());
        os.flush();
        os.close();
      }
    } catch (Exception ex) {
      logger.error("while displaying repository: ", ex);
    }

    return null;
  }

  // ---------------------------------------------------------------------------
  // -- private classes -----------------------------------------
  // ---------------------------------------------------------------------------
  private static class LocalNSCtx implements NamespaceContext {

    /**
     * Namespace URI bound to prefix n. Lookup knows only n, xml and xmlns and maps every other
     * prefix to the empty URI, meaning no namespace.
     */
    private String URI;

    public LocalNSCtx(String uri) {
      URI = uri;
    }

    public String getNamespaceURI(String prefix) {
      if("".equals(prefix)) {
        return "";
      } else if ("n".equals(prefix)) {
        return URI;
      } else if ("xml".equals(prefix)) {
        return XMLConstants.XML_NS_URI;
      } else if ("xmlns".equals(prefix)) {
        return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
      }
      return "";
    }

    /**
     * Reverse lookup of the same three bindings; an unknown URI gives an empty string.
     */
    public String getPrefix(String namespaceURI) {
      if (URI.equals(namespaceURI)) {
        return "n";
      } else if (XMLConstants.XML_NS_URI.equals(namespaceURI)) {
        return XMLConstants.XML_NS_PREFIX;
      } else if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI)) {
        return XMLConstants.XMLNS_ATTRIBUTE;
      }
      return "";
    }

    @SuppressWarnings("unchecked")
    public Iterator getPrefixes(String namespaceURI) {
      // Always yields exactly one prefix, which is empty when the URI is not bound.
      return new StringIterator<String>(getPrefix(namespaceURI));
    }
  }

  /**
   * Iterator over a single value: hasNext is true until the first call to next.
   */
  private static class StringIterator<T> implements Iterator<T> {
    private T s;
    private boolean get = false;

    public StringIterator(T s) {
      this.s = s;
    }

    public boolean hasNext() {
      return !get;
    }

    public T next() {
      get = true;
      return s;
    }

    public void remove() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

  }

}

/*
 * Serves a printed document as a PDF download. It checks the docId, etatId, elementId,
 * collectivite and budget request parameters against the configured models and against the
 * collectivities and budgets the data layer offers the user. It then finds the stored document by
 * an explicit documentId, by a path XPath or by special keys. The document's DOM goes through the
 * element's XSLT into a temporary XML file, the Flying Saucer renderer turns that file into a
 * temporary PDF, and the PDF bytes are copied to the response. The inner CustomUserAgentCallback
 * lets the renderer resolve obmevo: resource URIs.
 */
package fr.quanenix.finances.dgfip.obmevo.web.navigate;

import com.lowagie.text.DocumentException;

import fr.quanenix.finances.dgfip.utils.IoUtils;
import fr.quanenix.finances.dgfip.utils.Pair;
import fr.quanenix.finances.dgfip.utils.xml.transform.CustomURIResolver;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.EtatModel;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.services.ObmevoHelper;
import fr.quanenix.finances.dgfip.obmevo.utils.FileUtils;
import fr.quanenix.finances.dgfip.obmevo.web.AttributeHelper;
import fr.quanenix.finances.dgfip.obmevo.web.utils.StdDispatchAction;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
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
import org.xhtmlrenderer.context.StyleReference;
import org.xhtmlrenderer.pdf.ITextOutputDevice;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xhtmlrenderer.pdf.ITextUserAgent;

/**
 * action pour l'impression des documents et nomenclatures.
 * 
 *
 */
public class PrintAction extends StdDispatchAction {

  private static final Logger logger = Logger.getLogger(PrintAction.class);

  /*
   * (non-Javadoc)
   * @see fr.quanenix.finances.dgfip.obmevo.web.utils.StdDispatchAction#unspecified(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm,
   * javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  @Override
  public ActionForward unspecified(ActionMapping mapping, ActionForm form,
                                   HttpServletRequest request,
                                   HttpServletResponse response) throws Exception {
    logger.debug(request.getQueryString());
    
    HttpSession session = request.getSession();
    ObmevoUser user = AttributeHelper.getUser(session);
    
    javax.xml.xpath.XPathFactory xpf = javax.xml.xpath.XPathFactory.newInstance();
    String docId = request.getParameter("docId");
    String etatId = request.getParameter("etatId");
    String elementId = request.getParameter("elementId");
    String collectivite = request.getParameter("collectivite");
    String budget = request.getParameter("budget");
    String path = request.getParameter("path");
    String sp1 = request.getParameter("sp1");
    String sp2 = request.getParameter("sp2");
    // Each xsl:param value is expected as one opening character, a name, a comma, the value and
    // one closing character; the values are split in the loop that fills the transformation
    // parameters.
    String[] xslParamsArray = request.getParameterValues("xsl:param");

    // Validation runs in a fixed order: docId, etatId, elementId, collectivite, budget. The first
    // missing or unknown value aborts with an IllegalArgumentException. Each check relies on the
    // model found by the previous one, so etatId is looked up only within the document model and
    // elementId only within that etat.
    if (docId == null || docId.length() == 0) {
      throw new IllegalArgumentException("parameter docId is not specified");
    } else {
      final DocumentModel documentModel = ObmevoHelper.getDocumentsModel(docId);
      if (documentModel == null) {
        throw new IllegalArgumentException(docId
            + " is not a valid document ID");
      }
      // etatId
      if (etatId == null || etatId.length() == 0) {
        throw new IllegalArgumentException("parameter etatId is not specified");
      } else {
        EtatModel etatModel = documentModel.getEtatById(etatId);
        if (etatModel == null) {
          throw new IllegalArgumentException(etatId
              + " is not a valid etat ID within " + documentModel.getTitre());
        } else {
          // elementId
          if (elementId == null || elementId.length() == 0) {
            throw new IllegalArgumentException("parameter elementId"
                + " is not specified");
          } else {
            ElementModel elementModel = etatModel.getElementById(elementId);
            if (elementModel == null) {
              throw new IllegalArgumentException(elementId
                  + " is not a valid element ID within "
                  + documentModel.getTitre() + " / " + etatModel.getTitre());
            } else {
              // collectivite
              if (collectivite == null || collectivite.length() == 0) {
                throw new IllegalArgumentException("parameter collectivite"
                    + " is not specified");
              } else {
                // The collectivite must be one of those the data layer lists for this document
                // model and user. The first Pair whose key equals the parameter is kept, and that
                // Pair is passed on to the budget lookup and the transformation.
                Vector<Pair> collectivites =
                  DataLayerManager.getImplementation().getCollectivites(documentModel, null, user);
                Pair coll = null;
                for (Iterator<Pair> iter = collectivites.iterator(); iter
                    .hasNext();) {
                  Pair p = iter.next();
                  if (p.key.equals(collectivite)) {
                    coll = p;
                    break;
                  }
                }
                if (coll == null) {
                  throw new IllegalArgumentException(collectivite
                      + " is not a valid collectivite ID for "
                      + documentModel.getId());
                } else {
                  // budget
                  if (budget == null || budget.length() == 0) {
                    throw new IllegalArgumentException("parameter budget"
                        + " is no specified");
                  } else {
                    // Budgets are listed for the matched collectivite only, so a budget that is
                    // valid only for another collectivite is rejected here.
                    Vector<Pair> budgets =
                      DataLayerManager.getImplementation().getBudgets(documentModel, coll, user);
                    Pair budg = null;
                    for (Iterator<Pair> iter = budgets.iterator(); iter
                        .hasNext();) {
                      Pair p = iter.next();
                      if (p.key.equals(budget)) {
                        budg = p;
                        break;
                      }

                    }
                    if (budg == null) {
                      throw new IllegalArgumentException(budget
                          + " is not a valid budget ID within collectivite "
                          + collectivite);
                    } else {
                      // A documentId given in the request is used as is and skips both searches
                      // below. Otherwise path, if given, selects the XPath search, and without
                      // either the special keys sp1 and sp2 are used.
                      String documentId = request.getParameter("documentId");
                      String errorMessage = null;

                      // recherche du document, s'il n'est pas donné par son identifiant stocké
                      if (documentId == null && path == null) {
                        ArrayList<String> documents =
                          DataLayerManager.getImplementation().getDocumentListFromSpecialKeys(elementModel,
                              coll.key, budg.key, sp1, sp2, null, user);
                        // With several matches, a multi-page etat takes the first id and a
                        // single-page etat takes none. When documentId stays null, nothing is
                        // written to the response and the method just returns null.
                        if (documents.size() == 0) {
                          errorMessage = "Le document est introuvable";
                        } else if (documents.size() > 1 && !etatModel.isMultiPage()) {
                          errorMessage = "Plusieurs documents répondant à ces critères ont été trouvés.";
                        } else {
                          documentId = documents.get(0);
                        }
                      } else if (documentId == null) {
                        // remplacement des parametres %nom% du chemin par les valeurs de la requete
                        String _path = new String(path);
                        // Each %name% placeholder is replaced by the non-empty request parameter
                        // of that name, e.g. path "x[@n='%sp1%']" with sp1=7 becomes "x[@n='7']".
                        // A placeholder with no value is left as it is, and the scan resumes after
                        // its closing '%'.
                        int pos = _path.indexOf('%');
                        while (pos >= 0) {
                          int closing = _path.indexOf('%', pos + 1);
                          if (closing < 0) {
                            throw new RuntimeException("a '%' is not closed! : " + _path);
                          }
                          String paramName = _path.substring(pos + 1, closing);
                          if (request.getParameter(paramName) != null && request.getParameter(paramName).length() > 0) {
                            String begin = _path.substring(0, pos);
                            String end = _path.substring(closing + 1);
                            String replacedValue = request.getParameter(paramName);
                            _path = begin.concat(replacedValue).concat(end);
                            // Scanning resumes just past the inserted value, so a '%' inside the
                            // value is not taken as the start of a new placeholder.
                            pos = _path.indexOf('%', pos + replacedValue.length());
                          } else {
                            pos = _path.indexOf('%', closing + 1);
                          }
                        }
                        path = _path;

                        // A path starting with '[' is a bare predicate, so the element's own
                        // formatted path is put in front of it.
                        if (path != null && path.startsWith("[")) {
                          path = elementModel.getPath().getFormattedPath() + path;
                        }
                        ArrayList<String> documents =
                          DataLayerManager.getImplementation().getDocumentListFromXPath(elementModel, coll.key, budg.key, sp1, sp2, null, path,
                              user);
                        // Same match rules as the special-key search above.
                        if (documents.size() == 0) {
                          errorMessage = "Le document est introuvable";
                        } else if (documents.size() > 1 && !etatModel.isMultiPage()) {
                          errorMessage = "Plusieurs documents répondant à ces critères ont été trouvés.";
                        } else {
                          documentId = documents.get(0);
                        }
                      }
                      
                      if(documentId != null) {
                        Document doc = DataLayerManager.getImplementation().getDocumentAsDom(etatModel, coll, budg, 
                            documentId, user);
                        File f = null;
                        // A stylesheet with the same relative name under
                        // obmevo/documents-def-ovrrd in the user.home directory overrides the one
                        // in the document model's base directory.
                        f = new File(new File(new File(System.getProperty("user.home")), "obmevo/documents-def-ovrrd"), elementModel.getXslt());
                        if (!f.exists()) {
                          f = new File(etatModel.getParent().getBaseDirectory(), elementModel.getXslt());
                        }
                        IoUtils.getInputStream(f.getPath()).close();
                        Hashtable<String, Object> parameters = new Hashtable<String, Object>();
                        // ajout des parametres passés en parametre xsl
                        if(xslParamsArray != null) {
                          // Example: "(mode,full)" gives name "mode" and value "full". The first
                          // and last characters are dropped whatever they are, and the value runs
                          // from the first comma, so it may itself contain commas. A value with no
                          // comma makes substring throw.
                          for(String xslParam : xslParamsArray) {
                            int virg = xslParam.indexOf(',');
                            String pName = xslParam.substring(1, virg);
                            String pValue = xslParam.substring(virg + 1, xslParam.length() - 1);
                            parameters.put(pName, pValue);
                          }
                        }
                        // This entry and the ones added below are put after the request's
                        // xsl:param values, so they replace any request parameter of the same
                        // name.
                        parameters.put("browser-destination", "internal");
                        
                        // ajout reference
                        XPath xp = xpf.newXPath();
                        xp.setNamespaceContext(documentModel.getNamespaces());
                        String idRepository = null;
                        // The reference nomenclature code is read from the fetched document using
                        // the document model's namespaces. An empty result is turned into null
                        // before the repository lookup.
                        if(documentModel.getReferenceNomenclaturePath() != null && documentModel.getReferenceNomenclaturePath().getCodePath() != null) {
                          idRepository = (String)xp.evaluate(documentModel.getReferenceNomenclaturePath().getCodePath().getPath(), 
                              doc.getDocumentElement(), XPathConstants.STRING);
                        }
                        if(idRepository != null && idRepository.length() == 0) {
                          idRepository = null;
                        }
                        Document repository = DataLayerManager.getImplementation().getRepositoryAsDom(documentModel, coll, idRepository, user);
                        // The parameter is set only when the data layer returns a repository; when
                        // it is absent, the stylesheet's own default for it applies.
                        if(repository != null) {
                          parameters.put("repository", repository);
                        }
                        parameters.put("config", ObmevoHelper.getDocumentsModel().getSmallDOM());
                        parameters.put("collectivite", coll);
                        parameters.put("budget", budg);
                        TransformerFactory tFactory =
                          TransformerFactoryImpl.newInstance();
                        // Saxon is used, with a resolver that wraps the factory's default one and
                        // is given the URL of the directory holding the chosen stylesheet, whether
                        // override or not.
                        tFactory.setURIResolver(new CustomURIResolver(tFactory.getURIResolver(), f.getParentFile().toURI().toURL().toExternalForm()));
                        Transformer transformer = tFactory.newTransformer(new StreamSource(f));
                        for(String pName : parameters.keySet()) {
                          transformer.setParameter(pName, parameters.get(pName));
                        }
                        // Two temporary files are made in FileUtils.getTempDir(): the
                        // transformation output, then the PDF rendered from it. The outer finally
                        // deletes both, the PDF only once it was created.
                        File xmlFile = File.createTempFile("obmevo-data-", ".xml", FileUtils.getTempDir());
                        File pdfFile = null;
                        try {
                        FileOutputStream fos = new FileOutputStream(xmlFile);
                        try {
                          transformer.transform(new DOMSource(doc), new StreamResult(fos));
                          fos.flush();
                        } finally {
                          fos.close();
                        }
                        // An IOException or DocumentException from rendering or sending is only
                        // logged. The request then ends without an error, and the client may get
                        // an empty or partial response.
                        try {
                          pdfFile = File.createTempFile("obmevo-data-", ".pdf", FileUtils.getTempDir());
                          OutputStream os = new FileOutputStream(pdfFile);
                          try {
                          
                          ITextRenderer renderer = new ITextRenderer();
                          // The callback shares the renderer's output device and shared context
                          // and is installed as its user agent, so URIs the rendered page
                          // references go through resolveURI below.
                          CustomUserAgentCallback callback = new CustomUserAgentCallback(renderer.getOutputDevice());
                          callback.setSharedContext(renderer.getSharedContext());
                          renderer.getSharedContext().setUserAgentCallback(callback);
                          new StyleReference(callback);
                          
                          logger.debug("pdf'ising "+xmlFile.getAbsolutePath());
                          if (xmlFile.exists()) {
                            renderer.setDocument(xmlFile);
                            renderer.layout();
                            renderer.createPDF(os, true); // close stream os
                            os.flush();
                            os.close();
                          }   
                          
                          } finally {
                            os.close();
                          }
                          // Headers are set after getOutputStream but before any byte is written,
                          // so they still reach the client. The download name is the temporary
                          // file's name.
                          ServletOutputStream sos = response.getOutputStream();
                          
                          response.setContentType("application/pdf");
                          response.addHeader("Content-Disposition", "attachment; filename="+pdfFile.getName());
                          
                          
                          BufferedInputStream buf = new BufferedInputStream(new FileInputStream(pdfFile));
                          try {
                          int readBytes = 0;
                          
                          // The PDF is copied one byte at a time through the buffered stream; it
                          // is fully sent before the finally blocks delete the file.
                          while ((readBytes = buf.read()) != -1) {
                            sos.write(readBytes);
                          }

                            sos.flush();
                            sos.close();
                          } finally {
                            buf.close();
                          }
                          
                        } catch(java.io.IOException ioEx) {
                          logger.error("while printing to PDF: ", ioEx);
                        } catch(com.lowagie.text.DocumentException docEx) {
                          logger.error("while printing to PDF: ", docEx);
                        }
                        } finally {
                          xmlFile.delete();
                          if (pdfFile != null) {
                            pdfFile.delete();
                          }
                        }
                      }
                    } // fin budget is valid
                    
                  }
                }
              }
            }
          }
        }
      }
    }

    
    
    
    // The response has either been written directly or left empty, so no forward is returned.
    return null;
  }
  
  /**
   * Renderer user agent that maps URIs such as obmevo:/resource?relative/path to files under the
   * directory named by the obmevo.resources.location system property. Any other URI is left to the
   * standard ITextUserAgent.
   */
  class CustomUserAgentCallback extends ITextUserAgent {
 
    public CustomUserAgentCallback(ITextOutputDevice outputDevice)
    {
        super(outputDevice);
    }
 
    @Override
    public String resolveURI(String uri)
    {
      if(uri.startsWith("obmevo:")) {
        String servlet = null;
        String sTmp = uri;
        // The servlet name is the text between the first '/' and the '?', and the rest after '?'
        // is the relative path, e.g. "obmevo:/resource?css/print.css" gives "resource" and
        // "css/print.css". Without '?', servlet stays null and default resolution applies.
        int start = uri.indexOf('?');
        if(start >= 0) {
					servlet = uri.substring(uri.indexOf("/")+1, start);
					sTmp =uri.substring(start + 1);
        }
				
        if("resource".equals(servlet)) {
         String ret = null;
         // Any failure, such as the property being unset, leaves ret null, and that null is
         // returned as the resolved URI.
         try {
					 File resourceDir = new File(System.getProperty("obmevo.resources.location"));
					 File res = new File(resourceDir, sTmp);
					 ret = res.toURL().toExternalForm();
         } catch(Throwable t) {
         }
					 return ret;
        } else {      
          return super.resolveURI(uri);
        }
      } else {
        return super.resolveURI(uri);
      }
    }
}

}

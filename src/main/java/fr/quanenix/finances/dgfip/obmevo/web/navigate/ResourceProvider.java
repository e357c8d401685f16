/*
 * Forwards the raw query string as a path under /WEB-INF/resources/. It answers 404 when there is
 * no query, or when any path segment goes up a directory either before or after URL decoding.
 */
package fr.quanenix.finances.dgfip.obmevo.web.navigate;

import fr.quanenix.finances.dgfip.obmevo.web.utils.StdDispatchAction;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * action fournissant les ressources situées sous /WEB-INF/resources.
 * 
 *
 */
public class ResourceProvider extends StdDispatchAction {

  private static final Logger logger = Logger.getLogger(ResourceProvider.class);

  /*
   * (non-Javadoc)
   * @see fr.quanenix.finances.dgfip.obmevo.web.utils.StdDispatchAction#unspecified(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm,
   * javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  @Override
  public ActionForward unspecified(ActionMapping mapping, ActionForm form,
                                   HttpServletRequest request,
                                   HttpServletResponse response) throws Exception {
    String query = request.getQueryString();
    logger.debug("query="+query);
    if (query == null || !isInsideResources(query)) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return null;
    }
    // The undecoded query is appended, e.g. "?css/app.css" forwards to
    // "/WEB-INF/resources/css/app.css".
    return new ActionForward("/WEB-INF/resources/" + query);
  }

  /**
   * Splits both the raw text and its UTF-8 decoded form on '/' and backslash, rejecting any ".."
   * segment or one starting with "..;". For example, "img/%2e%2e/x" decodes to "img/../x" and
   * fails. If decoding throws, the raw text is checked twice.
   */
  private static boolean isInsideResources(String relative) {
    String decoded;
    try {
      decoded = URLDecoder.decode(relative, "UTF-8");
    } catch (Exception ex) {
      decoded = relative;
    }
    for (String candidate : new String[] { relative, decoded }) {
      for (String segment : candidate.split("[/\\\\]")) {
        if (segment.equals("..") || segment.startsWith("..;")) {
          return false;
        }
      }
    }
    return true;
  }
}

/*
 * Base servlet for the GWT RPC services. Before each call it checks that a user is held in the
 * HTTP session. When a call fails, it sorts the failure by type, may store a Struts message or the
 * exception in the session, and writes a target URL back as the response body. It also converts
 * Pair lists into LabelValueDTO lists for replies.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.server.service;

import com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.UnexpectedException;

import fr.quanenix.finances.dgfip.utils.Pair;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.services.ObmevoHelper;
import fr.quanenix.finances.dgfip.obmevo.web.AttributeHelper;
import fr.quanenix.finances.dgfip.obmevo.web.WebAppCst;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.LabelValueDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.service.SessionExpiredException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * 
 *         This class contains useful methods used by all RPC functions.
 * 
 */
public class AbstractObmevoService
    extends RemoteServiceServlet
{
  

  /**
   * Reads the user from the session of the request being served on this thread; a null result
   * means no user is logged in.
   */
  protected ObmevoUser getObmevoUser(){
	  return AttributeHelper.getUser(getThreadLocalRequest().getSession());
  }

  /**
   * This is called when an unexpected throwable is caught during request
   * processing.
   * 
   * @param e
   *          the unexpected failure.
   */
  protected void doUnexpectedFailure(Throwable e) {
    try {
      // Rethrowing lets the catch clauses below pick a branch by the failure's exact type.
      throw e;
    } catch (SessionExpiredException see) {
      ActionMessages aMessages = new ActionMessages();
      aMessages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("connexion.sessionExpiree"));
      // The message is stored under the Struts error key, so a Struts page can show it after the
      // client follows the URL.
      getThreadLocalRequest().getSession().setAttribute(Globals.ERROR_KEY, aMessages);
      writeResponseForClientRedirection(getServletContext(), getThreadLocalResponse(), getThreadLocalRequest().getContextPath());
      
    } catch (IncompatibleRemoteServiceException irse) {
      this.writeResponseForClientRedirection(getServletContext(), getThreadLocalResponse(), getThreadLocalRequest().getContextPath()+"/gwtOutOfDate.jsp");
    } catch (UnexpectedException ue){
    	try {
			// The wrapped cause is thrown again so that a NoDataFoundException raised inside a
			// service method gets its own branch.
			throw ue.getCause();
		} catch (NoDataFoundException ndfe){
            ActionMessages aMessages = new ActionMessages();
            // The message argument is the title of the document model looked up from the
            // exception's document id.
            aMessages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("search.noDataFound", ObmevoHelper.getDocumentsModel(ndfe.getDocumentId()).getTitre()));
            getThreadLocalRequest().getSession().setAttribute(Globals.ERROR_KEY, aMessages);
            this.writeResponseForClientRedirection(getServletContext(), getThreadLocalResponse(), getThreadLocalRequest().getContextPath()+"/accueil.do");
		} catch (Throwable t) {    	
		    getThreadLocalRequest().getSession().setAttribute(WebAppCst.SessionAttributes.ajaxExceptionKey, t);
		    writeResponseForClientRedirection(getServletContext(), getThreadLocalResponse(), getThreadLocalRequest().getContextPath()+"/erreur.jsp");
		}
    } catch (Throwable t) {    	
      getThreadLocalRequest().getSession().setAttribute(WebAppCst.SessionAttributes.ajaxExceptionKey, t);
      writeResponseForClientRedirection(getServletContext(), getThreadLocalResponse(), getThreadLocalRequest().getContextPath()+"/erreur.jsp");
    }
  }

  private void writeResponseForClientRedirection(ServletContext servletContext,
                                                 HttpServletResponse response, String url) {
    try {
      response.setContentType("text/plain");
      // The status 1000 is outside the standard HTTP codes, and the body holds only the URL.
      response.setStatus(1000);
      response.getWriter().write(url);
    } catch (IOException ex) {
      servletContext.log(
          "respondWithUnexpectedFailure failed while sending the previous failure to the client",
          ex);
    }
  }
  
  /**
   * Runs before the payload is decoded, so a missing session user stops the call before any
   * service method runs.
   */
  protected void onBeforeRequestDeserialized(String serializedRequest) {
	  // check user is present 
	  if (getObmevoUser()==null) {
		  throw new SessionExpiredException();
	  }
  }
  
  public LabelValueDTO pairToLabelValueDTO(Pair pair){
	  return new LabelValueDTO(pair.key, pair.libelle);
  }
  
  /**
   * Keeps input order; an empty list gives an empty list.
   */
  public List<LabelValueDTO> pairsToLabelValueDTOs(List<Pair> pairs) {
		List<LabelValueDTO> toReturn = new ArrayList<LabelValueDTO>();
		for (Pair pair : pairs) {
			toReturn.add(pairToLabelValueDTO(pair));
		}
		return toReturn;
	}
}

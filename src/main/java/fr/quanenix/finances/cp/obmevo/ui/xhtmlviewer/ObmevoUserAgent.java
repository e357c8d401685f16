/*
 * Resolves the custom "obmevo:" URIs of an XHTML renderer into local or remote URLs and keeps the
 * browser's back/forward history. The renderer calls resolveURI, which strips any anchor and looks
 * in a small access-ordered cache of destinations. On a miss it calls calculateQuery, which picks
 * a handler from the word between the first '/' and the '?': query, resource, attachment,
 * customLink or showSrc. The query and customLink handlers turn a navigation context into a
 * temporary HTML file through one of the two generateDestContext methods. A successful generation
 * stores that context in nc, so the next query starts from a copy of it. setBaseURL records
 * visited pages for getBack/getForward and refreshes the toolbar; mainWindow, toolbar and xpf are
 * set only by the public constructor, and the query, customLink and history paths need them.
 */
package fr.quanenix.finances.cp.obmevo.ui.xhtmlviewer;

import fr.quanenix.finances.cp.utils.StartUrl;
import fr.quanenix.finances.cp.utils.ui.DisplayExceptionDlg;
import fr.quanenix.finances.cp.obmevo.ui.CodeViewer;
import fr.quanenix.finances.cp.obmevo.ui.MainWindow;
import fr.quanenix.finances.cp.obmevo.ui.UpdatableToolbar;
import fr.quanenix.finances.dgfip.utils.Dest;
import fr.quanenix.finances.dgfip.utils.HostUtils;
import fr.quanenix.finances.dgfip.utils.IoUtils;
import fr.quanenix.finances.dgfip.utils.NavigationContext;
import fr.quanenix.finances.dgfip.utils.Pair;
import fr.quanenix.finances.dgfip.obmevo.auth.UnauthorizedException;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.DematTransform;
import fr.quanenix.finances.dgfip.obmevo.common.NetAccess;
import fr.quanenix.finances.dgfip.obmevo.common.PJRef;
import fr.quanenix.finances.dgfip.obmevo.common.ToolException;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.EtatModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.customLinks.CustomLinkParameters;
import fr.quanenix.finances.dgfip.obmevo.common.config.customLinks.CustomLinkResolver;
import fr.quanenix.finances.dgfip.obmevo.common.config.customLinks.UnresolvedException;
import fr.quanenix.finances.dgfip.obmevo.data.DataAccessException;
import fr.quanenix.finances.dgfip.obmevo.data.DataConfigurationException;
import fr.quanenix.finances.dgfip.obmevo.data.DataImpl;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.utils.FileUtils;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xhtmlrenderer.swing.NaiveUserAgent;

/**
 * Extends the library's NaiveUserAgent so that obmevo URIs and plain http fetches are handled
 * here, with every other case left to the parent behaviour.
 */
public class ObmevoUserAgent extends NaiveUserAgent
{
  private static final Logger logger = Logger.getLogger (ObmevoUserAgent.class);

  /**
   * The size is checked after each insertion, so reaching this value evicts the eldest entry at
   * once. The cache therefore never holds more than 99 destinations.
   */
  public static final int MAX_VISITED_URIS = 100;
  
  /**
   * Maps an obmevo URI without its anchor to the Dest it resolved to. A failed resolution is
   * stored as null, so it is tried again on the next visit, yet it still counts as visited.
   */
  LinkedHashMap <String, Object> visitedUris;
  
  /**
   * Position of the current page in history; -1 means nothing has been recorded yet.
   */
  private int index = -1;
  private ArrayList <String> history = new ArrayList<> ();
  private String baseUrl;
  private UpdatableToolbar toolbar;
  
  /**
   * navigation context
   */
  protected NavigationContext nc;  
  
  private MainWindow mainWindow;
  private Component viewer;
  private XPathFactory xpf;
  private ObmevoUser user;
  
  /**
   * Full constructor used by the browser window: the query and customLink paths and setBaseURL
   * rely on the main window, toolbar and XPath factory set here.
   */
  public ObmevoUserAgent (MainWindow mw, Component viewer, UpdatableToolbar toolbar, ObmevoUser user)
  {
    this (viewer, user);
    this.mainWindow = mw;
    this.toolbar = toolbar;
    xpf = XPathFactory.newInstance ();
  }
  
  protected ObmevoUserAgent (Component viewer, ObmevoUser user)
  {
    super ();
    this.user = user;
    this.viewer = viewer;
    // The third argument turns on access order, so each get moves an entry to the end and eviction
    // drops the least recently used URI rather than the oldest inserted one.
    this.visitedUris = new LinkedHashMap <String, Object> (16, 0.75f, true) 
    {
      private static final long serialVersionUID = 1L;
      @Override
      protected boolean removeEldestEntry(Map.Entry<String,Object> eldest) 
      {
        return size () == MAX_VISITED_URIS;           
      }
    };
  }

  /**
   * Only checks for the key, so a URI whose resolution failed and was cached as null still reports
   * true.
   */
  public boolean isVisited (String uri)
  {
    return visitedUris.containsKey (uri);
  }

  /**
   * routine appelée par la classe parente pour traduire une URI en URL.
   * 
   * cette fonction ne doit pas etre appelee directement,
   * mais par methodes du genre :
   * public ImageResource getImageResource (String uri), 
   * public CSSResource getCSSResource (String uri),
   * public XMLResource getXMLResource (String uri), etc ...
   * 
   * Cette méthode doit etre surchargée afin de tenir compte des 
   * particularités de obmevo.
   * les URLs des resources commencent par :
   * obmevo:/resource/
   * obmevo:/query
   * etc ..
   * 
   * dans le cas ou l'on ne trouve pas de méthode lient spécifiquement
   * la chaine à une URL (c.a.d que les méthodes retournent null),
   * on utilisera l'implémentation standard (c.a.d. appel au super.resolveURI).
   * 
   */
  @Override
  public String resolveURI(String uri)
  {
    // A null URI stands for the current page, so the base URL is returned unchanged.
    if (null == uri) 
    {
      return getBaseURL();
    }

    // traitement additionnel :
    // si uri commence par obmevo:/, il faut creer le doc
    if (uri.startsWith ("obmevo:"))
    {
      logger.debug("resolving " + uri);
      String shortUri;
      String anchor = null;
      // The anchor is kept out of the cache key, so "obmevo:/query?docId=A#s1" and
      // "obmevo:/query?docId=A#s2" share one generated file.
      int indexSharp = uri.indexOf ("#");
      // extract the query without the anchor if any
      if (indexSharp > 0)
      {
        shortUri = uri.substring (0, indexSharp);
        anchor = uri.substring (indexSharp + 1);
      }
      else
      {
        shortUri = uri;
      }
      Dest dest = (Dest) visitedUris.get (shortUri);
      // Setting the system property obmevo.navigation.force-reload to "true" bypasses the cache
      // and recomputes every destination, while still overwriting the cached value.
      if (
          (dest == null) 
          || 
          "true".equals (System.getProperty ("obmevo.navigation.force-reload"))
         )

      {
        dest = calculateQuery (shortUri);
        // dest ne seras pas calculée à chaque fois grace a un systeme de cache :
        // map visited URI
        visitedUris.put (shortUri, dest);
      }
      // When nothing could be computed, for example after a showSrc request or a missing document,
      // the last destination of the navigation context is reused, so the current page stays
      // displayed.
      if (null == dest && nc != null)
      {
      	dest = nc.getLastDestination();
      }
      // on affiche la réponse s'il y'en a une :
      if (dest != null && dest.url != null)
      {
        // External destinations, such as extracted attachments, are handed to the system's URL
        // opener instead of being rendered.
        if (dest.toExternal)
        {
          try
          {
          	logger.debug ("openning " + dest.url.toExternalForm());
            StartUrl.startUrl (dest.url.toExternalForm());
          }
          catch (ToolException toEx)
          {
            logger.error ("openning " + dest.url.toExternalForm(), toEx);
            JOptionPane.showMessageDialog (viewer, toEx.getMessage(), "Erreur", JOptionPane.ERROR_MESSAGE);
          }
          // on renvoi une réponse null
          // afin de sortir de la boucle
          return null;
          
        }
        else
        {
          String ret = dest.url.toExternalForm();
          // The original anchor is put back on the file URL, so "obmevo:/query?docId=A#s1" becomes
          // the cached file URL followed by "#s1" and the renderer can scroll to it.
          if (indexSharp > 0)
          {
            ret = ret + uri.substring (indexSharp);
          }
          return ret;
        }
      }
    }
    
    // base on the parent implementation
    return super.resolveURI(uri);
  }

	@Override
	public void setBaseURL(String url) 
	{
		// The parent always receives the raw URL. Only the local history ignores URLs that start
		// with "error:", and such a URL clears baseUrl without touching the toolbar.
		super.setBaseURL (url);
		if (url != null && url.startsWith ("error:"))
		{
			url = null;
		}
		
    this.baseUrl = url;
    if (baseUrl == null)
    {
      return;
    }
    
    // on enregistre que si l'url change 
    if (index >= 0)
    {
	    String historic = history.get (index);
	    if (historic.equals (baseUrl))
	    {
	      toolbar.updateToolbarButtons ();
	      toolbar.setBaseUrl (url);
	      return;
	    }
    }
    // Navigating after going back discards the forward entries. Example: history [A,B,C] with
    // index 0 and a new page D gives index 1, B and C are removed, and the result is [A,D].
    index ++;
    int i = index;
    while (i < history.size())
    {
      history.remove (i);
    }
    history.add (index, baseUrl);
    toolbar.updateToolbarButtons ();
    toolbar.setBaseUrl (url);
	}
	
	/**
	 * Moves the cursor before reading, so callers must check hasForward first; the returned URL is
	 * not re-added when it comes back through setBaseURL because it then equals the current entry.
	 */
	public String getForward ()
	{
    index ++;
    return history.get(index);
	}
	
	/**
	 * Same contract as getForward: hasBack must be true, otherwise the index runs out of range.
	 */
	public String getBack ()
	{
	  index --;
	  return history.get (index);
	}
	
	public boolean hasForward ()
	{
	  // The index >= 0 test keeps an empty history from reporting a forward page.
	  return index + 1 < history.size () && index >= 0;
	}
	
	public boolean hasBack ()
	{
	  // Entry 0 has nothing before it, so going back needs the cursor to be at least at 1.
	  return index > 0;
	}
	
  @Override
  protected InputStream resolveAndOpenStream(String uri) {
    InputStream retValue = null;
    try {
      URL url = new URL (uri);
      if ("http".equals (url.getProtocol()))
      {
        // we deal with this protocol ourself ..
        HttpClient client = NetAccess.getHttpClient ();
        HttpMethod meth = new GetMethod (uri);
        
        int retCode = client.executeMethod (meth);
        // Any status up to 300 counts as success. Above that, or when the body is null, the
        // connection is released and the parent implementation opens the same URI again.
        if (retCode <= 300)
        {
          retValue = meth.getResponseBodyAsStream ();
        }
        if (retValue == null)
        {
          meth.releaseConnection ();
        }
      }
    } catch (MalformedURLException muEx) {
    } catch (DataConfigurationException e) {
    } catch (IOException e) {
    }
    
    // Malformed URLs, client configuration errors and I/O errors are swallowed above, so each of
    // these cases also ends in the parent's stream opening.
    if (retValue == null)
    {
      retValue = super.resolveAndOpenStream(uri);
    }
    return retValue;
  }

	
  /**
   * cette méthode fait la co nversion de query uri en html :
   * 
   * pour /query :
   * on créee un htmgenerator mais celui doit etre capable de prendre en charge des
   * requetes complètes: c.a.d qu'il doit etre capable de se déplacer dans l'arbre des
   * solutions :
   *  - de la solution de collectivite
   *  - à l'état
   *  - au document
   *  
   * pour /resource :
   * renvoi un url sur le bon fichier si celui ci est valide
   */
  public Dest calculateQuery (String query)
  {
    // Works on a copy of the current navigation context, so parameters missing from the query
    // inherit the previous page's values and nc is left untouched unless generation succeeds.
    NavigationContext ctx = null;
    if (nc == null)
    {
      ctx = new NavigationContext ();
    }
    else
    {
      ctx = nc.clone ();
    }
    Hashtable<String,Object> params = new Hashtable <> ();
    // Because this key is already present, generateDestContext keeps "internal" and never applies
    // the document model's external-browser setting to queries that come through here.
    params.put ("browser-destination", "internal");
    
    // on commence le tokeniser :
    String servlet = null;
    String sTmp = query;
    int start = query.indexOf ('?');
    // The servlet name is the text between the first '/' and the '?'. For "obmevo:/query?docId=X"
    // the '/' is at 7 and the '?' at 13, which gives "query".
    if (start >= 0)
    {
      servlet = query.substring (query.indexOf ("/") + 1, start);
      sTmp = query.substring  (start+1);
    }
    if ("query".equals (servlet))
    {
      String data;
      // one parameter
      String paramName;
      String paramValue;;
      Properties additionalParameters = new Properties ();;
      int pos;
      
      StringTokenizer st = new StringTokenizer (sTmp, "&");
      while (st.hasMoreTokens())
      {
        data = st.nextToken();
        logger.debug ("parsing " + data);
        pos = data.indexOf ('=');
        // Tokens without '=' or starting with '=' are skipped. A value that fails to decode is
        // stored as null.
        if (pos > 0)
        {
          paramName = data.substring (0, pos);
          paramValue = null;
          try
          {
            paramValue = URLDecoder.decode (data.substring (pos + 1),"UTF-8");
            logger.debug (paramName + "=" + paramValue);;
          }
          catch (Throwable t)
          {
            logger.error ("decoding", t);
          }
          
          if ("docId".equals (paramName))
          {
            ctx.setDocId (paramValue);
          }
          else if ("etatId".equals (paramName))
          {
            ctx.setEtatId (paramValue);
          }
          else if ("elementId".equals (paramName))
          {
            ctx.setElementId (paramValue);
          }
          else if ("collectivite".equals (paramName))
          {
            ctx.setCollectivite (paramValue);
          }
          else if ("budget".equals (paramName))
          {
            ctx.setBudget (paramValue);
          }
          else if ("sp1".equals (paramName))
          {
            ctx.setSp1 (paramValue);
          }
          else if ("sp2".equals(paramName))
          {
            ctx.setSp2(paramValue);
          }
          else if ("path".equals (paramName))
          {
            ctx.setPath (paramValue);
          }
          else 
          {
            // Anything that is neither a context field nor an xsl:param becomes an additional
            // parameter, usable as a %name% placeholder in later xsl:param values and later passed
            // to configXPath.
            try
            {
              // The name is URL-decoded before the prefix test, so an encoded "xsl%3Aparam" also
              // matches. The value is read as one wrapper character, a name, a comma, the value,
              // then one final wrapper character.
              if (URLDecoder.decode(paramName,"UTF-8").startsWith ("xsl:param"))
              {
                // Example: the value "(title,Budget %coll%)" gives the name "title" and the value
                // "Budget %coll%". A value without a comma makes substring fail, and the catch
                // below only logs it.
                int virg = paramValue.indexOf (',');
                String pName = paramValue.substring (1, virg);
                String pValue = paramValue.substring (virg + 1, paramValue.length() - 1);
                int pos2 = pValue.indexOf ('%');
                // Replaces %name% placeholders with additional parameters seen earlier in the
                // query string. With coll=ABC already parsed, "Budget %coll%" becomes "Budget
                // ABC".
                while (pos2 >= 0)
                {
                  int closing = pValue.indexOf ('%', pos2+1);
                  if (closing < 0)
                  {
                    throw new RuntimeException ("a '%' is not closed! : " + pValue);
                  }
                  String paramNam = pValue.substring (pos2+1, closing);
                  if (additionalParameters.containsKey (paramNam))
                  {
                    String begin = pValue.substring (0, pos2);
                    String end = pValue.substring(closing+1);
                    String replacedValue = additionalParameters.getProperty(paramNam);
                    pValue = begin.concat (replacedValue).concat(end);
                    // The search resumes after the inserted text, so a substituted value that
                    // contains '%' is not scanned again.
                    pos2 = pValue.indexOf ('%', pos2 + replacedValue.length());
                  }
                  else
                  {
                    // An unknown placeholder stays literal, and its closing '%' is reused as the
                    // opening of the next candidate. In "%x%y%" with x unknown, "y" is tried next.
                    pos2 = pValue.indexOf ('%', closing);
                  }
                }
                
                params.put (pName, pValue);
                logger.debug ("Adding " + pName + "=" + pValue);
              }
              else
              {
                additionalParameters.setProperty(paramName, paramValue);
              }
              logger.debug (paramName + "=" + paramValue);
            }
            catch (Throwable t)
            {
              logger.error ("decoding",t);
            }
          }
        }
      }
      // Extra parameters are given to the context before generation; the result is always rendered
      // internally because the flag passed is false.
      ctx.configXPath(additionalParameters);
      return generateDestContext (ctx, params, false);
    }
    else if ("resource".equals (servlet))
    {
      Dest ret = null;
      try
      {
        // The file is resolved against the obmevo.resources.location property. If that property is
        // missing, new File(null) throws, and the catch returns null.
        File resourceDir = new File (System.getProperty ("obmevo.resources.location"));
        File res= new File (resourceDir, sTmp);
        // Canonical paths are compared, so a request such as "../x" that ends up outside the
        // resource directory yields null rather than a URL.
        if (res.getCanonicalFile ().toPath ().startsWith (resourceDir.getCanonicalFile ().toPath ()))
        {
          ret = new Dest (res.toURL(), false);
        }
      }
      catch (Throwable t)
      {
      }
      
      return ret;
    }
    else if ("attachment".equals (servlet))
    {
      // principe général : on recupere la PJ 
      // on l'extraie dans un fichier temporaire 
      // et on renvoie ce fichier
      StringTokenizer st = new StringTokenizer (sTmp, "&");
      String data; 
      String paramName;
      String paramValue;
      int pos;
      // de la pj : 
      String pjCollectivite = ctx.getCollectivite();
      String pjId = null;
      while (st.hasMoreTokens())
      {
        data = st.nextToken();
        logger.debug ("parsing " + data);
        pos = data.indexOf ('=');
        if (pos > 0)
        {
          paramName = data.substring (0, pos);
          paramValue = null;
          try
          {
            paramValue = URLDecoder.decode (data.substring (pos + 1),"UTF-8");
          }
          catch (Throwable t)
          {
          }
          
          if ("collectivite".equals (paramName))
          {
            pjCollectivite = paramValue;
          }
          else if ("pjId".equals (paramName))
          {
            pjId = paramValue;
          }
        }
      }
    
      if ((pjId != null) && (pjCollectivite != null))
      {
        try
        {
          DataImpl impl = DataLayerManager.getImplementation ();
          PJRef pjRef= impl.getPjByUniqueId (new Pair<String,String> (pjCollectivite, ""), pjId, user);
          if (null == pjRef)
          {
        	  JOptionPane.showMessageDialog (viewer , "Pièce non trouvée" , "Erreur" , JOptionPane.ERROR_MESSAGE);
        	  return null;
          }
          String fileName = pjRef.getFileName();
          // retraite le nom de fichier qui pourrait
          // comporter des espaces et des zarbis du genre
          fileName = fileName.replaceAll (" ", "_");
          File tmpFile = File.createTempFile ("tmp-", fileName, FileUtils.getTempDir());
          logger.debug("saving PJ to " + tmpFile.getAbsolutePath());
          // sauvegarde les données :
          FileOutputStream fos = new FileOutputStream (tmpFile);
          try
          {
            fos.write (pjRef.getData());
            fos.flush();
          }
          finally
          {
            fos.close ();
          }
          // Marked external, so resolveURI opens the extracted file with the system application.
          // The cache then reopens the same temporary file on later clicks instead of fetching it
          // again.
          return new Dest (tmpFile.toURL(), true);
        }
        catch (UnauthorizedException ex)
        {
        	JOptionPane.showMessageDialog (viewer , ex.getMessage() , "Droits insuffisants" , JOptionPane.WARNING_MESSAGE);
        	return null;
        }
        catch (DataConfigurationException dcEx)
        {
          logger.error ("while getting PJ:", dcEx);
        	return null;
        }
        catch (DataAccessException daEx)
        {
          logger.error ("while getting PJ:",  daEx);
        	return null;
        }
        catch (IOException ioEx)
        {
          logger.error ("while getting PJ:", ioEx);
        	return null;
        }
        
      }
    }
    // traitement d'une requete vers un Custom Link Analyser
    else if ("customLink".equals (servlet))
    {
      CustomLinkParameters clp = new CustomLinkParameters();
      Properties additionalParameters = new Properties ();
      String data;
      // one parameter
      String paramName;
      String paramValue;
      int pos;
      
      // Parameters are read in query order, so an xsl:param must come before a plain parameter of
      // the same name for that name to be kept out of the link parameters.
      StringTokenizer st = new StringTokenizer (sTmp, "&");
      while (st.hasMoreTokens())
      {
        data = st.nextToken();
        logger.debug ("parsing " + data);
        pos = data.indexOf ('=');
        if (pos > 0)
        {
          paramName = data.substring (0, pos);
          paramValue = null;
          try
          {
            paramValue = URLDecoder.decode (data.substring (pos + 1),"UTF-8");
            logger.debug (paramName + "=" + paramValue);;
          }
          catch (Throwable t)
          {
            logger.error ("decoding", t);
          }
          
          if ("srcDocId".equals (paramName))
          {
            clp.setSrcDocId (paramValue);
          }
          else if ("srcEtatId".equals (paramName))
          {
            clp.setSrcEtatId (paramValue);
          }
          else if ("srcElementId".equals (paramName))
          {
            clp.setSrcElementId (paramValue);
          }
          else if ("srcCollectivite".equals (paramName))
          {
            clp.setSrcCollectivite (paramValue);
          }
          else if ("srcBudget".equals (paramName))
          {
            clp.setSrcBudget (paramValue);
          }
          else 
          {
            try
            {
              // Unlike the query handler, the name is not URL-decoded before this prefix test; the
              // wrapped name/value format and %name% substitution are the same.
              if (paramName.startsWith ("xsl:param"))
              {
                int virg = paramValue.indexOf (',');
                String pName = paramValue.substring (1, virg);
                String pValue = paramValue.substring (virg + 1, paramValue.length() - 1);
                int pos2 = pValue.indexOf ('%');
                while (pos2 >= 0)
                {
                  int closing = pValue.indexOf ('%', pos2+1);
                  if (closing < 0)
                  {
                    throw new RuntimeException ("a '%' is not closed! : " + pValue);
                  }
                  String paramNam = pValue.substring (pos2+1, closing);
                  if (additionalParameters.containsKey (paramNam))
                  {
                    String begin = pValue.substring (0, pos2);
                    String end = pValue.substring(closing+1);
                    String replacedValue = additionalParameters.getProperty(paramNam);
                    pValue = begin.concat (replacedValue).concat(end);
                    pos2 = pValue.indexOf ('%', pos2 + replacedValue.length());
                  }
                  else
                  {
                    pos2 = pValue.indexOf ('%', closing);
                  }
                }
                // Here the xsl parameters feed the resolver through setXslParameters rather than
                // the transform parameter table.
                additionalParameters.put (pName, pValue);
                logger.debug ("Adding additionalParameters " + pName + "=" + pValue);
              }
              // on ajoute que si le nom du parametre n'est pas deja
              // renseigné dans les proprietes XSLT (c.a.d que l'on doit
              // avoir une passe d'abord sur les proprietes) et que la propriété
              // n'est pas une propriété spéciale.
              else if (
                       (additionalParameters.getProperty (paramName)) == null
                       && 
                       (clp.getParameter (paramName) == null)
                      )
              {
                clp.addParameter (paramName, paramValue);
              }
              logger.debug (paramName + "=" + paramValue);
            }
            catch (Throwable t)
            {
              logger.error ("decoding", t);
            }
          }
        }
      }
      try
      {
        // on recupere le resolveur !
        // on l'instancie par son nom de classe.
        String clrClassName = clp.getCustomLinkResolverName (mainWindow.getDocModels ());
        Class clazz = Class.forName (clrClassName);
        CustomLinkResolver clr = (CustomLinkResolver) clazz.newInstance ();
        clr.setXslParameters (additionalParameters);
        // The context passed on is the unmodified copy of nc, because the src* values go into the
        // link parameters instead of the context.
        return generateDestContext (ctx, clr, clp, false);        
      }
      catch (Exception ex)
      {
        logger.error ("calculateQuery(" + query + ") / customLink",ex);
        return null;
      }
    }
    else if ("showSrc".equals (servlet))
    {
      String hostName = null;
      String url      = null;

      String data;
      String paramName;
      String paramValue;
      int pos;
      StringTokenizer st = new StringTokenizer (sTmp, "&");
      while (st.hasMoreTokens())
      {
        data = st.nextToken();
        pos = data.indexOf ('=');
        if (pos > 0)
        {
          paramName = data.substring (0, pos);
          paramValue = null;
          try
          {
            paramValue = URLDecoder.decode (data.substring (pos + 1),"UTF-8");
          }
          catch (Throwable t)
          {
            logger.error ("decoding", t);
          }
          
          if ("host".equals (paramName))
          {
            hostName = paramValue;
          }
          else if ("url".equals (paramName))
          {
            url = paramValue;
          }
        }
      }
      if ((hostName != null) &&
          (url != null)
         )
      {
        // A source file is shown only when the host named in the link equals this machine's host
        // name, because the path is local to the machine that ran the analysis.
        if (hostName.equals (HostUtils.getHostName ()))
        {
          try
          {
            File f = new File (url);
            if (!f.exists())
            {
              throw new Exception (f.getAbsolutePath ());
            }
            new CodeViewer (f.toURL ());
          }
          catch (Exception ex)
          {
            JOptionPane.showMessageDialog(
                    this.viewer, 
                    "Le fichier est introuvable:\n" + ex.getMessage(), 
                    "Information", 
                    JOptionPane.WARNING_MESSAGE);            
          }
        }
        else
        {
          JOptionPane.showMessageDialog(
              this.viewer, 
              "Ce fichier n'a pas été analysé sur " +
              "cet ordinateur, il n'est pas possible de le visualiser", 
              "Information", 
              JOptionPane.WARNING_MESSAGE);
        }
      }
    }
    // Handlers that show their own window or dialog end here with null, which makes resolveURI
    // fall back to the last destination.
    return null;
  }
  
  
  
  /**
   * The resolver writes its HTML into a temporary file and returns the context to use next, which
   * replaces nc. This variant does not record a last destination on the context.
   */
  public Dest generateDestContext (NavigationContext ctx, CustomLinkResolver resolver, CustomLinkParameters parameters, boolean toExternalDest)
  {
    Dest ret = null;
    try
    {
      File tmp = File.createTempFile ("obmevo-data-", ".html", FileUtils.getTempDir());
      
      // on resout l'url : les custom link reolver sont autorisés 
      // à retourner la boite de dialogue.
      ctx = resolver.resolve (parameters, new StreamResult (tmp), ctx, user);
      // on cree l'URL
      
      URL url = tmp.toURL ();
      // on note le navigation contexte de facon à ce C'est 
      // de la qu'on repartira la fois suivante.
      nc = ctx;
      ret = new Dest (url, toExternalDest);
    }
    catch (UnresolvedException unEx)
    {
      JOptionPane.showMessageDialog(
          this.viewer, 
          unEx.getMessage(), 
          "Erreur", 
          JOptionPane.INFORMATION_MESSAGE);
    }
    catch (Exception ex)
    {
      logger.error ("generateDestContext(NavigationContext,CustomLinkResolver,CustomLinkParameters,boolean)", ex);;
    }
    return ret;
  }

  /**
   * Finds one stored document for the context, runs the element's XSLT over it, and writes the
   * HTML into a temporary file. Configuration errors appear in a dialog, other errors in the
   * exception dialog, and null means no page.
   */
  public Dest generateDestContext (NavigationContext ctx, Hashtable<String,Object> params, boolean toExternalDest)
  {
    // Set when a dialog has already explained why no document was chosen, so the final "not found"
    // exception is not raised as a second error.
    boolean noException = false; 
    Dest ret = null;
    try
    {
      // on va chercher le DocId
      DocumentModel dm = mainWindow.getDocModels().getDocumentById (ctx.getDocId());
      if (null == dm)
      {
        throw new LocalException ("doc " + ctx.getDocId() + " inconnu");
      }
      
      EtatModel em = dm.getEtatById (ctx.getEtatId());
      if (null == em)
      {
        throw new LocalException ("etat " + ctx.getEtatId() + " inconnu");
      }

      // Without an explicit element id the state's browsable element is used.
      ElementModel element = ctx.getElementId() != null ?em.getElementById (ctx.getElementId()) : em.getBrowsableElement ();
      if (null == ctx.getCollectivite())
      {
        throw new LocalException ("collectivite non definie");
      }
      if (null == ctx.getBudget())
      {
        throw new LocalException ("budget non defini");
      }
      DataImpl impl = DataLayerManager.getImplementation ();
      String docId = null;
      // Without a path, documents are looked up by collectivite, budget and the sp1 to sp3 keys;
      // with a path, they are selected by XPath instead.
      if (null == ctx.getPath())
      {
        ArrayList <String> documents = impl.getDocumentListFromSpecialKeys(
                element, 
                ctx.getCollectivite(), 
                ctx.getBudget(), 
                ctx.getSp1(), 
                ctx.getSp2(), 
                ctx.getSp3(),
                user);
        
        // Zero matches, or several matches for a state that is not multi-page, stop the process
        // with a dialog. A multi-page state with several matches uses the first one.
        if (documents.size() == 0)
        {
          JOptionPane.showMessageDialog(
              this.viewer, "Le document est introuvable", "", JOptionPane.WARNING_MESSAGE);
          noException = true;
        }
        else if (documents.size()>1 && !em.isMultiPage())
        {
          JOptionPane.showMessageDialog(
              this.viewer, 
              "Plusieurs documents répondant à ces critères ont été trouvés.", 
              "Erreur", JOptionPane.ERROR_MESSAGE);
          noException = true;
        }
        else
        {
          docId = documents.get(0);
        }
      }
      else
      {
        if (ctx.getElementId() == null)
        {
          // Records the element that was actually used, so the context stored in nc names it on
          // the next navigation.
          ctx.setElementId (element.getId());
        }
        // traitement de path
        if (ctx.getPath() != null && ctx.getPath().startsWith ("["))
        {
          ctx.setPath (element.getPath().getFormattedPath() + ctx.getPath());
        }
        
        ArrayList <String> documents = impl.getDocumentListFromXPath(
                element, 
                ctx.getCollectivite(), 
                ctx.getBudget(), 
                ctx.getSp1(), 
                ctx.getSp2(), 
                ctx.getSp3(),
                ctx.getPath(),
                user);
        
        if (documents.size() == 0)
        {
          JOptionPane.showMessageDialog(
              this.viewer, "Le document est introuvable", "", JOptionPane.WARNING_MESSAGE);
          noException = true;
        }
        else if (documents.size()>1 && !em.isMultiPage())
        {
          JOptionPane.showMessageDialog(
              this.viewer, 
              "Plusieurs documents répondant à ces critères ont été trouvés.", 
              "Erreur", JOptionPane.ERROR_MESSAGE);
          noException = true;
        }
        else
        {
          docId = documents.get(0);
        }
      }
      
      
         
      if (docId != null)
      {
        // on s'occupe des transformation XSLT ...
        Document doc = impl.getDocumentAsDom (em, new Pair <String,String> (ctx.getCollectivite(), null), new Pair <String,String> (ctx.getBudget(), null),  docId, user);
        File f = null; 
        // A stylesheet of the same name under the user's home directory, in
        // obmevo/documents-def-ovrrd, overrides the one shipped in the document model's base
        // directory.
        f = new File (new File (new File (System.getProperty("user.home")), "obmevo/documents-def-ovrrd"), element.getXslt());
        if (!f.exists())
        {
          f= new File (em.getParent().getBaseDirectory(), element.getXslt());
        }
        InputStream is = IoUtils.getInputStream (f.getPath());
        
        // on simule les propriete specifiques envoyees avec une requete external :
        Hashtable <String,Object> parameters = new Hashtable <> ();
        parameters.putAll (params);
        // Only used when the caller did not choose a destination; then the state model's
        // external-browser setting decides it.
        if (parameters.get ("browser-destination") == null)
        {
          parameters.put ("browser-destination", em.useExternalBrowser() ? "external" : "internal");
        }
        
        // on va chercher le referentiel :
        XPath xp = xpf.newXPath ();
        xp.setNamespaceContext(dm.getNamespaces ());
        // le path de recherche ...
        String idRepository = null; 
        if 
        (
          dm.getReferenceNomenclaturePath() != null && 
          dm.getReferenceNomenclaturePath().getCodePath() != null
        )
        {
          // The repository id is read from the document itself with the model's nomenclature code
          // path. An empty result is turned into null so the repository is looked up without an
          // id.
          idRepository = (String) xp.evaluate (
                  dm.getReferenceNomenclaturePath().getCodePath().getPath(), 
                  doc.getDocumentElement(), 
                  XPathConstants.STRING);
        }
        if (idRepository != null && idRepository.length() == 0)
        {
        	idRepository = null;
        }
        Document repository = impl.getRepositoryAsDom (
                dm, 
                new Pair <String,String> (ctx.getCollectivite(), null), 
                idRepository,
                user);
        if (null != repository)
        {
          parameters.put ("repository", repository);
        }
        // These keys are always set last, so they override any same-named entries copied from the
        // caller's parameters.
        parameters.put ("config", mainWindow.getDocModels().getSmallDOM());
        parameters.put ("collectivite", ctx.getCollectivite());
        parameters.put ("budget", ctx.getBudget());
        // The stylesheet directory is passed as the base URL so that relative imports and includes
        // inside the XSLT resolve next to it.
        InputStream htmlStream = DematTransform.transform (
                doc, 
                is, parameters, 
                f.getParentFile().toURI().toURL().toExternalForm());
          
        // on crée le fichier de réponse ...
        File tmp = File.createTempFile ("obmevo-data-", ".html", FileUtils.getTempDir());
        // Both streams are closed by try-with-resources even when the copy fails; the loop ends
        // when read returns -1 at end of stream.
        try (BufferedInputStream bis = new BufferedInputStream (htmlStream);
             BufferedOutputStream bos = new BufferedOutputStream (new FileOutputStream (tmp)))
        {
        // on fait la boucle de copie ?
        byte [] buff = new byte [1024];
        int lengthRead = bis.read (buff);
        while (lengthRead > 0)
        {
          // on ecrit
          bos.write (buff, 0, lengthRead);
          lengthRead = bis.read (buff);
        }
        
        bos.flush ();
        }
        // on cree l'URL
        
        URL url = tmp.toURL ();
        // on note le navigation contexte de facon à ce C'est 
        // de la qu'on repartira la fois suivante.
        nc = ctx;
        ret = new Dest (url, toExternalDest);
      }
      else if (!noException)
      {
        throw new NotFoundException ("Pas de " + element.getTitre() + " trouvé(e)");
      }
    }
    catch (LocalException lEx)
    {
      JOptionPane.showMessageDialog(
          this.viewer, 
          lEx.getMessage(), 
          "Erreur de paramétrage", 
          JOptionPane.ERROR_MESSAGE);
    }
    catch (Exception ex)
    {
      // on affiche l'erreur dans la fenetre parente, si elle existe.
      Component frame = viewer;
      while ((frame != null) && (!(frame instanceof JFrame)))
      {
        frame = frame.getParent ();
      }
      if (frame != null)
      {
        new DisplayExceptionDlg ((JFrame)frame, ex);
      }
      else
      {
        new DisplayExceptionDlg ((JFrame)null, ex);
      }
    }
    
    // ctx is the same object now held in nc, so this is what resolveURI falls back to when a later
    // resolution yields nothing.
    if (ret != null)
    {
    	ctx.setLastDestination(ret);
    }
    return ret;
  }

  
  
  public Component getViewer ()
  {
    return viewer;
  }
}

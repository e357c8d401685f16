/*
 * Shows XHTML documents inside an internal frame, with a toolbar for back and forward, PDF
 * printing, a read-only URL field, a zoom selector and, when a system property turns it on, copy
 * and select-all. Loading goes through ObmevoUserAgent: it turns a query into a Dest that is
 * either rendered in the panel or opened outside through StartUrl. The zoom combo and the panel
 * stay in step both ways. Picking an entry sets a scale or fit policy, and scaleChanged selects
 * the matching entry with the combo's listeners detached so the change does not loop back.
 */
package fr.quanenix.finances.cp.obmevo.ui;

import com.lowagie.text.DocumentException;

import fr.quanenix.finances.dgfip.utils.NavigationContext;
import fr.quanenix.finances.cp.utils.StartUrl;
import fr.quanenix.finances.cp.utils.ui.IhmFactory;
import fr.quanenix.finances.dgfip.obmevo.common.ToolException;
import fr.quanenix.finances.dgfip.utils.Dest;
import fr.quanenix.finances.cp.obmevo.ui.xhtmlviewer.ObmevoUserAgent;
import fr.quanenix.finances.cp.obmevo.ui.xhtmlviewer.ObmevoXhtmlPanel;
import fr.quanenix.finances.cp.obmevo.utils.XmlUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.text.html.FormSubmitEvent;

import org.apache.log4j.Logger;
import org.w3c.dom.DocumentFragment;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xhtmlrenderer.simple.FSScrollPane;
import org.xhtmlrenderer.swing.LinkListener;
import org.xhtmlrenderer.swing.ScaleChangeEvent;
import org.xhtmlrenderer.swing.ScalableXHTMLPanel;
import org.xhtmlrenderer.swing.ScaleChangeListener;
import org.xhtmlrenderer.swing.SelectionHighlighter;


public class HtmlViewer extends JInternalFrame implements UpdatableToolbar,
		                                                  ScaleChangeListener 
{
    private static Logger logger = Logger.getLogger(HtmlViewer.class); 


	/**
	 * output puts this key, with VALUE_DESTINATION_EXTERNAL, into the parameters it passes to
	 * generateDestContext.
	 */
	public static final String PARAM_DESTINATION = "browser-destination";
	public static final String VALUE_DESTINATION_EXTERNAL = "external";
	public static final String VALUE_DESTINATION_INTERNAL = "internal";

	/**
	 * Passed as the toExternalDestination flag of browseUrl: true launches the URL through
	 * StartUrl, false renders it in the panel.
	 */
	public static final boolean EXTERNAL_DESTINATION = true;
	public static final boolean INTERNAL_DESTINATION = false;

	private static final long serialVersionUID = 3257008752400807221L;

	/**
	 * Preferred pixel size of the scroll pane, which pack() turns into the frame's initial size.
	 */
	private static final int WIDTH = 540;
    private static final int HEIGHT = 320;

	/**
	 * Set only by the URL constructors before initializeComponents, which loads it when non-null.
	 * The String constructor leaves it null and loads its page afterwards.
	 */
	private URL documentUrl;

	/**
	 * Created before initializeComponents in every constructor, because that method registers
	 * listeners on it and adds it to the layout.
	 */
	private final ObmevoXhtmlPanel xhtmlRenderer;
	private JTextField dfUrl;
    private MainWindow mainWindow;
    private JButton pbPrint;
    private JButton pbPrevious;
    private JButton pbNext;
    private ObmevoUserAgent userAgent = null;
    private JComboBox cbxZoom;
    /**
     * Same array as the combo model, so an index here is an index in cbxZoom. scaleChanged relies
     * on the fit entries sitting at indexes 8, 9 and 10.
     */
    private ScaleFactor[] availableScales;
    /**
     * Assigned only by the four-argument constructor, after the delegated constructor has
     * finished, so it is still null while the initial document loads.
     */
    private NavigationContext nc;
    private SelectionHighlighter highlighter;
    private JButton pbCopy;

    /**
     * Read once when the class loads, and only the exact string "true" turns it on. When it is
     * off, highlighter and pbCopy stay null.
     */
    private static final boolean IS_SELECTION_ENABLED = "true".equals(System.getProperty("obmevo.experimental.xhtmlcopy.enabled"));
	public HtmlViewer(URL documentToDisplay, String title, NavigationContext nc, MainWindow mw ) {
	    this(documentToDisplay,title,mw);
	    this.nc = nc;

	}

	public HtmlViewer(URL documentToDisplay, String title,MainWindow mw ) {
		super(title, true, true, true, true);
		documentUrl = documentToDisplay;
		mainWindow = mw;

		// Must exist before the panel, which is constructed with it.
		userAgent = new ObmevoUserAgent( mainWindow, this, this, mainWindow.getConnectedUser() );

		xhtmlRenderer = new ObmevoXhtmlPanel( userAgent, this );

		
		
		// Needs both userAgent and xhtmlRenderer already set, and may load documentUrl.
		initializeComponents();

		setDefaultCloseOperation( DISPOSE_ON_CLOSE );
	}
	
	/**
	 * constructeur pour une page d'accueil
	 * @param uri
	 * @param title
	 * @param mw
	 */
	public HtmlViewer(String uri, String title, MainWindow mw) {
        // documentUrl stays null here, so initializeComponents loads nothing. The page is chosen
        // afterwards from the query computed by the user agent.
        super(title, true, true, true, true);
        mainWindow = mw;

        userAgent = new ObmevoUserAgent( mainWindow, this, this, mainWindow.getConnectedUser() );
        xhtmlRenderer = new ObmevoXhtmlPanel( userAgent, this );
        
        initializeComponents();

        setDefaultCloseOperation( DISPOSE_ON_CLOSE );


        // test query pour savoir où envoyer le document
        Dest dest = userAgent.calculateQuery( uri );
        
		// Any Throwable is logged and swallowed, so the frame is still built, just with an empty
		// view.
		try {
			browseUrl( dest );
		} catch(Throwable t) {
			logger.error("in HtmlViewer(String,String,MainWindow)", t );
		}

	}
	
	/**
	 * Order matters: scaleChanged maps the three fit policies to indexes 8, 9 and 10, and
	 * initializeComponents selects index 2 (100%) as the default.
	 */
	public static ScaleFactor[] initializeScales() 
	{
	    ScaleFactor[] scales = new ScaleFactor[11];
        int i = 0;
        scales[i++]=new ScaleFactor(2,"200%");
        scales[i++]=new ScaleFactor(1.5,"150%");
        scales[i++]=new ScaleFactor(1,"100%");
        scales[i++]=new ScaleFactor(.85,"85%");
        scales[i++]=new ScaleFactor(.75,"75%");
        scales[i++]=new ScaleFactor(.5,"50%");
        scales[i++]=new ScaleFactor(.33,"33%");
        scales[i++]=new ScaleFactor(.25,"25%");
        scales[i++]=new ScaleFactor(ScaleFactor.PAGE_WIDTH,"Largeur page");
        scales[i++]=new ScaleFactor(ScaleFactor.PAGE_HEIGHT,"Hauteur page");
        scales[i++]=new ScaleFactor(ScaleFactor.PAGE_WHOLE,"Page entière");
        return scales;
	    
	}

    /**
     * Events from other components are ignored. The combo entry whose factor exactly equals the
     * new scale is selected: for example, 0.75 matches index 4.
     */
    public void scaleChanged( ScaleChangeEvent evt ) 
	{
		if (evt.getComponent() == xhtmlRenderer) {

	           double scale = evt.getScale();
	           logger.debug( "received scaleChanged with " + scale );
	           int ix = -1;
	           for(int i = 0; i < availableScales.length; i++) {
	               ScaleFactor sf = availableScales[i];
	               // Exact double comparison, so a scale such as 0.8 matches no entry and falls
	               // through to the policy check below.
	               if ( sf.getFactor() == scale ) {
	                   ix = i;
	                   break;
	               }
	           }
	           // The listeners are detached while the selection changes, so that selecting does
	           // not call setScale or setScalePolicy again, and are restored afterwards.
	           ItemListener[] iListeners = cbxZoom.getItemListeners();
	           for(ItemListener il : iListeners) {
	               cbxZoom.removeItemListener( il );
	           }
	           
	           // With no numeric match, the current fit policy picks the entry. If the policy is
	           // none of the three, ix stays -1 and setSelectedIndex(-1) clears the selection.
	           if (ix == -1 ) {
	               int scalePolicy = xhtmlRenderer.getScalePolicy();
	               switch( scalePolicy ) {
	               case ScalableXHTMLPanel.SCALE_POLICY_FIT_WIDTH:
	                   ix = 8;
	                   break;
	               case ScalableXHTMLPanel.SCALE_POLICY_FIT_HEIGHT:
	                   ix = 9;
	                   break;
	               case ScalableXHTMLPanel.SCALE_POLICY_FIT_WHOLE:
	                   ix = 10;
	                   break;
	               }
	           }
	           cbxZoom.setSelectedIndex( ix );
	           for(ItemListener il : iListeners) {
	               cbxZoom.addItemListener( il );
	           }
	       }
	}


	/**
	 * Builds the toolbar and scroll pane, wires every listener, then loads documentUrl if set and
	 * packs the frame.
	 */
	protected void initializeComponents() {
	       
	       ScaleFactor[] scales;
	       // The local variable and the field refer to one array, which keeps combo indexes and
	       // availableScales indexes equal.
	       scales = availableScales = initializeScales();
	       
	       IhmFactory iF = IhmFactory.newInstance();

		xhtmlRenderer.addScaleChangeListener(this);
		

		// les LinkListener recoivent aussi les mouvements de la souris
		MouseListener ll[] = xhtmlRenderer.getMouseListeners();
		for (int i = 0; i < ll.length; i++) {
			MouseListener l = ll[i];
			if (l instanceof LinkListener) {
				xhtmlRenderer.addMouseMotionListener((MouseMotionListener)l);
			}
		}

		// The highlighter is installed on the panel and also added as a mouse listener, so it
		// receives the mouse events it needs to track a selection.
		if (IS_SELECTION_ENABLED) {
		    highlighter = new SelectionHighlighter();
		    highlighter.install(xhtmlRenderer);
		    
		    xhtmlRenderer.addMouseListener(highlighter);
		    
		}
		
		getContentPane().setLayout( new BorderLayout() );
		
		JToolBar tb = new JToolBar();
		tb.add( pbPrevious = new JButton(IhmFactory.getIconFromResource( "fr/quanenix/finances/cp/obmevo/ui/resources/previous.png" ) ) );
		tb.add( pbNext = new JButton( IhmFactory.getIconFromResource("fr/quanenix/finances/cp/obmevo/ui/resources/next.png")) );
		tb.add( pbPrint = new JButton( IhmFactory.getIconFromResource("fr/quanenix/finances/cp/obmevo/ui/resources/print.png") ) );
	      if (IS_SELECTION_ENABLED) {
	            Action copyAction = new AbstractAction(null, IhmFactory.getIconFromResource("fr/quanenix/finances/cp/obmevo/ui/resources/edit-copy.png")) {
                public void actionPerformed(ActionEvent e)
                {
                    // Serialises the selected DOM fragment to a string through XmlUtils and places
                    // it on the system clipboard, with the StringSelection also acting as the
                    // clipboard owner.
                    DocumentFragment df = highlighter.getSelectionRange().extractContents();
                    StringSelection ss = new StringSelection( XmlUtils.getStringRepresentation( df ) );
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents( ss, ss  );
                }
              };   
	          tb.add( pbCopy = new JButton(copyAction) );
	          pbCopy.setToolTipText("Copier");

	          Action selectAllAction = new AbstractAction(null,IhmFactory.getIconFromResource("fr/quanenix/finances/cp/obmevo/ui/resources/edit-select-all.png")) {
                public void actionPerformed(ActionEvent e)
                {
                    highlighter.selectAll();
                    
                }            
              };   

	          JButton pbSelectAll =  new JButton(selectAllAction);
	          pbSelectAll.setToolTipText("Tout sélectionner");
	          tb.add( pbSelectAll );
	          // The same Action objects as the buttons are bound to Ctrl+C and Ctrl+A, active
	          // whenever the frame's window has focus.
	          getRootPane().registerKeyboardAction(copyAction,"copy", KeyStroke.getKeyStroke("ctrl C"),WHEN_IN_FOCUSED_WINDOW);
	          getRootPane().registerKeyboardAction(selectAllAction,"selectAll", KeyStroke.getKeyStroke("ctrl A"),WHEN_IN_FOCUSED_WINDOW);
	      }


		tb.addSeparator();
		tb.add( iF.newLabel("URL ", "normal") );
		tb.add( dfUrl = new JTextField() );
		// Read-only, but its text is the source printToPDF reads, so it must hold the current
		// document URL.
		dfUrl.setEditable( false );
		Dimension dim = dfUrl.getMinimumSize();
		// Keeps at least 100 pixels of width when the toolbar shrinks, while preserving the
		// default height.
		dfUrl.setMinimumSize( new Dimension(100,(int)dim.getHeight() ));


		tb.addSeparator();
		tb.add( iF.newLabel("Zoom ", "normal") );
		cbxZoom = new JComboBox<ScaleFactor>( scales );
		// Reacts only to SELECTED events. The three negative sentinel factors switch the panel to
		// a fit policy and lay it out again, and any other factor is applied directly: choosing
		// "150%" calls setScale(1.5).
		cbxZoom.addItemListener( 
				new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						if (e.getStateChange() == ItemEvent.SELECTED) {
							ScaleFactor factor = (ScaleFactor)e.getItem();
							if (factor.getFactor() == ScaleFactor.PAGE_WIDTH) {
								xhtmlRenderer.setScalePolicy( ScalableXHTMLPanel.SCALE_POLICY_FIT_WIDTH );
								xhtmlRenderer.doLayout();
							} else if (factor.getFactor() == ScaleFactor.PAGE_HEIGHT) {
								xhtmlRenderer.setScalePolicy( ScalableXHTMLPanel.SCALE_POLICY_FIT_HEIGHT );
								xhtmlRenderer.doLayout();
							} else if (factor.getFactor() == ScaleFactor.PAGE_WHOLE) {
								xhtmlRenderer.setScalePolicy( ScalableXHTMLPanel.SCALE_POLICY_FIT_WHOLE );
								xhtmlRenderer.doLayout();
							} else {
								xhtmlRenderer.setScale( factor.getFactor() );
							}
						}
					}
				}
				);
		// Called after the listener is attached, so moving from the model's first entry to index 2
		// fires it and sets the initial scale to 1.0.
		cbxZoom.setSelectedIndex( 2 );
		tb.add( cbxZoom );
        
		getContentPane().add( tb, BorderLayout.PAGE_START );

		FSScrollPane scroller= null;
		
		getContentPane().add( scroller = new FSScrollPane(xhtmlRenderer), BorderLayout.CENTER );
		scroller.setPreferredSize( new Dimension(WIDTH,HEIGHT) );
		scroller.setIgnoreRepaint(false);

		pbPrint.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				printToPDF();
			}
		});
		pbPrint.setToolTipText("Imprimer");
		pbPrevious.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent evt) { 
				goBack(); 
			} } );
		pbNext.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				goForward();
			}});
		// on le desactive
		pbPrevious.setEnabled( false );
		// Both buttons stay disabled until updateToolbarButtons reflects the user agent's history.
		pbNext.setEnabled( false );
		
		// Loaded into the panel (not externally). Failures are logged so the frame is still packed
		// and usable.
		if ( documentUrl != null ) {
			try {
				browseUrl( documentUrl, false );
			}
			catch(Throwable t) {
				logger.error("in initializeComponents", t );
			}
		}
		pack();
	}

	/**
	 * Uses the URL shown in dfUrl, not documentUrl, converts it to a local file, and renders it
	 * with ITextRenderer into a temporary PDF that StartUrl then opens. A URL whose scheme is not
	 * file makes the File(URI) constructor throw IllegalArgumentException, which is logged.
	 */
	protected void printToPDF() {
		try {
            File tmpDir = new File( System.getProperty("java.io.tmpdir") );
            tmpDir = new File( tmpDir, "OBMEVO" );
            // PDFs go to a OBMEVO subfolder of the system temp directory, which is created if
            // needed.
            tmpDir.mkdirs();
			ITextRenderer renderer = new ITextRenderer();
			String url = dfUrl.getText();
			// The fragment is cut only when '#' comes after the first character:
			// "file:/a/b.html#s" becomes "file:/a/b.html".
			if ( url.indexOf("#") > 0 ) { url = url.substring(0, url.indexOf("#")); }
			File fToPDFize = new File( new URL(url).toURI() );
			logger.debug("pdf'ising " + fToPDFize.toURI().toURL().toExternalForm() );
			// When the file does not exist, nothing is produced and nothing is logged.
			if ( fToPDFize.exists() ) {
			    File tmp = File.createTempFile("obmevo-data-", ".pdf", tmpDir);
			    OutputStream os = new FileOutputStream(tmp);
			    // If rendering throws, the finally block closes the stream and deletes the partial
			    // temp file. The exception then reaches the catch blocks below.
			    boolean written = false;
			    try {
			    renderer.setDocument( fToPDFize );
	            renderer.layout();
	            renderer.createPDF(os,true);
	            
	            os.flush();
	            written = true;
			    } finally {
	            os.close();
	            if ( !written ) { tmp.delete(); }
			    }
	            StartUrl.startUrl( tmp.getAbsolutePath() );
			}
		} catch (IOException ioEx) {
			logger.error( "while printing to PDF: ", ioEx );
		} catch (ToolException tEx) {
			logger.error( "while printing to PDF: ", tEx );
        } catch (IllegalArgumentException iaEx) {
            logger.error( "while printing to PDF: ", iaEx);
        } catch (URISyntaxException uriEx) {
            logger.error( "while printing to PDF: ", uriEx);
        } catch (DocumentException docEx) {
            logger.error( "while printing to PDF: ", docEx);  
        }
	}

	/**
	 * Only the query part of the URI is used; the user agent turns it into a Dest.
	 */
	protected void browseUri(URI uri) throws ToolException {
		String query = uri.getQuery();
		
	    Dest dest = userAgent.calculateQuery( query );
		
		browseUrl( dest );
	}

	protected void browseUrl(Dest dest) throws ToolException {
		browseUrl( dest.url, dest.toExternal );
	}

	/**
	 * On the internal path the URL field is updated before setDocument, so it shows the target
	 * even if loading fails. Any Exception, including one from a null url, is wrapped in a
	 * ToolException with code 10.
	 */
	protected void browseUrl(URL url, boolean toExternalDestination ) throws ToolException 
	{
	    try 
	    {
			if (toExternalDestination) 
			{
			    StartUrl.startUrl( url.toString() );

			} 
			else 
			{
				String eForm = url.toExternalForm();
				dfUrl.setText( eForm );
				xhtmlRenderer.setDocument( eForm );
			}
		} catch (Exception ioEx) 
		{
			throw new ToolException( ioEx, 10 );
		}
	}

	/**
	 * Splits data such as "a=1&b=2" on '&'. Values are URL-decoded as UTF-8 but names are not, a
	 * token without '=' gets an empty value, and a repeated name keeps its last value. If a "path"
	 * parameter exists, each "%name%" in it is replaced by that parameter's value, and the
	 * parameter is dropped. For example, path "/r/%id%.html" with id=42 gives the query
	 * "path=%2Fr%2F42.html".
	 */
	protected Dest browseFormSubmission(FormSubmitEvent fse) 
	throws UnsupportedEncodingException 
	{
		StringTokenizer st = new StringTokenizer( fse.getData(), "&" );
		Hashtable<String, String> params = new Hashtable<String, String>();
		while ( st.hasMoreTokens() ) {
			String token = st.nextToken();
			int pos = token.indexOf('=');
			String paramName = pos < 0 ? token : token.substring(0, pos);
			String value = pos < 0 ? "" : URLDecoder.decode( token.substring(pos+1), "UTF-8" );
			params.put( paramName, value );
		}
		String path = params.get("path");
		if (path != null) {
			Set<String> keys = params.keySet();
			Set<String> toRemove = new HashSet<String>();
			for(String key : keys) {
				if (key.equals("path")) { continue; }
				if (path.indexOf("%" + key + "%") >= 0) {
					path = path.replace("%" + key + "%", params.get( key ));
					toRemove.add( key );
				}
			}
			if (!toRemove.isEmpty()) {
				// Removing through the keySet view deletes the entries from params. It is done
				// after the loop so the iteration is not modified while it runs.
				keys.removeAll( toRemove );
			}
			// Path is re-encoded here. The other values are encoded when the query is rebuilt
			// below.
			params.put( "path", URLEncoder.encode(path, "UTF-8") );
		}
		path = "";
		for(String key : params.keySet()) {
			// path was encoded above, so only the other values are encoded here. Hashtable gives
			// no fixed order, so parameter order in the query can vary.
			path += key + "=" + (key.equals("path") ? params.get( key ) : URLEncoder.encode(params.get( key ), "UTF-8")) + "&";
		}
		// Drops the trailing '&'. Empty form data gives an empty query.
		if ( path.length() > 0 ) { path = path.substring(0, path.length()-1); }
	    return userAgent.calculateQuery( path );
	}

	/**
	 * Asks the user agent for a Dest built from the context with the destination forced to
	 * external, then opens its URL outside regardless of dest.toExternal. Errors are only logged.
	 */
	protected void output( NavigationContext ctx ) {
	    Hashtable<String,Object> params = new Hashtable<String,Object>();
	    params.put( PARAM_DESTINATION, VALUE_DESTINATION_EXTERNAL );
	    Dest dest = userAgent.generateDestContext( ctx, params, true );
	    try {
            browseUrl( dest.url, EXTERNAL_DESTINATION ); // external destination...
	    } catch (ToolException tEx) {
	        logger.error( "in output", tEx );
	    }
	}

	/**
	 * When there is no back entry, it just refreshes the buttons so Previous becomes disabled.
	 * goForward works the same way.
	 */
	protected void goBack() {
		if ( userAgent.hasBack() ) {
		    xhtmlRenderer.setDocument( userAgent.getBack() );

		} else {
			updateToolbarButtons();
		}
	}

	protected void goForward() {
		if (userAgent.hasForward() ) {
		    xhtmlRenderer.setDocument( userAgent.getForward() );
		} else {
			updateToolbarButtons();
		}
	}

	/**
	 * Enables each button from the user agent's current history state.
	 */
	public void updateToolbarButtons() {
		pbPrevious.setEnabled( userAgent.hasBack() );
		pbNext.setEnabled( userAgent.hasForward() );
	}

	/**
	 * Changes only the displayed text, which printToPDF later reads as the document location.
	 */
	public void setBaseUrl(String url) {
		dfUrl.setText( url );
	}

	/**
	 * Combo entry whose toString returns the label shown in the list. The negative constants -2,
	 * -3 and -4 are sentinels for the fit modes, never real scales, and are matched with == in the
	 * zoom listener.
	 */
	public static class ScaleFactor 
	{
	    public static final double PAGE_WIDTH = -2.0d;
	    public static final double PAGE_HEIGHT = -3.0d;
	    public static final double PAGE_WHOLE = -4.0d;
	    
		private Double factor;
		private String libelle;
		
		public ScaleFactor(double factor, String libelle) {
			this.factor = new Double( factor );
			this.libelle = libelle;
		}
		
		/**
		 * Unboxes the stored Double, so callers compare plain doubles.
		 */
		public double getFactor() {
			return factor;
		}
		
		public String getLibelle() {
			return libelle;
		}
		
		@Override
		public String toString() {
			return getLibelle();
		}
	}
}

/*
 * Exports the rows of a paged DataResultSet into spreadsheet-like sheets through a pluggable
 * ExportUndertaker, running as a SwingWorker. doExport builds one sheet per top-level export
 * element that has a selected field, rebuilds the result-list model so only exportable and
 * default-sort fields remain as columns, then walks every page and row through exportEM. For each
 * row, exportEM writes the ancestor elements to their own sheets, writes the row's identifier and
 * selected cells, and descends into child elements read from the row's DOM node through XPath.
 * Rows 0 and 1 of a sheet hold element titles and field labels, so data starts at row 2. Two
 * pieces of state are shared across rows: per-sheet line counters, and per-element HashSwap sets
 * of identifiers already written, which cleanAfterRun destroys when the work ends.
 */
package fr.quanenix.finances.cp.obmevo.export;

import fr.quanenix.finances.cp.utils.xml.dompath.DomPath;
import fr.quanenix.finances.dgfip.obmevo.common.config.ChampModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ListeResultatModel;
import fr.quanenix.finances.cp.obmevo.common.config.SimpleElement;
import fr.quanenix.finances.dgfip.obmevo.data.DataHandler;
import fr.quanenix.finances.dgfip.obmevo.data.DataResultSet;
import fr.quanenix.finances.dgfip.obmevo.export.ConfigModel;
import fr.quanenix.finances.dgfip.obmevo.export.ExportChampModel;
import fr.quanenix.finances.dgfip.obmevo.export.ExportElementModel;
import fr.quanenix.finances.cp.obmevo.ui.export.DlgSearchConfig;
import fr.quanenix.finances.cp.obmevo.utils.HashSwap;
import fr.quanenix.finances.cp.obmevo.utils.LongueurMax;
import fr.quanenix.finances.cp.utils.PropertiesExpansion;
import fr.quanenix.finances.cp.utils.ui.DisplayExceptionDlg;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JDialog;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.jdesktop.swingworker.SwingWorker;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * La classe Exporter est l'interface générale de l'export du résultat d'une requête, l'export concret
 * se fait dans des sous-classes, actuellement il y a la classe JxlExporter.</br>
 * Elle fait donc le referaillage et demande aux sous-classes d'exporter les informations déjà traitées.<br>
 * L'objet Exporter fait son référaillage pour un XML seulement.<br>
 * A cause des problèmes de mémoire, elle tente d'utiliser le plus possible des fichiers temporaires.
 */
public class Exporter extends SwingWorker {

	/**
	 * Only the presence of an identifier as a key in a HashSwap is read, through containsKey; the
	 * tag stored with it always carries 1.
	 */
	public class ExportedElementTag 
	{
		@LongueurMax(1)
		public int dummy;
	
		public ExportedElementTag(int i) { dummy = i; }
	}
	
	static Logger logger = Logger.getLogger(Exporter.class);

	private JDialog parentFrame = null;

	private DataResultSet drs = null;
	
	File fDest;

	private ConfigModel cf = null;

	private DocumentModel dm = null;

	private String etatId;

	private ElementModel em = null;

	/**
	 * Millisecond timestamps: the start is set in doExport, and the end and the gap are set in
	 * cleanAfterRun.
	 */
	double timeStartGenerate = 0d;
	double timeEndGenerate = 0d;
	double gapGenerate = 0d;
	
	private ExportUndertaker undertaker;
	
	/**
	 * Keyed by element id, each HashSwap holds the identifiers of the occurrences already written,
	 * so a parent shared by several rows is written once. Sets are created lazily by exportEM and
	 * majExportes, and the map is nulled by cleanAfterRun, so an Exporter cannot export again
	 * after cleanup.
	 */
	private Hashtable<String,HashSwap<ExportedElementTag>> exportedElements = new Hashtable<String,HashSwap<ExportedElementTag>>();
	
	protected ExportUndertaker getUndertaker() 
	{
		// The exporter class comes from the system property obmevo.exporter.class and defaults
		// to JxlExporter. It must be an ExportUndertaker with a public constructor taking one
		// Exporter. Any reflection failure is logged and null is returned.
		String undertakerClassName = System.getProperty("obmevo.exporter.class","fr.quanenix.finances.cp.obmevo.export.JxlExporter");
		try {
			Class undertakerClass = Class.forName(undertakerClassName);
			Class[] exporterArgsClass = { Exporter.class };
			Object[] exporterArgs = { this };
			Constructor constructor = undertakerClass.getConstructor(exporterArgsClass);
			return (ExportUndertaker) constructor.newInstance(exporterArgs);
		} 
		catch (ClassNotFoundException e) 
		{
			logger.error("", e);
		}
		catch (NoSuchMethodException e) 
		{
			logger.error("",e);
		} catch (InstantiationException e) 
		{
			logger.error("",e);
		} catch (IllegalAccessException e) 
		{
			logger.error("",e);
		} catch (IllegalArgumentException e) 
		{
			logger.error("",e);
		} catch (InvocationTargetException e) 
		{
			logger.error("",e);
		}
		return null;
	}
	
	/**
	 * L'incrémentation, les ajouts de ligne doivent se mettre dans cette classe
	 * car elle est la seule à être prévenue de l'avancement de l'écriture.
	 */
	private Hashtable<String,Integer> lignesExporteesForElement = new Hashtable<String,Integer>();

	/**
	 * Counts one more line for sheet el, starting from 0 when absent, then has the undertaker
	 * flush that line; the first call stores 1.
	 */
	private void addLine(String el)
	{
		Integer l = lignesExporteesForElement.get(el);
		if(l == null) l = new Integer(0);
		l = new Integer(l.intValue()+1) ;
		lignesExporteesForElement.put(el,l);
		undertaker.flushLine(el);
	}

	/**
	 * Returns how many lines addLine has counted for sheet el, or 0. exportParents uses it as the
	 * row for the next parent row.
	 */
	int getLastLine(String el)
	{
		Integer l = lignesExporteesForElement.get(el); 
		if(l == null) l = new Integer(0);
		return l;
	}
	
	/**
	 * Constructeur
	 * @param f
	 * @param drs
	 * @param dm
	 * @param etatId
	 * @param em
	 * @param cf
	 */
	public Exporter(File f,DataResultSet drs,DocumentModel dm,String etatId,ElementModel em,ConfigModel cf)
	{
		this.drs = drs;
		this.fDest = f;
		this.dm = dm;
		this.etatId = etatId;
		this.em = em;
		this.cf = cf;
	}

	/** la configuration de l'application (les batchs) */
	private PropertiesExpansion applicationConfiguration;

	/**
	 * applicationConfiguration is only stored here and exposed through its getter.
	 */
	public Exporter(File f,DataResultSet drs,DocumentModel dm,String etatId,ElementModel em,ConfigModel cf,PropertiesExpansion applicationConfiguration)
	{
		this(f,drs,dm,etatId,em,cf);
		this.applicationConfiguration = applicationConfiguration;
	}

	public PropertiesExpansion getApplicationConfiguration() {
		return applicationConfiguration;
	}
	
	/**
	 * Runs on the worker thread. setParentFrame must have been given a DlgSearchConfig, because
	 * each branch casts the parent frame. A RuntimeException from doExport hides the glass pane,
	 * is shown and is rethrown. A normal end shows the result unless the work was cancelled.
	 */
	@Override
	protected Object doInBackground() throws Exception {
		try {
			doExport();
		} catch (RuntimeException e) {
			// the data could not be read or the workbook written: the veil goes, the error is shown
			((DlgSearchConfig)getParentFrame()).getGlassPane().setVisible(false);
			DisplayExceptionDlg.displayException(getParentFrame(), e);
			throw e;
		}
		if(!isCancelled())
		{
			((DlgSearchConfig)getParentFrame()).showXLS();
		}
		else 
		{
			((DlgSearchConfig)getParentFrame()).getGlassPane().setVisible(false);
		}
		return null;
	}

	@Override
	protected void done() {
		// SwingWorker calls done on the event thread once doInBackground has ended, whether it
		// returned, threw or was cancelled, so temporary files are released in every case.
		super.done();
		cleanAfterRun();
	}

	/** libère les fichiers temporaires de l'export : appelée par done(), ou après doExport() hors SwingWorker */
	protected void cleanAfterRun() {
		timeEndGenerate = System.currentTimeMillis();
		gapGenerate = timeEndGenerate - timeStartGenerate;
		System.gc();
		
		// Each HashSwap is destructed on its own, so one failure does not stop the others from
		// being released.
		Enumeration cles = exportedElements.keys();
		while(cles.hasMoreElements())
		{
			String k = (String)cles.nextElement();
			HashSwap<ExportedElementTag> val = exportedElements.get(k);
			try{
				val.destruct();
			}
			catch(Exception e)
			{
				// ainsi même si une HashSwap se met en problème
				// on exécute le destroy sur les autres
				e.printStackTrace();
			}
		}
		exportedElements.clear();
		exportedElements = null ;
		System.gc();
	}
	
	/**
	 * Steps run in this order: create and initialize the undertaker, build sheets, rebuild the
	 * column model, export every row of every page, then finish unless cancelled. Any exception is
	 * logged and rethrown wrapped in a RuntimeException, and close runs in every case.
	 */
	protected void doExport()
	{
		try 
		{
			// créé ici et non dans le constructeur, pour qu'une sous-classe qui redéfinit getUndertaker() soit initialisée
			undertaker = getUndertaker();
			timeStartGenerate = System.currentTimeMillis();

			undertaker.initialize();
			
			// Only top-level export elements are checked here, and a sheet is built for each one
			// having at least one selected field.
			for(ExportElementModel eem : cf.getExportModel().getEnfants())
			{
				if(shouldEEMBeExported(eem))
				{
					undertaker.buildSheet(eem);
				}
			}
			
			// Rows 0 and 1 are reserved for titles and labels, so the first data row is 2.
			int ligne = 2;
			
			// La drs.getListResultatModel().getParent() permet de récupérer le véritable parent :)
			ListeResultatModel lrm = drs.getListeResultatModel();
			// The model is cloned, so removing its fields below leaves the DataResultSet's
			// original model object unchanged.
			ListeResultatModel lrmClone = lrm.clone();
			
			lrmClone.setParent(lrm.getParent());
			
			// The default sort string is read before the fields are removed. Sort fields then stay
			// as columns even when they are not exportable.
			String tridefault = lrmClone.getTriDefaut();
			
			lrmClone.removeAllChamps();
			
			// Columns become the exportable fields plus the default-sort fields, in list order.
			// getColumnIndex repeats this filter, so its indexes match the DataHandler's columns.
			addAllExportableChamps(lrmClone,drs.getListeResultatModel().getParent(),tridefault);
			
			drs.setListeResultatModel(lrmClone);
			
			int page = 0;
			drs.firstPage();
			do{
				if(page++ != 0){
					drs.nextPage(); // il faut bien comprendre que cette boucle doit être amorcée avec un drs.firstPage()
				}
				// Every row is written to the sheet named by the root element's id, one row per
				// record. Cancellation is checked before each row and each page.
				while(drs.hasNext() && !isCancelled()){
					DataHandler dh = drs.next();
					exportEM(drs.getListeResultatModel().getParent(), dh,drs.getListeResultatModel().getParent().getId() , ligne);
					ligne++;
				}
			} while(drs.hasNextPage() && !isCancelled());
			
			// finish is skipped on cancellation, while the finally block still closes the
			// undertaker.
			if(!isCancelled())
			{
				undertaker.finish();
			}
			
		} catch (Exception e) 
		{
			logger.error("Exporter Error catched",e);
			throw new RuntimeException(e);
		}
		finally 
		{
			undertaker.close();
		}
		
	}
	
	/**
	 * The sort string is split on commas: with "NUM,DATE", fields NUM and DATE are added even when
	 * they are not exportable.
	 */
	private void addAllExportableChamps(ListeResultatModel l,ElementModel e,String tridefault) throws Exception {
		Vector<String> tri = new Vector<String>();
		for(String s : tridefault.split(","))tri.add(s);
		for(ChampModel c : e.getListeResultat().getListeChamps())
		{
			if(c.isExportable() || tri.contains(c.getId()))
			{
				l.addChild(c,ChampModel.QN);
			}
		}
	}
	
	/**
	 * Fonction d'export d'un seul ElementModel (em en paramètre) 
	 * @param _em le ElemntModel à extraire
	 * @param _dh le dataHandler pour trouver les lignes des cellules
	 * @param sheetId l'identifiant de la feuille dans laquelle écrire
	 * @param _ligne la ligne dans laquelle écrire;
	 * @throws Exception
	 */
	private void exportEM(ElementModel _em,DataHandler _dh,String sheetId,int _ligne) throws Exception 
	{
		// on cherche un Element sur lequel se basée,
		
		ExportElementModel eem = null;
		// Depth-first search of each top-level export element for the row element's id, where the
		// first match wins.
		for(ExportElementModel e : cf.getExportModel().getEnfants())
		{
			eem = getEEMFromId(e,_em.getId());
			if(eem != null) break;
		}

		
		// Ancestors are listed from the nearest parent to the root, each with a path relative to
		// the row's node.
		Vector<SimpleElement> parents = pushParents(_em,"");
		
		// Parent rows go to their own sheets before this row is written.
		exportParents(parents,_dh);
		
		/* maintenant nous allons écrire la ligne ! */
		// là il faut attendre que tous les parents soient bien exportés !
	    int col = 0;
		int oldCol = 0;
		
		
		// Nothing is written, marked or counted for a row whose sheet was not built.
		if(undertaker.sheetExists(sheetId))
		{
			// The walk runs from the root (last entry) down to the nearest parent, so ancestor
			// identifier columns sit left of the row's own fields. Each block's title cell on row
			// 0 is merged across the block's columns.
			for(int i = parents.size()-1;i >= 0;i--)
			{
				col = writeCellsOfParent(dm.getEtatById(etatId).getElementById(parents.get(i).getElement()),parents.get(i).getPseudoCompletePath(),_dh,sheetId,_ligne,col,_ligne <= 2,false);
				undertaker.mergeCells(sheetId,oldCol,0,col-1,0);
				oldCol = col;
			}
			boolean firstCol = true;
			for(ExportChampModel ecm : eem.getChamps())
			{
				if(ecm.isSelectionne())
				{
					// Titles and labels are written only while handling the first data row, row 2.
					if(_ligne == 2)
					{
						if(firstCol)
						{
							undertaker.writeCell(sheetId,_em.getTitre(),0,col,true);
						}
						undertaker.writeCell(sheetId,ecm.getLibelle(),1,col,true);
					}
					// The cell value is the row column found by getColumnIndex for this field.
					undertaker.writeCell(sheetId,_dh.getValueAtColumn(getColumnIndex(ecm.getId(),_em)),_ligne,col,false);
					col++;
					firstCol = false;
				}
			}
			
			undertaker.mergeCells(sheetId,oldCol,0,col-1,0);
			

			if(hasChildrenToExport(em))
			{
				exportEnfants(parents,em,_dh);
			}
			
			// The row's identifier is recorded so that later parent rows for the same occurrence
			// are skipped by exportParent.
			HashSwap<ExportedElementTag> h = exportedElements.get(_em.getId());
			if(h == null)
			{
				logger.info("new  HashSwap..");
				h = new HashSwap<ExportedElementTag>(ExportedElementTag.class);
				logger.info("done");
				exportedElements.put(_em.getId(),h);
			}
			String vId = getIdentifiant(_dh, _em);
			if(!h.containsKey(vId))
			{
				h.put(vId,new ExportedElementTag(1));
			}
			// The line is counted only after every cell and child of the row has been written.
			addLine(sheetId);
		}
	}
	
	/**
	 * Fonction d'export des enfants
	 * @param parents
	 * @param _em
	 * @param _dh
	 * @throws Exception
	 */
	private void exportEnfants(Vector<SimpleElement> parents,ElementModel _em,DataHandler _dh) throws Exception 
	{
		// For each declared child with a selected field, a value prefix is built: ancestor
		// identifiers from the root down, then this element's identifier fields from the row.
		// exportEnfant then writes the child rows.
		if(_em.getEnfant() != null)
		{
			for(String s : _em.getEnfant().getEnfants().keySet())
			{
				SimpleElement enfantToExport = _em.getEnfant().getEnfants().get(s);
				ExportElementModel eem = null;
				for(ExportElementModel e : cf.getExportModel().getEnfants())
				{
					eem = getEEMFromId(e,s);
					if(eem != null) break;
				}

				ExportElementModel eemP = null;
				for(ExportElementModel e : cf.getExportModel().getEnfants())
				{
					eemP = getEEMFromId(e,_em.getId());
					if(eemP != null) break;
				}
				if(shouldEEMBeExported(eem))
				{
					// The "./" prefix makes the child path relative to the row's DOM node, against
					// which it is evaluated.
					enfantToExport.setPseudoCompletePath("./"+enfantToExport.getPath());
					Vector<Object> parentsValues = getParentsValues(parents,_dh);
					for(ExportChampModel ecm : eemP.getChamps())
					{
						if(ecm.isIdentifiant())
						{
							parentsValues.add(_dh.getValueAtColumn(getColumnIndex(ecm.getId(), _em)));
						}
					}
					exportEnfant(parentsValues,enfantToExport.getPseudoCompletePath(), enfantToExport, _dh.getElement(),enfantToExport.getElement(),_dh);
				}
			}
		}
	}

	/**
	 * Values are collected from the root down, matching the column order used for ancestors in
	 * exportEM.
	 */
	private Vector<Object> getParentsValues(Vector<SimpleElement> parents,DataHandler _dh) throws Exception
	{
		Vector<Object> ret = new Vector<Object>();
		for(int p = parents.size() -1; p >= 0 ; p--)
		{
			ret.addAll(getParentValues(parents.get(p),_dh));
		}
		return ret;
	}
	
	/**
	 * Locates the ancestor node by its path from the row node, then reads each identifier field of
	 * that ancestor through DomPath.
	 */
	private Vector<Object> getParentValues(SimpleElement parent,DataHandler _dh) throws Exception
	{
		Vector<Object> ret = new Vector<Object>();
		ElementModel em = getEMFromId(parent.getElement());
		XPathFactory xpf ;
		try{
			// The DOM object-model XPath factory is tried first; if obtaining it throws, the
			// default factory is used. The other XPath helpers below repeat this.
			xpf = XPathFactory.newInstance("http://java.sun.com/jaxp/xpath/dom");
		}catch(Throwable t)
		{
			xpf = XPathFactory.newInstance();
		}
		XPath xp = xpf.newXPath();
		xp.setNamespaceContext(dm.getNamespaces());
		Node n = (Node) xp.evaluate(parent.getPseudoCompletePath(),_dh.getElement(),XPathConstants.NODE);
		for(ChampModel cm : em.getListeResultat().getListeChamps())
		{
			if(cm.isIdentifiant())
			{
					DomPath dp = new DomPath(cm.getPath().getPath(),dm.getNamespaces());
					ret.add(dp.getValue(n, false));
			}
		}
		return ret;
	}
	
	/**
	 * Reads the identifier fields directly from the given node, with no path lookup.
	 */
	private Vector<Object> getParentId(ElementModel parent,Object rootElement) throws Exception
	{
		Vector<Object> ret = new Vector<Object>();
		for(ChampModel cm : parent.getListeResultat().getListeChamps())
		{
			if(cm.isIdentifiant())
			{
				DomPath dp = new DomPath(cm.getPath().getPath(),dm.getNamespaces());
				ret.add(dp.getValue((Node)rootElement, false));
			}
		}
		return ret;
	}
	
	/**
	 * Writes every node matching pathToEnfant, starting at the undertaker's last line, then
	 * recurses into each child element with a selected field. Each written node extends the prefix
	 * with its own identifiers: a prefix [A] and a node with identifier 7 give [A, 7] for that
	 * node's children.
	 */
	private void exportEnfant(Vector<Object> parentsValues,String pathToEnfant,SimpleElement enfantToExport,Object rootElement,String sheetId,DataHandler _dh) throws Exception 
	{
		int ligne = undertaker.getLastLineLastSheet(sheetId);
		Vector<Node> nodes = writeCellsOfEnfant(parentsValues,getEMFromId(enfantToExport.getElement()),rootElement, pathToEnfant, sheetId,ligne,ligne <= 2);
		// là pour chaque objet que l'on a écrit il faut chercher si on a des enfants à exporter
		ElementModel e = getEMFromId(enfantToExport.getElement());
		if(e.getEnfant() != null)
		{
			for(String s : e.getEnfant().getEnfants().keySet())
			{
			
				SimpleElement se = e.getEnfant().getEnfants().get(s);
				ExportElementModel eem = null;
				for(ExportElementModel m : cf.getExportModel().getEnfants())
				{
					eem = getEEMFromId(m,se.getElement());
					if(eem != null) break;
				}
				if(!shouldEEMBeExported(eem)) continue;

				for(Node n : nodes)
				{
					Vector<Object> newParentsValues = new Vector<Object>();
					newParentsValues.addAll(parentsValues);
					newParentsValues.addAll(getParentId(getEMFromId(enfantToExport.getElement()),n));
					// The child path is evaluated relative to the written node n.
					exportEnfant(newParentsValues,se.getPath(), se, n,se.getElement(),_dh);
				}
			}
		}
	}
	
	
	/**
	 * Each ancestor that has its own sheet gets a row at that sheet's current line count.
	 */
	private void exportParents(Vector<SimpleElement> parents,DataHandler _dh) throws Exception 
	{
		for(int i = 0;i < parents.size();i++)
		{
			SimpleElement parentToExport = parents.get(i);
			if(undertaker.sheetExists(parentToExport.getElement()))
			{
				int ligne = getLastLine(parentToExport.getElement());
				exportParent(parentToExport,parents, i, parentToExport.getElement(),_dh,ligne,true); 
			}
		}
	}

	/**
	 * With doCheckMAJ, an ancestor whose identifier is already recorded yields 0 columns and
	 * writes nothing. The root entry writes its identifier cells and is marked as exported. Other
	 * entries recurse towards the root with the check off and sum the columns written.
	 */
	private int exportParent(SimpleElement parentToExport,Vector<SimpleElement> parents,int indInParents,String sheetId,DataHandler _dh,int ligne,boolean doCheckMAJ) throws Exception 
	{
		ElementModel em = getEMFromId(parentToExport.getElement());
		String parentPath = parentToExport.getPseudoCompletePath();
		if(doCheckMAJ)
		{
			if(isExporte(parentToExport.getElement(),getIdentifiant(_dh, parentPath,em)))
			{
				return 0;
			}
		}

		int col = 0;
		if(indInParents == parents.size()-1)
		{
			// A line is counted only when the sheet equals firstSheetId.
			col += writeCellsOfParent(em,parentToExport.getPseudoCompletePath(),_dh,sheetId,ligne,col,ligne <= 2,firstSheetId.equals(sheetId));
			
			if(doCheckMAJ)
			{
				majExportes(parentToExport.getElement(),_dh,parentPath,em);
			}
		}
		else 
		{
				col += exportParent(parents.get(indInParents + 1), parents, indInParents + 1, sheetId,_dh, ligne,false);
				if(indInParents == parents.size()-1)
				{
					if(ligne < 2) 
					{
						System.out.println("exportParent 5343 _ligne < 2 :"+ligne);
					}
					col += writeCellsOfParent(em,parentToExport.getPseudoCompletePath(),_dh,sheetId,ligne,col,ligne <= 2,true);
					if(doCheckMAJ)
					{
						majExportes(parentToExport.getElement(),_dh,parentPath,em);
					}
				}
		}
		return col;
	}

	/**
	 * Returns false when the element has no set yet. A lookup exception is printed and treated as
	 * not exported.
	 */
	private boolean isExporte(String elementId,String id)
	{
		boolean ret = false;
		HashSwap<ExportedElementTag> h = exportedElements.get(elementId);
		if(h == null)
		{
			return false;
		}
		try {
			if(h.containsKey(id))
			{
				ret = true;
			}
	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Creates the element's set on first use and adds the identifier only once.
	 */
	private void majExportes(String id,DataHandler _dh,String parentPath,ElementModel em) throws Exception
	{
		HashSwap<ExportedElementTag> h = exportedElements.get(id);
		if(h == null)
		{
			logger.info("new  HashSwap..");
			h = new HashSwap<ExportedElementTag>(ExportedElementTag.class);
			logger.info("done");
			exportedElements.put(id,h);
		}
		String vId = getIdentifiant(_dh,parentPath,em);
		if(!h.containsKey(vId))
		{
			h.put(vId,new ExportedElementTag(1));
		}
	}
	
	/**
	 * Builds the ancestor chain recursively, storing each path on the model's SimpleElement, which
	 * later calls overwrite. With parent path "p1" and grandparent path "p2", the parent gets "p1"
	 * and the grandparent "p2/p1".
	 */
	private Vector<SimpleElement> pushParents(ElementModel _em,String parentPath) 
	{
		Vector<SimpleElement> ret = new Vector<SimpleElement>();
		SimpleElement parent = _em.getSimpleParent();
		if(parent != null)
		{
			
			parent.setPseudoCompletePath(parent.getPath()+(!parentPath.equals("") ? "/"+parentPath : ""));
			ret.add(parent);
			ret.addAll(pushParents(dm.getEtatById(etatId).getElementById(parent.getElement()),parent.getPseudoCompletePath()));
		}
		return ret;
	}

	/**
	 * Writes the parent's identifier cells from column _col and returns the next free column.
	 */
	private int writeCellsOfParent(ElementModel parent,String parentPath,DataHandler _dh,String sheetId,int _ligne,int _col, boolean firstLine, boolean completeLine) throws Exception
	{
		int oldCol = _col;

		XPathFactory xpf ;
		try{
			xpf = XPathFactory.newInstance("http://java.sun.com/jaxp/xpath/dom");
		}catch(Throwable t)
		{
			xpf = XPathFactory.newInstance();
		}
		XPath xp = xpf.newXPath();
		xp.setNamespaceContext(dm.getNamespaces());
		Node n = (Node) xp.evaluate(parentPath,_dh.getElement(),XPathConstants.NODE);
		boolean firstCol= true;
		for(ChampModel cm : parent.getListeResultat().getListeChamps())
		{
			if(cm.isIdentifiant())
			{
				DomPath dp = new DomPath(cm.getPath().getPath(), dm.getNamespaces());
				Object o = dp.getValue(n, false);
				if(firstLine)
				{
					if(firstCol)
					{
						undertaker.writeCell(sheetId, parent.getTitre(),0,_col,true);
					}
					undertaker.writeCell(sheetId, cm.getLibelle(),1,_col,true);
				}
				// Line counts below 2 are shifted into the data area: a count of 0 writes row 2,
				// and a count of 1 writes row 3.
				if(_ligne < 2)_ligne += 2;
				Object value = cm.getValueOf(o);
				undertaker.writeCell(sheetId,value,_ligne,_col++,false);
				firstCol = false;
			}
		}
		if(completeLine)
		{
			addLine(sheetId);
		}
		// The parent's title on row 0 is merged over the identifier columns just written.
		if(firstLine)
		{
			undertaker.mergeCells(sheetId,oldCol,0,_col-1,0);
		}
		return _col;
	}
	
	/**
	 * Returns the child nodes written, so exportEnfant can recurse from each of them.
	 */
	private Vector<Node> writeCellsOfEnfant(Vector<Object> parentsValues,ElementModel enfant,Object rootElement,String enfantPath,String sheetId,int _ligne,boolean firstLine) throws Exception
	{
		Vector<Node> ret = new Vector<Node>();
		XPathFactory xpf ;
		try{
			xpf = XPathFactory.newInstance("http://java.sun.com/jaxp/xpath/dom");
		}catch(Throwable t)
		{
			xpf = XPathFactory.newInstance();
		}
		XPath xp = xpf.newXPath();
		xp.setNamespaceContext(dm.getNamespaces());
		NodeList nodeListe = (NodeList) xp.evaluate(enfantPath,rootElement,XPathConstants.NODESET);
		ExportElementModel eem = null;
		for(ExportElementModel e : cf.getExportModel().getEnfants())
		{
			eem = getEEMFromId(e,enfant.getId());
			if(eem != null) break;
		}
		
		// Stacking the export ancestors writes their titles root first, each followed by its
		// identifier labels on row 1 and a merged title cell.
		if(firstLine)
		{
			Stack<ExportElementModel> s = new Stack<ExportElementModel>();
			ExportElementModel tmp = eem;
			while((tmp = tmp.getParent()) != null) s.push(tmp);
			ExportElementModel ptmp = null;
			int oldColTitre = 0;
			int colTitre = 0;
			while(!s.empty())
			{
				ptmp = s.pop();
				oldColTitre = colTitre;
				undertaker.writeCell(sheetId,ptmp.getLibelle(),0,colTitre,true);
				for(ExportChampModel ecm : ptmp.getChamps())
				{
					if(ecm.isIdentifiant())
					{
						undertaker.writeCell(sheetId,ecm.getLibelle(),1,colTitre++,true);
					}
				}
				undertaker.mergeCells(sheetId,oldColTitre,0,colTitre-1,0);
			}
		}
		
		boolean firstCol = true;
		int maligne = _ligne;
		int macolonne = 0;
		int maxCol = 0;
		// Each node becomes one row: the prefix values first, then the selected fields.
		for(int n = 0; n < nodeListe.getLength();n++)
		{
			/* d'abord d'ecrire tous les parents */
			int col = 0;
			for(int p = 0;p < parentsValues.size();p++)
			{
				undertaker.writeCell(sheetId,parentsValues.get(p),maligne,col++,false);
			}
			macolonne = col;
			Node node = nodeListe.item(n);
			ret.add(node);
			for(ExportChampModel ecm : eem.getChamps())
			{
				if(ecm.isSelectionne())
				{
					DomPath dp = new DomPath(enfant.getListeResultat().getChamps().get(ecm.getId()).getPath().getPath(),dm.getNamespaces());
					// A failed DomPath read leaves the value as an empty string.
					Object o = "";
					try{
						o = dp.getValue(node,false);
					}
					catch(Exception e)
					{
						
					}
					
					if(firstLine)
					{
						if(firstCol)
						{
							undertaker.writeCell(sheetId,enfant.getTitre(),0,macolonne,true);
						}
						undertaker.writeCell(sheetId,ecm.getLibelle(),1,macolonne,true);
					}
					
					// A failing value conversion is logged and its cell is left empty. The column
					// counter still advances, so the next value stays under its own header.
					try{
						Object computed = enfant.getListeResultat().getChamps().get(ecm.getId()).getValueOf(o);
						undertaker.writeCell(sheetId,computed,maligne,macolonne,false);
					}
					catch(Exception ex){
						logger.error("while exporting "+enfant.getId()+"."+ecm.getId());
					}
					macolonne++;
					firstCol = false;
				}
			}
			addLine(sheetId);
			maligne++;
			maxCol = macolonne;
			// The column resets to the end of the prefix for the next node.
			macolonne = col;
			// Only the first node writes headers. With 2 prefix values and 3 selected fields, row
			// 0 is merged over columns 2 to 4.
			if(firstLine)
			{
				firstLine = false;
				undertaker.mergeCells(sheetId,col,0,maxCol-1,0);
			}
		}
		return ret;
	}
	
	/**
	 * Joins the non-null identifier values found under parentPath with "-": "12" and "A" give
	 * "12-A", and a null value is skipped.
	 */
	private String getIdentifiant(DataHandler _dh,String parentPath,ElementModel _em) throws Exception 
	{
		String ret = "";
		XPathFactory xpf ;
		try{
			xpf = XPathFactory.newInstance("http://java.sun.com/jaxp/xpath/dom");
		}catch(Throwable t)
		{
			xpf = XPathFactory.newInstance();
		}
		XPath xp = xpf.newXPath();
		xp.setNamespaceContext(dm.getNamespaces());
		Node node = (Node) xp.evaluate(parentPath,_dh.getElement(),XPathConstants.NODE);
		for(ChampModel cm : _em.getListeResultat().getListeChamps())
		{
			if(cm.isIdentifiant())
			{
				DomPath dp = new DomPath(cm.getPath().getPath(),dm.getNamespaces());
				Object o = dp.getValue(node,false);
				if(o != null)
				{
					if(ret.length() > 0)
					{
						ret += "-";
					}
					ret += String.valueOf(o);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Same join as above, but the values are read from the row's columns.
	 */
	private String getIdentifiant(DataHandler _dh,ElementModel _em) throws Exception 
	{
		String ret = "";
		for(ChampModel cm : _em.getListeResultat().getListeChamps())
		{
			if(cm.isIdentifiant())
			{
				Object o = _dh.getValueAtColumn(getColumnIndex(cm.getId(),_em));
				if(o != null)
				{
					if(ret.length() > 0)
					{
						ret += "-";
					}
					ret += String.valueOf(o);
				}
			}
		}
		return ret;
	}
	
	// recherche récursive de l'ExportElementModel d'identifiant id dans l'arborescence de _eem
	private ExportElementModel getEEMFromId(ExportElementModel _eem,String id)
	{
		// Checks the node itself before its children, depth first, and returns null when the id is
		// absent.
		ExportElementModel ret = null;
		if(!_eem.getId().equals(id))
		{
			for(ExportElementModel e : _eem.getEnfants())
			{
				ret = getEEMFromId(e,id);
				if(ret != null) break;
			}
		}
		else {
			ret = _eem;
		}
		return ret;
	}
	
	ElementModel getEMFromId(String id)
	{
		return dm.getEtatById(etatId).getElementById(id);
	}
	
	/**
	 * Repeats the filter of addAllExportableChamps. With A exportable, B not, C exportable and
	 * sort "B", B is 1 and C is 2. With an empty sort, C is 1. An id outside the columns gives -1.
	 */
	private int getColumnIndex(String id,ElementModel em)
	{
		int ret = -1;
		int j = 0;
		Vector<String> tri = new Vector<String>();
		String tridefault = em.getListeResultat().getTriDefaut();
		for(String s : tridefault.split(","))tri.add(s);
		for(ChampModel cm : em.getListeResultat().getListeChamps())
		{
			if(cm.isExportable()  || tri.contains(cm.getId()))
			{
				if(id.equals(cm.getId()))
				{
					ret = j;
					break;
				}
				j++;
			}
			
		}
		return ret;
	}
	
	/**
	 * Compared with the sheet id in exportParent to decide whether a parent row is counted.
	 */
	String firstSheetId = "";
	
	/**
	 * True when at least one field is selected; a null model gives false.
	 */
	private boolean shouldEEMBeExported(ExportElementModel _eem)
	{
		if(_eem != null)
		{
			for(ExportChampModel ecm : _eem.getChamps())
			{
				if(ecm.isSelectionne())
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when at least one declared child maps to an export element with a selected field.
	 */
	private boolean hasChildrenToExport(ElementModel _em)
	{
		if(_em.getEnfant() == null)
		{
			return false;
		}
		for(String s : _em.getEnfant().getEnfants().keySet())
		{
			SimpleElement se = _em.getEnfant().getEnfants().get(s);
			ExportElementModel eem = null;
			for(ExportElementModel e : cf.getExportModel().getEnfants())
			{
				eem = getEEMFromId(e,se.getElement());
				if(eem != null) break;
			}
			if(shouldEEMBeExported(eem))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the aparentFrame
	 * @return the parentFrame
	 */
	public JDialog getParentFrame() {
		return parentFrame;
	}

	/**
	 * Set a new value to the aparentFrame attribute
	 * @param parentFrame the parentFrame to set
	 */
	public void setParentFrame(JDialog parentFrame) {
		this.parentFrame = parentFrame;
	}

	
}

/*
 * Lets a user create or edit an export configuration for one état of a document by ticking which
 * exportable champs of each element go into the export. Each time the dialog opens, the tree is
 * rebuilt from the document's état definition. createModel starts from the parentless element and
 * descends through readChildren, and buildEEM makes one node per element with its exportable
 * champs. When an existing configuration was parsed, its selection states are carried over by id.
 * The resulting ExportModel in data is shown by ConfigTreeTableModel and edited in place through
 * the check boxes of JXTreeTablePropertyEditor. Saving runs the key-selection pass, marshals data
 * to ISO-8859-1 XML bytes stored in the ConfigModel, inserts or updates it through the data layer
 * and asks the parent search dialog to refresh.
 */
package fr.quanenix.finances.cp.obmevo.ui.export;

import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;
import fr.quanenix.finances.dgfip.obmevo.common.config.ChampModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.EtatModel;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.export.ConfigModel;
import fr.quanenix.finances.cp.obmevo.export.ConfigParser;
import fr.quanenix.finances.dgfip.obmevo.export.ExportChampModel;
import fr.quanenix.finances.dgfip.obmevo.export.ExportElementModel;
import fr.quanenix.finances.dgfip.obmevo.export.ExportModel;
import fr.quanenix.finances.cp.obmevo.ui.MainWindow;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.AbstractTreeTableModel;

/**
 * Both constructors follow the same order: initComponents, centring, setting the tree model, then
 * capping column 1 and expanding. Only the editing constructor parses the stored configuration
 * first and calls updateModel afterwards.
 */
public class EditConfig extends JDialog
{

	private static final long serialVersionUID = 5669669876743219771L;

	private static Logger logger = Logger.getLogger(EditConfig.class);

	/**
	 * Document whose état definitions provide the elements and champs; its id is copied to docID
	 * and written to the configuration on save.
	 */
	private DocumentModel dm;
	/**
	 * Configuration being edited. It is null when the dialog was opened for a new one, until a
	 * save creates it, and is set back to null if that first insert fails so the next attempt
	 * inserts again.
	 */
	private ConfigModel cm;

	private String docID;
	/**
	 * État whose element tree is shown; it is stored on the configuration at save time.
	 */
	private String etatID;

	/**
	 * Export tree shown in the table and marshalled on save. It starts empty and is replaced by
	 * createModel once the root element is found; otherwise the table keeps this empty model and
	 * getRoot returns null.
	 */
	private ExportModel data = new ExportModel(
			ExportModel.QN);

	/**
	 * Tree parsed from the configuration being edited, used only as a source of selection states.
	 * It stays null for a new configuration or when parsing fails, in which case every champ
	 * starts unselected.
	 */
	private ExportModel dataToBeModified = null;

	/**
	 * Assigned in createRootPane, which JDialog calls from its own constructor before this class's
	 * field initializers run; the field has no initializer, so that assignment survives, and
	 * adding one would overwrite it.
	 */
	private AbstractAction escapeAction;
	private JButton bAnnuler;

	private JButton bEnregistrer;

	private JButton bSelectAll;

	private JButton bSelectNone;

	private JLabel jLabel1;

	private JLabel jLabel2;

	private JPanel jPanel1;

	private JPanel jPanel2;

	private JScrollPane liste;

	private JTextField tCode;

	private JTextField tLibelle;

	/**
	 * Created as a JXTreeTablePropertyEditor so that column 1 gets the check-box renderers.
	 */
	private JXTreeTable treeTable;

	/**
	 * Modification d'une configuration existante
	 */
	public EditConfig(
			JDialog parent,
			DocumentModel d,
			ConfigModel c)
	{
		super(parent);
		dm = d;
		docID = dm.getId();
		cm = c;
		etatID = cm.getEtatID();

		// Parsing must come before createModel, since buildEEM reads dataToBeModified to restore
		// selections. A parse failure is only logged and the dialog opens with nothing selected.
		try
		{
			ConfigParser cp = new ConfigParser();
			cp.parse(new ByteArrayInputStream(
					c.getConfigLines()));
			dataToBeModified = (ExportModel) cp.getMarshallable();
		}
		catch(Exception e)
		{
			logger.error("Erreur lors de la lecture de la configuration \u00e0 modifier",e);
		}

		initComponents();

		tCode
		.setText(c.getCode());
		tLibelle
		.setText(c.getLibelle());
		// Runs after initComponents has packed the dialog, so centring uses its final size.
		setLocationRelativeTo(getParent());

		// createModel replaces data with the freshly built tree, and updateModel then copies
		// selections from the parsed configuration into it level by level.
		treeTable
		.setTreeTableModel(createModel(
				dm,
				cm
				.getEtatID()));
		updateModel();
		// Each expansion refits the column widths to the rows that have just become visible.
		treeTable
		.addTreeExpansionListener(new TreeExpansionListener()
		{
			public void treeCollapsed(
					TreeExpansionEvent event)
			{
			}

			public void treeExpanded(
					TreeExpansionEvent event)
			{
				treeTable
						.packAll();
			}
		});
		// Column 1 holds only the check box, so it is capped at 25 pixels; this is done after the
		// model is set so that the column exists.
		treeTable.getColumnModel().getColumn(1).setMaxWidth(25);
		// Everything starts expanded so every champ is visible without clicking.
		treeTable.expandAll();
	}

	/**
	 * On est appelé sans config préalable
	 */
	public EditConfig(
			JDialog parent,
			DocumentModel d,
			String etatID)
	{
		super(parent);
		dm = d;
		docID = dm.getId();
		// cm stays null here, so createModel gives the export model an empty id, code and libelle,
		// and a save inserts a new configuration.
		this.etatID = etatID;

		initComponents();

		setLocationRelativeTo(getParent());
		treeTable
				.setTreeTableModel(createModel(
						dm,
						etatID));
		treeTable
		.addTreeExpansionListener(new TreeExpansionListener()
		{
			public void treeCollapsed(
					TreeExpansionEvent event)
			{
			}

			public void treeExpanded(
					TreeExpansionEvent event)
			{
				treeTable
						.packAll();
			}
		});
		treeTable.getColumnModel().getColumn(1).setMaxWidth(25);
		treeTable.expandAll();
	}

	private void updateModel()
	{
		// Matches top-level elements of data against those of the parsed configuration by id and
		// copies champ selections through updateEEM. Elements absent from the saved tree keep what
		// buildEEM gave them; nothing happens when no configuration was parsed.
		if(dataToBeModified!=null)
		{
			for(ExportElementModel eemDest:data.getEnfants())
			{
				String eID = eemDest.getId();
				for(ExportElementModel eemRef:dataToBeModified
						.getEnfants())
				{
					if(eemRef.getId().equals(eID))
					{
						updateEEM(eemRef,eemDest);
					}
				}
			}
		}
	}

	/**
	 * Copies isSelectionne from reference to destination for champs with equal ids, then recurses
	 * into child elements paired by id at the same depth. The inner loops do not stop at the first
	 * match, so with duplicate ids in the reference the last one wins.
	 */
	private void updateEEM(ExportElementModel reference,ExportElementModel destination)
	{
		for(ExportChampModel ecmDest:destination.getChamps())
		{
			String cID = ecmDest.getId();
			for(ExportChampModel ecmRef:reference.getChamps())
			{
				if(ecmRef.getId().equals(cID))
				{
					ecmDest.setSelectionne(ecmRef.isSelectionne());
				}
			}
		}

		for(ExportElementModel eemDest:destination.getEnfants())
		{
			String eID = eemDest.getId();
			for(ExportElementModel eemRef:reference
					.getEnfants())
			{
				if(eemRef.getId().equals(eID))
				{
					updateEEM(eemRef,eemDest);
				}
			}
		}
	}

	/**
	 * On doit reconstruire le modèle...
	 */
	private ConfigTreeTableModel createModel(
			DocumentModel dm,
			String etatID)
	{
		// The model is created on the current data and pointed at the new tree by setData below;
		// if no root is found or building fails, it keeps showing the previous data.
		ConfigTreeTableModel ret = new ConfigTreeTableModel(
				data);
		EtatModel em = dm
				.getEtatById(etatID);

		// Quel est l'élément qui n'a pas de parent ?
		ElementModel emROOT = null;
		// The root is the first element, in the iteration order of the état's element map, whose
		// simple parent is null; any other parentless element is ignored.
		for(String k:em.getElements().keySet())
		{
			ElementModel tmp = em
					.getElements().get(k);

			if(tmp.getSimpleParent()==null)
			{
				emROOT = tmp;
				break;
			}
		}
		if(emROOT!=null)
		{
			try
			{
				// In creation mode the id, code and libelle start empty; bEnregistrer later
				// overwrites the id and libelle from the form.
				ExportModel exm = new ExportModel(
						ExportModel.QN);
				exm.setId(
						cm!=null?cm.getId():"");
				exm.setCode(
						cm!=null?cm.getCode():"");
				exm.setLibelle(
						cm!=null?cm.getLibelle():"");

				ExportElementModel eem = buildEEM(
						emROOT,
						null);
				// Only the root is checked for a null getEnfant here; readChildren also requires a
				// non-empty child map before recursing.
				if(emROOT.getEnfant()!=null)
				{
					eem.setEnfants(readChildren(
							emROOT,
							em,
							eem));
				}

				exm.addEnfant(eem);

				// data is reassigned only after the whole tree is built, so an exception part-way
				// leaves the previous data in place.
				data = exm;
				ret
						.setData(exm);
			}
			catch(Exception e)
			{
				logger.error("Erreur lors de la lecture de la d\u00e9finition de la configuration",e);
			}
		}
		else
		{
			logger.error("Impossible de trouver l'\u00e9l\u00e9ment ROOT");
		}
		return ret;
	}

	private Vector<ExportElementModel> readChildren(
			ElementModel p,
			EtatModel em,
			ExportElementModel parent) throws Exception
	{
		// Builds one export node per key of the element's child map, resolving each key through
		// the état, and recurses into children that have their own non-empty child map. Order
		// follows the key set's iteration order.
		Vector<ExportElementModel> ret = new Vector<>();
		for(String k:p.getEnfant()
				.getEnfants().keySet())
		{
			ElementModel child = em
					.getElementById(k);
			ExportElementModel eem = buildEEM(
					child,
					parent);
			if(child.getEnfant()!=null
					&&child.getEnfant()
							.getEnfants().size()>0)
			{
				eem.setEnfants(readChildren(
						child,
						em,
						eem));
			}
			ret.add(eem);
		}
		return ret;
	}

	private ExportElementModel buildEEM(
			ElementModel em,
			ExportElementModel parent) throws Exception
	{
		ExportElementModel ret = new ExportElementModel(
				ExportElementModel.QN);
		ret.setId(em.getId());
		ret.setLibelle(
				em.getTitre());
		ret.setParent(
				parent);
		// The saved counterpart is looked up across the whole parsed tree, not only at this depth,
		// so an element keeps its selections whatever its position.
		ExportElementModel eemRef = null;
		if(dataToBeModified!=null)
		{
			eemRef = findCorrespondingEEM(ret,dataToBeModified.getEnfants());
		}
		for(ChampModel tmpC:em.getListeResultat()
				.getListeChamps())
		{
			// Champs not marked exportable never enter the export tree, so they are neither shown
			// nor saved.
			if(tmpC.isExportable())
			{
				ExportChampModel ecm = new ExportChampModel(
						ExportChampModel.QN);
				ecm.setId(
						tmpC.getId());
				ecm.setLibelle(
						tmpC.getLibelle());
				// Identifier champs are shown read-only: their check box is drawn disabled and
				// isCellEditable refuses the edit, though toggleAll still sets them.
				ecm.setEditable(
						!tmpC
						.isIdentifiant());
				ecm.setIdentifiant(
						tmpC
						.isIdentifiant());
				// On conserve l'etat de selection si la configuration
				// d'origine est présente...
				if(eemRef!=null)
				{
					ExportChampModel ecmRef = findCorrespondingECM(ecm,eemRef);
					if(ecmRef!=null)
					{
						ecm.setSelectionne(ecmRef.isSelectionne());
					}
					else
					{
						ecm.setSelectionne(false);
					}
				}
				else
				{
					ecm.setSelectionne(false);
				}
				ret.addChamp(ecm);
			}
		}
		return ret;
	}

	/**
	 * Linear search of eem's champs by id; returns null when none matches, which buildEEM treats
	 * as unselected.
	 */
	private ExportChampModel findCorrespondingECM(ExportChampModel ecm,ExportElementModel eem)
	{
		for(ExportChampModel e:eem.getChamps())
		{
			if(e.getId().equals(ecm.getId()))
			{
				return e;
			}
		}
		return null;
	}

	/**
	 * Depth-first, pre-order search by id: each element is compared before its children, and its
	 * children are searched before the next sibling. Returns the first match, or null.
	 */
	private ExportElementModel findCorrespondingEEM(ExportElementModel eem,Vector<ExportElementModel> liste)
	{
		ExportElementModel ret = null;
		for(ExportElementModel e:liste)
		{
			if(e.getId().equals(eem.getId()))
			{
				ret = e;
				break;
			}
			else if(e.getEnfants()
					.size()>0)
			{
				ret = findCorrespondingEEM(eem,e.getEnfants());
				if(ret!=null)
				{
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents()
	{
		jPanel1 = new JPanel();
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		tCode = new JTextField();
		tLibelle = new JTextField();
		jPanel2 = new JPanel();
		bSelectNone = new JButton();
		bSelectAll = new JButton();
		liste = new JScrollPane();
		// The table is the JXTreeTablePropertyEditor subclass, so column 1 uses the check-box
		// renderers.
		treeTable = new JXTreeTablePropertyEditor();
		bEnregistrer = new JButton();
		bAnnuler = new JButton();

		// Closing the window disposes it, like Annuler, whereas ESC only hides it (see
		// createRootPane).
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setTitle("Configuration d'export");
		jPanel1
		.setBorder(BorderFactory.createTitledBorder("Identification"));
		jLabel1
		.setText("Code");
		jLabel2
		.setText("Libell\u00e9");
		// Layouts use the GroupLayout from org.jdesktop.layout: labels in one column, a 26-pixel
		// gap, then text fields that start at 581 pixels and stretch with the dialog.
		org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(
				jPanel1);
		jPanel1
		.setLayout(jPanel1Layout);
		jPanel1Layout
		.setHorizontalGroup(jPanel1Layout
				.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(jPanel1Layout
						.createSequentialGroup()
						.addContainerGap()
						.add(jPanel1Layout
								.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
								.add(jLabel1).add(jLabel2))
						.add(26, 26, 26).add(jPanel1Layout
								.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
								.add(tLibelle, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 581, Short.MAX_VALUE).add(tCode, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 581, Short.MAX_VALUE))
						.addContainerGap()));
		jPanel1Layout
		.setVerticalGroup(jPanel1Layout
				.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(jPanel1Layout
						.createSequentialGroup()
						.add(jPanel1Layout
								.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
								.add(jLabel1).add(tCode, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(jPanel1Layout
								.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
								.add(tLibelle, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
								.add(jLabel2))
						.addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		jPanel2
		.setBorder(BorderFactory.createTitledBorder("Configuration"));
		bSelectNone
		.setText("Tout d\u00e9s\u00e9lectionner");
		bSelectNone
		  .addActionListener(new ActionListener() {
			  public void actionPerformed(ActionEvent evt) {
				  bSelectNoneActionPerformed(evt);
				  }
			 });
		bSelectAll
		.setText("Tout s\u00e9lectionner");
		bSelectAll
		  .addActionListener(new ActionListener() {
			  public void actionPerformed(ActionEvent evt) {
				  bSelectAllActionPerformed(evt);
				  }
			 });
		treeTable
		.setAutoResizeMode(JXTreeTable.AUTO_RESIZE_LAST_COLUMN);
		liste
		.setViewportView(treeTable);
		org.jdesktop.layout.GroupLayout jPanel2Layout = new org.jdesktop.layout.GroupLayout(
				jPanel2);
		jPanel2
		.setLayout(jPanel2Layout);
		// The select buttons sit right-aligned above the table, pushed by a gap of at least 390
		// pixels; the scroll pane starts 653 pixels wide and grows with the panel.
		jPanel2Layout
		.setHorizontalGroup(jPanel2Layout
				.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel2Layout
						.createSequentialGroup()
						.addContainerGap(390, Short.MAX_VALUE)
						.add(bSelectAll)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(bSelectNone))
				.add(jPanel2Layout
						.createSequentialGroup()
						.add(liste,
								org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
								653, Short.MAX_VALUE).addContainerGap()));
		jPanel2Layout
		.setVerticalGroup(jPanel2Layout
				.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(jPanel2Layout
						.createSequentialGroup()
						.add(jPanel2Layout
								.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
								.add(bSelectNone)
								.add(bSelectAll))
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED,
								12, Short.MAX_VALUE)
						.add(liste,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
								org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
						.addContainerGap()));
		bEnregistrer
		.setText("Enregistrer");
		bEnregistrer
		  .addActionListener(new ActionListener() {
			  public void actionPerformed(ActionEvent evt) {
				  bEnregistrerActionPerformed(evt);
				  }
			 });
		bAnnuler
		.setText("Annuler");
		bAnnuler
		  .addActionListener(new ActionListener() {
			  public void actionPerformed(ActionEvent evt) {
				  bAnnulerActionPerformed(evt);
				  }
			 });
		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(
				getContentPane());
		getContentPane()
		.setLayout(layout);
		layout
		.setHorizontalGroup(layout
				.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(layout
						.createSequentialGroup()
						.addContainerGap()
						.add(layout
								.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
								.add(jPanel2,
										org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
										org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.add(jPanel1,
										org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
										org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.add(org.jdesktop.layout.GroupLayout.TRAILING, layout
										.createSequentialGroup().add(bAnnuler)
										.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
										.add(bEnregistrer)))
						.addContainerGap()));
		layout
		.setVerticalGroup(layout
				.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(layout
						.createSequentialGroup()
						.add(jPanel1,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
								org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(jPanel2,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
								org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED,
								org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
								Short.MAX_VALUE)
						.add(layout
								.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
								.add(bEnregistrer)
								.add(bAnnuler)).addContainerGap()));
		// pack sizes the dialog from the preferred sizes above; the constructors rely on this
		// before centring it.
		pack();
	}

	private void bEnregistrerActionPerformed(
			ActionEvent evt)
	{
		// needInsert records whether cm was created here, which decides insert versus update and
		// whether cm is dropped again on failure; saved separates a failed save from a failed
		// refresh of the parent.
		boolean needInsert = false;
		boolean saved = false;
		if(cm==null)
		{
			cm = new ConfigModel(
					ConfigModel.QN);
			needInsert = true;
		}
		try
		{
			cm
					.setCode(
							tCode
							.getText());
			cm
					.setLibelle(
							tLibelle
							.getText());

			// The export model's id takes the typed code, not the configuration id.
			data.setId(
					cm.getCode());
			data.setLibelle(
					cm.getLibelle());
			cm.setDocID(
					docID);
			cm.setEtatID(
					etatID);
			// The owner is always set to the currently connected user, also when an existing
			// configuration is updated.
			cm.setOwner(
					MainWindow
					.getInstance()
					.getConnectedUser()
					.getId());

			// Il faut s'assurer que l'on a bien coché les champs identifiants...
			ensureKeysSelected();

			// XmlOutputter is given the same charset name as the writer. flush is needed before
			// toByteArray because OutputStreamWriter buffers characters.
			ByteArrayOutputStream sos = new ByteArrayOutputStream();
			OutputStreamWriter os = new OutputStreamWriter(
					sos,
					"ISO-8859-1");
			XmlOutputter xo = new XmlOutputter(
					os,
					"ISO-8859-1");
			data.marshall(xo);
			os.flush();
			// These bytes are what the editing constructor later parses back with ConfigParser.
			cm
					.setConfigLines(sos
							.toByteArray());
			if(needInsert)
			{
				DataLayerManager
						.getImplementation()
						.insertConfigExport(cm);
			}
			else
			{
				DataLayerManager
						.getImplementation()
						.updateConfigExport(cm);
			}
			// From here on the configuration is stored. The refresh below casts the parent to
			// DlgSearchConfig, and any exception there only gets logged before the dialog closes.
			saved = true;

			((DlgSearchConfig) getParent()).bRechercherActionPerformed(
					null);
		}
		catch(Exception e)
		{
			// A failed save is reported and keeps the dialog open; a failed refresh of the parent
			// is only logged.
			logger.error("Erreur lors de la sauvegarde de la configuration",e);
			if(!saved)
			{
				if(needInsert)
				{
					// A configuration created by this attempt is discarded so that a retry still
					// inserts.
					cm = null;
				}
				JOptionPane.showMessageDialog(this,"Erreur lors de la sauvegarde de la configuration","Configuration d'export",JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		// The dialog closes once the configuration is saved.
		dispose();
	}

	/**
	 * Coche les champs identifiants de chaque élément ayant au moins un champ sélectionné, ainsi que ceux de ses
	 * parents.
	 */
	private void ensureKeysSelected()
	{
		// All elements are collected before any key is selected, so the set depends only on the
		// user's choices and not on keys ticked during this pass.
		Vector<ExportElementModel> toSelect = new Vector<>();
		for(ExportElementModel eem:data.getEnfants())
		{
			browseChildrenToSelect(eem,toSelect);
		}
		for(ExportElementModel e:toSelect)
		{
			e.selectChampsKey();
			e.selectParentChampsKey();
		}
	}

	/**
	 * Pre-order walk adding each element that has a selected champ. It always descends, so a
	 * selected grandchild is found under an unselected parent.
	 */
	private void browseChildrenToSelect(ExportElementModel parent,Vector<ExportElementModel> toSelect)
	{
		if(parent.hasChampSelected())
		{
			toSelect.add(parent);
		}
		for(ExportElementModel eem:parent.getEnfants())
		{
			browseChildrenToSelect(eem,toSelect);
		}
	}

	private void bAnnulerActionPerformed(
			ActionEvent evt)
	{
		// Closes without saving; ticked boxes only changed the in-memory data, so nothing is
		// stored.
		dispose();
	}

	private void bSelectNoneActionPerformed(
			ActionEvent evt)
	{
		toggleAll(
				false);
		// The model fires no change event when selections are set directly, so the table is
		// repainted explicitly.
		treeTable
		.repaint();
	}

	private void bSelectAllActionPerformed(
			ActionEvent evt)
	{
		toggleAll(
				true);
		treeTable
		.repaint();
	}

	private void toggleAll(
			boolean select)
	{
		// Sets every champ of every element, including read-only identifier champs, since toggle
		// does not check isEditable.
		for(ExportElementModel eem:data.getEnfants())
		{
			toggle(
					eem,
					select);
		}
	}

	private void toggle(
			ExportElementModel e,
			boolean select)
	{
		// Recursive: the champs of e first, then each child element with the same value.
		for(ExportChampModel ecm:e.getChamps())
		{
			ecm
					.setSelectionne(
							select);
		}
		for(ExportElementModel eem:e
				.getEnfants())
		{
			toggle(
					eem,
					select);
		}
	}

	/**
	 * Tree table whose column 1 renderer is chosen per row from the node type; all other cells use
	 * the standard renderers.
	 */
	private static class JXTreeTablePropertyEditor extends JXTreeTable
	{

		private static final long serialVersionUID = -5756581514191559300L;

		/**
		 * Reuses one JCheckBox for every cell, since Swing renderers paint one cell at a time. It
		 * borrows background and border from the label the default renderer prepared, so selected
		 * and focused rows match the text cells.
		 */
		private TableCellRenderer booleanRenderer = new DefaultTableCellRenderer()
		{
			private JCheckBox chk = new JCheckBox();

			@Override
			public Component getTableCellRendererComponent(
					JTable table,
					Object value,
					boolean isSelected,
					boolean hasFocus,
					int row,
					int column)
			{

				JLabel lbl = (JLabel) super
						.getTableCellRendererComponent(
								table,
								value,
								isSelected,
								hasFocus,
								row,
								column);

				// The cast holds because getColumnClass declares Boolean for column 1 and
				// getValueAt returns a Boolean there.
				chk
						.setSelected(((Boolean) value)
								.booleanValue());

				chk
						.setBackground(lbl
								.getBackground());
				chk
						.setBorder(lbl
								.getBorder());

				return chk;
			}
		};

		private TableCellRenderer booleanDisabledRenderer = new DefaultTableCellRenderer()
		{
			private JCheckBox chk = new JCheckBox();

			@Override
			public Component getTableCellRendererComponent(
					JTable table,
					Object value,
					boolean isSelected,
					boolean hasFocus,
					int row,
					int column)
			{

				JLabel lbl = (JLabel) super
						.getTableCellRendererComponent(
								table,
								value,
								isSelected,
								hasFocus,
								row,
								column);

				chk
						.setSelected(((Boolean) value)
								.booleanValue());

				chk
						.setBackground(lbl
								.getBackground());
				chk
						.setBorder(lbl
								.getBorder());
				// The only difference from booleanRenderer: the box is drawn disabled, for champs
				// that are not editable.
				chk
						.setEnabled(
								false);

				return chk;
			}
		};

		/**
		 * Element rows get FALSE in column 1 from getValueAt; this renderer keeps the default look
		 * but clears the text so no value appears.
		 */
		private TableCellRenderer blankRenderer = new DefaultTableCellRenderer()
		{

			@Override
			public Component getTableCellRendererComponent(
					JTable table,
					Object value,
					boolean isSelected,
					boolean hasFocus,
					int row,
					int column)
			{
				JLabel lbl = (JLabel) super
						.getTableCellRendererComponent(
								table,
								value,
								isSelected,
								hasFocus,
								row,
								column);
				lbl
						.setText("");

				return lbl;
			}
		};

		public JXTreeTablePropertyEditor()
		{
		}

		@Override
		public TableCellRenderer getCellRenderer(
				int row,
				int column)
		{
			// The instanceof check keeps the custom renderers off when another model is set.
			if(column==1
					&&getTreeTableModel() instanceof ConfigTreeTableModel)
			{
				ConfigTreeTableModel model = (ConfigTreeTableModel) getTreeTableModel();
				Object node = getPathForRow(
						row).getLastPathComponent();
				if(node instanceof ExportChampModel)
				{
					// On champ rows column 1 shows the selection as a check box, disabled when the
					// champ is not editable.
					return ((ExportChampModel) node).isEditable()?booleanRenderer:booleanDisabledRenderer;
				}
				else if(node instanceof ExportElementModel)
				{
					return blankRenderer;
				}
				else
				{
					return super.getCellRenderer(
							row,
							column);
				}
			}
			else
			{
				return super.getCellRenderer(
						row,
						column);
			}
		}
	}

	/**
	 * Presents an element's champs and child elements as one child list: champs first at indices 0
	 * to nChamps-1, then elements offset by nChamps. For an element with 3 champs and 2 children,
	 * getChildCount is 5, getChild at index 4 is the second child element, and getIndexOfChild
	 * returns 4 for it.
	 */
	private static class ConfigTreeTableModel extends AbstractTreeTableModel
	{

		private String[] columnNames = { "", "" };
		/**
		 * The ExportModel whose first child is shown as root. After createModel the dialog's data
		 * field refers to the same object, so edits made through the table are what gets saved.
		 */
		private ExportModel _data;

		public ConfigTreeTableModel(
				ExportModel data)
		{
			_data = data;
		}

		@Override
		public boolean isLeaf(
				Object node)
		{
			// An element is a leaf only with neither champs nor children; champs, and any other
			// object, are always leaves.
			if(node instanceof ExportElementModel)
			{
				return ((ExportElementModel) node)
						.getEnfants()
						.size()==0&&((ExportElementModel) node)
						.getChamps()
						.size()==0;
			}
			else if(node instanceof ExportChampModel)
			{
				return true;
			}
			else
			{
				return true;
			}
		}

		/**
		 * return the column class; column 1 holds the selection check box
		 */
		@Override
		public Class getColumnClass(
				int i)
		{
			if(i==0)
			{
				return super
						.getColumnClass(
								i);
			}
			if(i==1)
			{
				// Declaring Boolean for column 1 makes the table edit that column with a check
				// box.
				return Boolean.class;
			}
			else
			{
				return super
						.getColumnClass(
								i);
			}
		}

		public Object getValueAt(
				Object object,
				int i)
		{
			if(object instanceof ExportElementModel)
			{
				if(i==0)
				{
					return ((ExportElementModel) object)
							.getLibelle();
				}
				else if(i==1)
				{
					// Elements have no selection of their own; this FALSE value is hidden by
					// blankRenderer.
					return new Boolean(
							Boolean.FALSE.booleanValue());
				}
				else
				{
					return "";
				}
			}
			else
			{
				// Any node that is not an element is treated as a champ.
				if(i==0)
				{
					return ((ExportChampModel) object)
							.getLibelle();
				}
				else if(i==1)
				{
					return new Boolean(
							((ExportChampModel) object)
									.isSelectionne());
				}
				else
				{
					return "";
				}
			}
		}

		/**
		 * Met à jour la sélection du champ <code>node</code> lorsque la colonne 1 est modifiée
		 * 
		 * @param value
		 *            the new value (will always be Boolean)
		 * @param node
		 *            the champ being changed
		 * @param column
		 *            the column being changed
		 */
		public void setValueAt(
				Object value,
				Object node,
				int column)
		{
			// For champ nodes isCellEditable allows the edit only when the champ is editable, and
			// it refuses every other node.
			ExportChampModel ecm = (ExportChampModel) node;

			if(column==1)
			{
				ecm
						.setSelectionne(
								((Boolean) value)
										.booleanValue());
			}
		}

		public int getChildCount(
				Object parent)
		{
			if(parent instanceof ExportElementModel)
			{
				ExportElementModel eem = (ExportElementModel) parent;
				return eem
						.getEnfants()
						.size()+
				(eem
						.getChamps()
						.size());
			}
			else if(parent instanceof ExportChampModel)
			{
				return 0;
			}
			else
			{
				return 0;
			}
		}

		/**
		 * return the child of a node located at <code>index</code> positions from the parent in the tree
		 * 
		 * @param parent
		 *            the parent who we need to return the child
		 * @param index
		 *            the index of the child
		 */
		public Object getChild(
				Object parent,
				int index)
		{
			if(parent instanceof ExportElementModel)
			{
				ExportElementModel eem = (ExportElementModel) parent;
				if(index<eem.getChamps()
						.size())
				{
					return eem
							.getChamps()
							.get(
									index);
				}
				else
				{
					// Indices past the champs map onto child elements: with 3 champs, index 3
					// gives the first child element.
					return eem
							.getEnfants()
							.get(
									index-
											eem.getChamps()
													.size());
				}
			}
			else
			{
				return null;
			}
		}

		/** return true if the node is an editable champ */
		@Override
		public boolean isCellEditable(
				Object object,
				int i)
		{
			if(object instanceof ExportChampModel)
			{
				return ((ExportChampModel) object).isEditable();
			}
			else
			{
				return false;
			}
		}

		/**
		 * return the index of <code>child</code> in <code>parent</code>
		 * 
		 * @param parent
		 *            the parent we will search through
		 * @param child
		 *            the child we will search for
		 */
		public int getIndexOfChild(
				Object parent,
				Object child)
		{
			if(parent instanceof ExportElementModel)
			{
				ExportElementModel p = (ExportElementModel) parent;
				if(child instanceof ExportChampModel)
				{
					ExportChampModel c = (ExportChampModel) child;

					// Children are matched by id rather than by identity; the first champ with the
					// same id wins.
					for(int i = 0; i<p
							.getChamps()
							.size(); i++)
					{
						ExportChampModel t = p
								.getChamps()
								.get(
										i);
						if(t
								.getId()
								.equals(
										c
												.getId()))
						{
							return i;
						}
					}
				}
				else
				{
					ExportElementModel c = (ExportElementModel) child;
					for(int i = 0; i<p
							.getEnfants()
							.size(); i++)
					{
						ExportElementModel t = p
								.getEnfants()
								.get(
										i);
						if(t
								.getId()
								.equals(
										c
												.getId()))
						{
							// Child elements are numbered after all champs, matching getChild.
							return i+
									p.getChamps()
											.size();
						}
					}
				}
			}
			// Returns -1 when the parent is not an element or no child has that id.
			return -1;
		}

		/**
		 * return the root of the tree
		 */
		@Override
		public Object getRoot()
		{
			// The tree starts at the first child of the export model, the element built from the
			// root; the ExportModel itself is not shown. Null when there is no such element.
			return _data
					.getEnfants()
					.isEmpty()?null:_data
					.getEnfants()
					.get(
							0);
		}

		public int getColumnCount()
		{
			// Two columns, both with empty headers: the tree column with the libelle and the
			// check-box column.
			return columnNames.length;
		}

		public int getRowCount2()
		{
			int ret = getChampsCount(_data);
			if(_data
					.getEnfants()
					.size()>0)
			{
				ret += getChildsCount(_data);
			}
			return ret;
		}

		/**
		 * Renvoie le nombre de champs au premier niveau à partir de parent
		 */
		public int getChampsCount(
				Object parent)
		{
			return ((ExportElementModel) parent)
					.getChamps()
					.size();
		}

		/**
		 * Renvoie le nombre de champs au premier niveau à partir de parent + le nombre de champs pour chaque enfant
		 */
		public int getChildsCount(
				Object parent)
		{
			// Counts champs over the whole subtree: an element with 2 champs and one child holding
			// 3 champs gives 5.
			int ret = getChampsCount(parent);
			for(ExportElementModel eem:((ExportElementModel) parent)
					.getEnfants())
			{
				ret += getChildsCount(eem);
			}
			return ret;
		}

		public String getColumnName(
				int arg0)
		{
			return columnNames[arg0];
		}

		/**
		 * data.
		 * 
		 * @return the data
		 */
		public ExportModel getData()
		{
			return _data;
		}

		/**
		 * Sets the data.
		 * 
		 * @param data
		 *            the data
		 */
		public void setData(
				ExportModel data)
		{
			this._data = data;
		}

	}

	/**
	 * createRootPane pour la fermeture sur touche ESC
	 */
	@Override
	protected JRootPane createRootPane()
	{

		// JDialog calls this while it is being constructed, so ESC is bound before initComponents
		// runs.
		KeyStroke ks = KeyStroke.getKeyStroke(
				KeyEvent.VK_ESCAPE,
				0);

		JRootPane rp = new JRootPane();

		escapeAction = new AbstractAction("Fermer")
		{
			private static final long serialVersionUID = 1L;

			public void actionPerformed(
					ActionEvent evt)
			{
				// ESC only hides the dialog, whereas Annuler and the window's close button dispose
				// it.
				setVisible(
						false);
			}
		};

		// WHEN_IN_FOCUSED_WINDOW makes the key work whichever component inside the dialog has
		// focus.
		rp
		.registerKeyboardAction(escapeAction,"TOTOTOTO",ks,JComponent.WHEN_IN_FOCUSED_WINDOW);

		return rp;
	}
}

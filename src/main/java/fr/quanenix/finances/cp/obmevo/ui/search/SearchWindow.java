/*
 * Lets a user pick a collectivite and a budget, then choose the standard search or one of the
 * element's search or export plug-ins. The user fills in the criteria shown for that choice and
 * launches it. Picking a collectivite reloads the budget list, and picking a search type rebuilds
 * the Saisie list, one entry per criterion with its widgets. lancer then dispatches on the choice:
 * the standard search builds an XPath from the used criteria and asks the data layer, a search
 * plug-in produces a DataResultSet, and an export plug-in writes a file. Results go to one
 * ResultWindow per search window, recreated if closed, which reads the collectivite and budget
 * back through the getters.
 */
package fr.quanenix.finances.cp.obmevo.ui.search;

import fr.quanenix.finances.cp.obmevo.plugins.ExportPlugin;
import fr.quanenix.finances.cp.obmevo.plugins.SearchPlugin;
import fr.quanenix.finances.cp.obmevo.ui.MainWindow;
import fr.quanenix.finances.cp.utils.ui.DisplayExceptionDlg;
import fr.quanenix.finances.cp.utils.ui.InterruptibleInfiniteGlassPane;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.config.CritereModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.CritereRefModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.EtatModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.InputModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ListeResultatModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.OptionModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.PluginModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ResourceRefModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.SelectModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.XPathModel;
import fr.quanenix.finances.dgfip.obmevo.data.DataImpl;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.data.DataResultSet;
import fr.quanenix.finances.dgfip.obmevo.plugins.Plugin;
import fr.quanenix.finances.dgfip.utils.Pair;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.jdesktop.swingworker.SwingWorker;

/**
 * <p>
 * Fenêtre de recherche d'un élément d'un document : la collectivité et le budget, puis la recherche
 * standard (les critères de la définition de l'élément) ou un plug-in de recherche ou d'export de
 * l'élément (ses critères, et ceux de l'élément auxquels il renvoie).
 * </p>
 * <p>
 * Un critère sert quand l'une de ses saisies est remplie. La recherche standard fait le chemin XPath
 * de l'élément suivi d'un prédicat par critère : les ##OPERATEUR:id## et ##VALEUR:id## du chemin du
 * critère sont remplacés par l'opérateur choisi et la valeur saisie (textes et dates :
 * ##OPERATEUR:id##(chemin, "##VALEUR:id##"), l'opérateur est une fonction). Les plug-ins
 * reçoivent les valeurs sous les noms VALEUR:id et OPERATEUR:id. Le résultat s'affiche dans la
 * fenêtre des résultats (ResultDisplayerThread).
 * </p>
 */
public class SearchWindow extends JInternalFrame {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(SearchWindow.class);

	public static final String ROLE_SEARCH = "SEARCH";

	/** format des dates saisies */
	public static final String DATE_FORMAT = "dd/MM/yyyy";

	/**
	 * The only plain string item in cbxRecherche; every other item is a PluginModel, which is how
	 * lancer and afficherCriteres tell the choices apart.
	 */
	private static final String RECHERCHE_STANDARD = "Recherche standard";

	private final ObmevoUser user;
	private final ElementModel em;
	private final DocumentModel dm;
	/** les colonnes et le tri des résultats, que l'utilisateur modifie (DlgSearchParams) */
	private final ListeResultatModel lrm;

	/**
	 * Items are Pair objects, and every getSelectedItem call in this class casts the result to
	 * Pair.
	 */
	final JComboBox<Pair> cbxCollectivite = new JComboBox<Pair>();
	final JComboBox<Pair> cbxBudget = new JComboBox<Pair>();
	final JComboBox<Object> cbxRecherche = new JComboBox<Object>();
	private final JPanel pnlCriteres = new JPanel(new GridBagLayout());
	private final JButton pbRechercher = new JButton("Rechercher");
	/** les saisies des critères affichés */
	final List<Saisie> saisies = new ArrayList<Saisie>();

	/**
	 * Null until the first result is shown; getResultWindow creates it.
	 */
	private ResultWindow resultWindow;

	/**
	 * Le menu d'un type de document : une entrée de recherche par élément qui a une liste de
	 * résultats ; la fenêtre s'ouvre dans le bureau de la fenêtre principale.
	 */
	public static JMenu createMenu(final MainWindow mw, DocumentModel dm) {
		// One submenu per document, with one item per element; elements without a result list are
		// skipped.
		JMenu menu = new JMenu(dm.getTitre());
		for (EtatModel etat : dm.getEtats()) {
			for (final ElementModel element : etat.getElements().values()) {
				if (element.getListeResultat() == null) {
					continue;
				}
				JMenuItem item = new JMenuItem("Rechercher : " + etat.getTitre() + " - " + element.getTitre() + "...");
				// Menu items are still listed without the SEARCH role, but they are disabled.
				item.setEnabled(mw.getConnectedUser().hasRole(ROLE_SEARCH));
				item.addActionListener(e -> {
					try {
						// Construction loads collectivites from the data layer. If that throws,
						// the error is shown and no window is added.
						SearchWindow sw = new SearchWindow(mw.getConnectedUser(), element);
						mw.getDesktop().add(sw);
						sw.setVisible(true);
					} catch (Exception ex) {
						DisplayExceptionDlg.displayException(mw, ex);
					}
				});
				menu.add(item);
			}
		}
		return menu;
	}

	public SearchWindow(ObmevoUser user, ElementModel em) throws Exception {
		super("Recherche : " + em.getParent().getParent().getTitre() + " - " + em.getTitre(), true, true, true, true);
		this.user = user;
		this.em = em;
		this.dm = em.getParent().getParent();
		// lrm is the clone of the element's result list, reattached to the element by setParent;
		// ResultWindow and the search plug-ins receive this object.
		this.lrm = em.getListeResultat().clone();
		lrm.setParent(em);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setGlassPane(new InterruptibleInfiniteGlassPane());
		initComponents();
		// Adding the first item to the empty combo selects it and fires the listener registered in
		// initComponents, so the budgets for it load at once.
		for (Pair p : getData().getCollectivites(dm, null, user)) {
			cbxCollectivite.addItem(p);
		}
		// pack runs after the combo is filled, so its width fits the loaded items.
		pack();
	}

	private static DataImpl getData() throws Exception {
		return DataLayerManager.getImplementation();
	}

	private void initComponents() throws Exception {
		JPanel ligne1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		ligne1.add(new JLabel(dm.getLibelleCollectivite() == null ? "Collectivité" : dm.getLibelleCollectivite()));
		ligne1.add(cbxCollectivite);
		ligne1.add(new JLabel("Budget"));
		ligne1.add(cbxBudget);
		JPanel ligne2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		ligne2.add(new JLabel("Recherche"));
		ligne2.add(cbxRecherche);
		JPanel haut = new JPanel(new GridLayout(2, 1));
		haut.add(ligne1);
		haut.add(ligne2);
		cbxCollectivite.addActionListener(e -> chargerBudgets());
		cbxRecherche.addItem(RECHERCHE_STANDARD);
		// Only plug-ins available for the active data layer and whose type is search or export are
		// offered.
		String layer = getData().getLayerName();
		for (PluginModel pm : em.getPlugins()) {
			if (pm.isAvailableFor(layer) && ("search".equals(pm.getPluginType()) || "export".equals(pm.getPluginType()))) {
				cbxRecherche.addItem(pm);
			}
		}
		cbxRecherche.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// Plug-ins are shown by their display name; the standard-search string is shown as
				// is.
				Object text = value instanceof PluginModel ? ((PluginModel) value).getDisplayName() : value;
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		cbxRecherche.addActionListener(e -> {
			try {
				afficherCriteres();
			} catch (Exception ex) {
				logger.error("critères", ex);
				DisplayExceptionDlg.displayException(SwingUtilities.getWindowAncestor(this), ex);
			}
		});

		JPanel bas = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pbRechercher.addActionListener(e -> lancer());
		JButton pbFermer = new JButton("Fermer");
		pbFermer.addActionListener(e -> dispose());
		bas.add(pbRechercher);
		bas.add(pbFermer);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(haut, BorderLayout.NORTH);
		JPanel centre = new JPanel(new BorderLayout());
		centre.add(pnlCriteres, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(centre), BorderLayout.CENTER);
		getContentPane().add(bas, BorderLayout.SOUTH);
		// The listener was added after the standard-search item, so it has not fired yet. This
		// call builds the criteria for that initial choice.
		afficherCriteres();
	}

	private void chargerBudgets() {
		cbxBudget.removeAllItems();
		// With no collectivite selected, the budget list stays empty and lancer will refuse to
		// run.
		Pair coll = (Pair) cbxCollectivite.getSelectedItem();
		if (coll == null) {
			return;
		}
		try {
			for (Pair p : getData().getBudgets(dm, coll, user)) {
				cbxBudget.addItem(p);
			}
		} catch (Exception ex) {
			logger.error("budgets de " + coll.key, ex);
			DisplayExceptionDlg.displayException(SwingUtilities.getWindowAncestor(this), ex);
		}
	}

	/** les critères de la recherche choisie */
	void afficherCriteres() throws Exception {
		// Clears the previous entries and widgets before rebuilding.
		saisies.clear();
		pnlCriteres.removeAll();
		List<CritereModel> criteres = new ArrayList<CritereModel>();
		Object choix = cbxRecherche.getSelectedItem();
		if (choix instanceof PluginModel) {
			PluginModel pm = (PluginModel) choix;
			criteres.addAll(pm.getCriteres());
			for (CritereRefModel crm : pm.getCriteresOp()) {
				// Referenced criteria are resolved by id among the element's own criteria and
				// appended after the plug-in's own criteria.
				criteres.add(em.getCritere(crm.getIdRef()));
			}
			// The button label follows the plug-in type: Exporter... for export, Rechercher
			// otherwise.
			pbRechercher.setText("export".equals(pm.getPluginType()) ? "Exporter..." : "Rechercher");
		} else {
			for (CritereModel cm : em.getAvailableCriteres()) {
				criteres.add(cm);
			}
			pbRechercher.setText("Rechercher");
		}
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(2, 4, 2, 4);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridy = 0;
		// Each criterion takes one grid row: its label in column 0, then its widgets in columns 1
		// to n, in Saisie order.
		for (CritereModel cm : criteres) {
			Saisie s = new Saisie(cm);
			saisies.add(s);
			gbc.gridx = 0;
			pnlCriteres.add(new JLabel(cm.getLibelle()), gbc);
			for (Component c : s.composants) {
				gbc.gridx++;
				pnlCriteres.add(c, gbc);
			}
			gbc.gridy++;
		}
		// revalidate and repaint are needed because components were removed and added after the
		// panel was shown.
		pnlCriteres.revalidate();
		pnlCriteres.repaint();
	}

	/** la recherche standard, le plug-in de recherche ou le plug-in d'export choisi */
	void lancer() {
		Pair coll = (Pair) cbxCollectivite.getSelectedItem();
		Pair budget = (Pair) cbxBudget.getSelectedItem();
		if (coll == null || budget == null) {
			JOptionPane.showMessageDialog(this, "Choisissez la collectivité et le budget.", "Recherche", JOptionPane.WARNING_MESSAGE);
			return;
		}
		try {
			Object choix = cbxRecherche.getSelectedItem();
			// The standard search is any choice that is not a PluginModel; a plug-in whose type is
			// not search is handled as an export.
			if (!(choix instanceof PluginModel)) {
				rechercher(coll, budget);
			} else if ("search".equals(((PluginModel) choix).getPluginType())) {
				rechercher((PluginModel) choix, coll, budget);
			} else {
				exporter((PluginModel) choix, coll, budget);
			}
		} catch (Exception ex) {
			// This includes the IllegalArgumentException that getValeur throws for an unreadable
			// date, so that input error also reaches the user as a dialog.
			logger.error("recherche", ex);
			DisplayExceptionDlg.displayException(SwingUtilities.getWindowAncestor(this), ex);
		}
	}

	/** la recherche standard, sur les critères remplis */
	private void rechercher(Pair coll, Pair budget) throws Exception {
		// Starts from the element path and appends one predicate per used criterion. For example,
		// path /a/b with two used criteria gives /a/b[p1][p2].
		StringBuilder xpath = new StringBuilder(em.getPath().getFormattedPath());
		Vector<CritereModel> utilises = new Vector<CritereModel>();
		for (Saisie s : saisies) {
			if (s.isUtilise()) {
				xpath.append(s.getPredicat());
				utilises.add(s.critere);
			}
		}
		logger.debug("recherche " + xpath);
		// The used criteria are passed alongside the XPath, in the same order as their predicates.
		DataResultSet drs = getData().search(em, coll, budget, xpath.toString(), lrm, utilises, user);
		// run is called directly, so the display happens on the current thread, which is the event
		// thread when lancer runs from the button.
		new ResultDisplayerThread(drs, lrm, 0, em, this).run();
	}

	/** les valeurs saisies des critères utilisés : VALEUR:id et OPERATEUR:id */
	private Hashtable<String, String> getParametres() {
		Hashtable<String, String> params = new Hashtable<String, String>();
		for (Saisie s : saisies) {
			if (s.isUtilise()) {
				// Only used criteria contribute their VALEUR and OPERATEUR entries.
				s.putParametres(params);
			}
		}
		return params;
	}

	/** ce que reçoit tout plug-in : sa définition, la collectivité, le budget, les saisies et l'élément */
	private void preparer(Plugin p, PluginModel pm, Pair coll, Pair budget) {
		p.setPluginModel(pm);
		p.setCollectivite(coll);
		p.setBudget(budget);
		p.setParameters(getParametres());
		p.setElementModel(em);
	}

	/** un plug-in de recherche : l'ancien contrat en tâche de fond, le nouveau par getResultSet() */
	private void rechercher(PluginModel pm, Pair coll, Pair budget) throws Exception {
		// Two contracts are handled. A class assignable to the local SearchPlugin is built with no
		// arguments; any other class is taken as the data-layer SearchPlugin and built with the
		// user. The local type is assigned to the data-layer type here, so it is a subtype of it.
		Class<?> clazz = Class.forName(pm.getPluginClass());
		final fr.quanenix.finances.dgfip.obmevo.plugins.SearchPlugin sp;
		if (SearchPlugin.class.isAssignableFrom(clazz)) {
			sp = (SearchPlugin) clazz.getConstructor().newInstance();
		} else {
			sp = (fr.quanenix.finances.dgfip.obmevo.plugins.SearchPlugin) clazz.getConstructor(ObmevoUser.class).newInstance(user);
		}
		preparer(sp, pm, coll, budget);
		sp.setListeResultatModel(lrm);
		// The local kind runs itself with start 0 and this window, then this method returns; the
		// glass pane below is not used for it.
		if (sp instanceof SearchPlugin) {
			SearchPlugin old = (SearchPlugin) sp;
			old.setStart(0);
			old.setSearchWindow(this);
			old.setProgressVisible(true);
			old.execute();
			return;
		}
		final InterruptibleInfiniteGlassPane glass = (InterruptibleInfiniteGlassPane) getGlassPane();
		// Other plug-ins run getResultSet in a SwingWorker. done runs on the event thread, hides
		// the pane, and then calls get(). get() rethrows a plug-in failure wrapped in an
		// ExecutionException, which is logged and shown.
		SwingWorker<DataResultSet, Object> worker = new SwingWorker<DataResultSet, Object>() {
			@Override
			protected DataResultSet doInBackground() throws Exception {
				return sp.getResultSet();
			}

			@Override
			protected void done() {
				glass.setVisible(false);
				try {
					new ResultDisplayerThread(get(), lrm, 0, em, SearchWindow.this).run();
				} catch (Exception ex) {
					logger.error("plug-in " + pm.getId(), ex);
					DisplayExceptionDlg.displayException(SwingUtilities.getWindowAncestor(SearchWindow.this), ex);
				}
			}
		};
		// The pane is shown with the worker before execute, so it is up for the whole run.
		glass.setVisible(worker);
		worker.execute();
	}

	/** un plug-in d'export : le fichier choisi par l'utilisateur, écrit en tâche de fond (le plug-in l'ouvre à la fin) */
	private void exporter(PluginModel pm, Pair coll, Pair budget) throws Exception {
		final ExportPlugin ep = (ExportPlugin) Class.forName(pm.getPluginClass()).getConstructor().newInstance();
		preparer(ep, pm, coll, budget);
		// Parameters are computed before the file chooser opens; if the user cancels, the plug-in
		// is simply not executed.
		ep.computeParameters();
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(ep.getFileFilter());
		// The proposed name is the plug-in id plus the lowercased default extension; for example,
		// id EXP with XLS gives EXP.xls.
		fc.setSelectedFile(new File(pm.getId() + "." + ep.getDefaultFileExtension().toLowerCase()));
		if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		// The chosen path is passed as is, with no extension forced.
		ep.setFileName(fc.getSelectedFile().getPath());
		ep.execute();
	}

	/** la fenêtre des résultats de cette recherche, créée à la première recherche */
	public ResultWindow getResultWindow() {
		// A closed window is replaced rather than reused. When on a desktop, the new one is placed
		// 30 px right of this window and 10 px below its bottom edge.
		if (resultWindow == null || resultWindow.isClosed()) {
			resultWindow = new ResultWindow(this, em);
			if (getDesktopPane() != null) {
				getDesktopPane().add(resultWindow);
				resultWindow.setLocation(getX() + 30, getY() + getHeight() + 10);
			}
			resultWindow.setVisible(true);
		}
		return resultWindow;
	}

	public ObmevoUser getUser() {
		return user;
	}

	/** la collectivité choisie */
	public Pair getCollectivite() {
		// Returns null when the combo is empty.
		return (Pair) cbxCollectivite.getSelectedItem();
	}

	/** le budget choisi */
	public Pair getBudget() {
		return (Pair) cbxBudget.getSelectedItem();
	}

	/** affiche le libellé d'un couple (opérateurs, options) */
	private static final DefaultListCellRenderer LIBELLE_RENDERER = new DefaultListCellRenderer() {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// Pair items are shown by their libelle and anything else as is.
			Object text = value instanceof Pair ? ((Pair) value).libelle : value;
			return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
		}
	};

	/** les saisies d'un critère : opérateur et valeur de ses saisies libres, valeur de ses listes */
	class Saisie {

		final CritereModel critere;
		final List<Component> composants = new ArrayList<Component>();
		/** par id de saisie */
		final Map<String, JComboBox<Pair>> operateurs = new LinkedHashMap<String, JComboBox<Pair>>();
		final Map<String, JTextField> textes = new LinkedHashMap<String, JTextField>();
		final Map<String, JComboBox<Pair>> listes = new LinkedHashMap<String, JComboBox<Pair>>();
		/**
		 * Input models by id, which getValeur uses for the uppercase and date rules.
		 */
		private final Map<String, InputModel> inputs = new LinkedHashMap<String, InputModel>();

		Saisie(CritereModel critere) throws Exception {
			this.critere = critere;
			for (XmlMarshallable xm : critere.getInputs()) {
				if (xm instanceof InputModel) {
					InputModel im = (InputModel) xm;
					inputs.put(im.getId(), im);
					// An input keeps an operator combo unless the definition removes it. The combo
					// is filled from the data layer for the input's datatype; without it, the
					// input's label, if any, is shown instead.
					if (!im.hasToRemoveOperator()) {
						JComboBox<Pair> op = new JComboBox<Pair>(getData().getOperators(im.getDatatype()));
						op.setRenderer(LIBELLE_RENDERER);
						operateurs.put(im.getId(), op);
						composants.add(op);
					} else if (im.getLibelle() != null) {
						composants.add(new JLabel(im.getLibelle()));
					}
					// Date fields are narrower, 8 columns against 12, and their tooltip shows the
					// expected input format.
					JTextField tf = new JTextField("date".equals(im.getDatatype()) ? 8 : 12);
					if ("date".equals(im.getDatatype())) {
						tf.setToolTipText(DATE_FORMAT);
					}
					textes.put(im.getId(), tf);
					composants.add(tf);
				} else if (xm instanceof SelectModel) {
					SelectModel sm = (SelectModel) xm;
					JComboBox<Pair> cbx = new JComboBox<Pair>();
					cbx.setRenderer(LIBELLE_RENDERER);
					// An empty Pair comes first, so the default selection means no value;
					// isUtilise and putParametres test for its empty key.
					cbx.addItem(new Pair("", ""));
					if (sm.getOptions() != null) {
						addOptions(cbx, sm.getOptions());
					}
					for (ResourceRefModel rrm : sm.getResources()) {
						// Options from referenced document resources are appended after the inline
						// options.
						for (XmlMarshallable o : dm.getResource(rrm.getRefId()).getData()) {
							if (o instanceof OptionModel) {
								cbx.addItem(new Pair(((OptionModel) o).getValue(), ((OptionModel) o).getLibelle()));
							}
						}
					}
					if (sm.getValue() != null) {
						cbx.setSelectedItem(new Pair(sm.getValue(), null));
					}
					if (sm.getLibelle() != null) {
						composants.add(new JLabel(sm.getLibelle()));
					}
					listes.put(sm.getId(), cbx);
					composants.add(cbx);
				}
			}
		}

		private void addOptions(JComboBox<Pair> cbx, List<OptionModel> options) {
			for (OptionModel om : options) {
				cbx.addItem(new Pair(om.getValue(), om.getLibelle()));
			}
		}

		/** vrai si l'une des saisies libres est remplie, ou, sans saisie libre, si une valeur est choisie */
		boolean isUtilise() {
			// Free inputs decide alone: a non-blank one means the criterion is used. If there are
			// free inputs but all are blank, the lists are ignored; for example, one blank text
			// field plus a list set to X gives false.
			for (JTextField tf : textes.values()) {
				if (tf.getText().trim().length() > 0) {
					return true;
				}
			}
			if (!textes.isEmpty()) {
				return false;
			}
			for (JComboBox<Pair> cbx : listes.values()) {
				if (((Pair) cbx.getSelectedItem()).key.length() > 0) {
					return true;
				}
			}
			return false;
		}

		/** la valeur saisie : en majuscules si demandé, une date au format des documents */
		String getValeur(String id) {
			InputModel im = inputs.get(id);
			String v = textes.get(id).getText().trim();
			if (im.isUppercase()) {
				v = v.toUpperCase();
			}
			if ("date".equals(im.getDatatype()) && v.length() > 0) {
				try {
					// Reparses the input from the dd/MM/yyyy format and reformats it with the
					// definition's XML date format. Both formatters are lenient by default, so an
					// out-of-range day such as 32 rolls into the next month instead of failing.
					v = new SimpleDateFormat(im.getXmlDateFormat()).format(new SimpleDateFormat(DATE_FORMAT).parse(v));
				} catch (ParseException pEx) {
					logger.info("date illisible : " + v);
					// The parse error becomes an IllegalArgumentException naming the expected
					// format; lancer catches it and shows it.
					throw new IllegalArgumentException("Date illisible : " + v + " (format attendu " + DATE_FORMAT + ")");
				}
			}
			return v;
		}

		void putParametres(Map<String, String> params) {
			for (String id : textes.keySet()) {
				String v = getValeur(id);
				// Blank inputs add nothing, and an operator is only added together with a value.
				if (v.length() > 0) {
					params.put("VALEUR:" + id, v);
					if (operateurs.containsKey(id)) {
						params.put("OPERATEUR:" + id, ((Pair) operateurs.get(id).getSelectedItem()).key);
					}
				}
			}
			for (Map.Entry<String, JComboBox<Pair>> e : listes.entrySet()) {
				String v = ((Pair) e.getValue().getSelectedItem()).key;
				if (v.length() > 0) {
					params.put("VALEUR:" + e.getKey(), v);
				}
			}
		}

		/** le prédicat XPath du critère : {chemin} de la définition, opérateurs et valeurs remplacés */
		String getPredicat() {
			String data = critere.getPath().getFormattedPath();
			// Operators are substituted first, whether or not their input is filled.
			for (Map.Entry<String, JComboBox<Pair>> e : operateurs.entrySet()) {
				data = data.replace("##OPERATEUR:" + e.getKey() + "##", ((Pair) e.getValue().getSelectedItem()).key);
			}
			// Reuses putParametres, so values arrive already uppercased or date-converted, and an
			// unreadable date throws from here too.
			Map<String, String> params = new Hashtable<String, String>();
			putParametres(params);
			for (Map.Entry<String, String> e : params.entrySet()) {
				// entre les guillemets du chemin, la saisie reste une valeur
				data = data.replace("\"##" + e.getKey() + "##\"", XPathModel.literal(e.getValue()));
				// After the quoted form, any bare placeholder gets the raw value. For example,
				// ##OPERATEUR:n##(x, "##VALEUR:n##") with contains and abc becomes contains(x,
				// followed by the literal built from abc.
				data = data.replace("##" + e.getKey() + "##", e.getValue());
			}
			// saisie vide : chaîne vide
			data = data.replaceAll("\"?##[^#]*##\"?", "\"\"");
			// Braces in the definition become brackets only now, after every replacement; for
			// example, {x=1} becomes [x=1].
			return data.replace('{', '[').replace('}', ']');
		}
	}
}

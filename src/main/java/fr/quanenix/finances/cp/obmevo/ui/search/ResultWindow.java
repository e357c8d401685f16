/*
 * Shows one page of a search result in a table whose columns are the result-list fields flagged as
 * shown by default, and pages through the DataResultSet on demand. display records the result set,
 * the list model, the collectivite and the budget, then afficherPage fills the lignes and colonnes
 * lists that ResultTableModel reads. A double click or Consulter builds an obmevo:/query address
 * from the selected row's identifier fields and opens it in an HtmlViewer on the desktop. The
 * export button passes the current results to DlgSearchConfig. The consult and export actions are
 * enabled by the BROWSE and EXPORT roles.
 */
package fr.quanenix.finances.cp.obmevo.ui.search;

import fr.quanenix.finances.cp.obmevo.ui.HtmlViewer;
import fr.quanenix.finances.cp.obmevo.ui.MainWindow;
import fr.quanenix.finances.cp.obmevo.ui.export.DlgSearchConfig;
import fr.quanenix.finances.cp.obmevo.ui.searchParams.DlgSearchParams;
import fr.quanenix.finances.cp.utils.Amount;
import fr.quanenix.finances.cp.utils.ui.DisplayExceptionDlg;
import fr.quanenix.finances.dgfip.obmevo.common.config.ChampModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ListeResultatModel;
import fr.quanenix.finances.dgfip.obmevo.data.DataHandler;
import fr.quanenix.finances.dgfip.obmevo.data.DataResultSet;
import fr.quanenix.finances.dgfip.utils.Pair;
import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;

/**
 * Résultats d'une recherche, page par page : les champs affichés de la liste de résultats, dans son
 * ordre et son tri (modifiables par "Tris et champs affichés"). D'une ligne on ouvre le document
 * dans le visualiseur (obmevo:/query sur les champs identifiants de la ligne) ; les résultats
 * s'exportent par les configurations d'export de l'état.
 */
public class ResultWindow extends JInternalFrame {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(ResultWindow.class);

	/**
	 * These roles are checked once, at construction; without them, Consulter or the export button
	 * stays disabled for the life of the window.
	 */
	public static final String ROLE_BROWSE = "BROWSE";
	public static final String ROLE_EXPORT = "EXPORT";

	private final SearchWindow searchWindow;
	private final ElementModel em;
	private final DocumentModel dm;

	/**
	 * Replaced on each display call; paging, sorting and export all use whichever result set is
	 * current.
	 */
	private DataResultSet drs;
	private ListeResultatModel lrm;
	/** la collectivité et le budget de la recherche */
	private Pair collectivite;
	private Pair budget;
	/** les lignes de la page */
	final List<DataHandler> lignes = new ArrayList<DataHandler>();
	/** pour chaque colonne du tableau, son rang dans la liste de résultats */
	private final List<Integer> colonnes = new ArrayList<Integer>();

	final ResultTableModel tableModel = new ResultTableModel();
	private final JTable table = new JTable(tableModel);
	final JLabel lblInfo = new JLabel();
	private final JButton pbPrecedente = new JButton("< Page précédente");
	private final JButton pbSuivante = new JButton("Page suivante >");
	private final JButton pbConsulter = new JButton("Consulter");

	public ResultWindow(SearchWindow searchWindow, ElementModel em) {
		super("Résultats : " + em.getTitre(), true, true, true, true);
		this.searchWindow = searchWindow;
		this.em = em;
		this.dm = em.getParent().getParent();
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		initComponents();
		setSize(750, 350);
	}

	private void initComponents() {
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click consults only while the button is enabled, so the BROWSE role
				// also gates this path.
				if (e.getClickCount() == 2 && pbConsulter.isEnabled()) {
					consulter();
				}
			}
		});
		// Paging is relative to the result set's own current page; this window keeps no page
		// counter.
		pbPrecedente.addActionListener(e -> afficherPage(drs.getCurrentPage() - 1));
		pbSuivante.addActionListener(e -> afficherPage(drs.getCurrentPage() + 1));
		JButton pbTris = new JButton("Tris et champs affichés...");
		pbTris.addActionListener(e -> trisEtChamps());
		pbConsulter.addActionListener(e -> consulter());
		pbConsulter.setEnabled(searchWindow.getUser().hasRole(ROLE_BROWSE));
		JButton pbExporter = new JButton("Configurations d'export...");
		// The state id passed is the element's parent id. drs is read when the button is clicked,
		// so the dialog receives the results shown at that moment.
		pbExporter.addActionListener(e -> new DlgSearchConfig(SwingUtilities.getWindowAncestor(this), dm, em.getParent().getId(), em, drs).setVisible(true));
		pbExporter.setEnabled(searchWindow.getUser().hasRole(ROLE_EXPORT));

		JPanel haut = new JPanel(new FlowLayout(FlowLayout.LEFT));
		haut.add(pbPrecedente);
		haut.add(pbSuivante);
		haut.add(lblInfo);
		JPanel bas = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		bas.add(pbTris);
		bas.add(pbConsulter);
		bas.add(pbExporter);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(haut, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(bas, BorderLayout.SOUTH);
	}

	/** montre la page d'un résultat */
	public void display(DataResultSet drs, ListeResultatModel lrm, int page) {
		this.drs = drs;
		this.lrm = lrm;
		this.collectivite = searchWindow.getCollectivite();
		this.budget = searchWindow.getBudget();
		// The list model is set on the result set before the first page is read.
		drs.setListeResultatModel(lrm);
		afficherPage(page);
		// Overrides the page summary that afficherPage has just written, when the page holds no
		// row.
		if (lignes.isEmpty()) {
			lblInfo.setText("Aucun résultat ne correspond à la recherche.");
		}
		toFront();
	}

	/** lit la page et la montre, dans les colonnes et le tri de la liste de résultats */
	void afficherPage(int page) {
		// setPage must come before the hasNext loop, which then drains every row of that page into
		// lignes.
		drs.setPage(page);
		lignes.clear();
		while (drs.hasNext()) {
			lignes.add(drs.next());
		}
		// Columns are recomputed on every page because the sort dialog may change which fields are
		// shown. For example, with fields 0 to 3 where only 1 and 3 are shown, colonnes becomes
		// [1, 3].
		colonnes.clear();
		for (int i = 0; i < lrm.getListeChamps().size(); i++) {
			if (lrm.getListeChamps().get(i).isAfficheDefaut()) {
				colonnes.add(i);
			}
		}
		// Fires a structure change rather than a data change, because the column count and the
		// column names may differ from the previous page.
		tableModel.fireTableStructureChanged();
		// page is zero-based but shown one-based, so page 0 reads as Page 1 / N.
		lblInfo.setText("Page " + (page + 1) + " / " + drs.getEstimatedPageCount() + " (" + drs.getEstimatedSize() + " résultat(s), " + lignes.size()
				+ " lignes sur cette page)");
		pbPrecedente.setEnabled(page > 0);
		pbSuivante.setEnabled(drs.hasNextPage());
	}

	private void trisEtChamps() {
		// dispose and the page reload follow setVisible directly, so the reload picks up whatever
		// the dialog changed in lrm.
		DlgSearchParams dlg = new DlgSearchParams((Frame) SwingUtilities.getAncestorOfClass(Frame.class, this), true, lrm);
		dlg.setLocationRelativeTo(this);
		dlg.setVisible(true);
		dlg.dispose();
		afficherPage(drs.getCurrentPage());
	}

	/** ouvre le document de la ligne choisie dans le visualiseur */
	private void consulter() {
		int row = table.getSelectedRow();
		if (row < 0) {
			return;
		}
		try {
			// The selected row indexes lignes directly, since the table has no sorter.
			HtmlViewer viewer = new HtmlViewer(getQuery(lignes.get(row)), dm.getTitre() + " - " + em.getTitre(), MainWindow.getInstance());
			getDesktopPane().add(viewer);
			viewer.setVisible(true);
			viewer.toFront();
		} catch (Exception ex) {
			logger.error("consultation", ex);
			// Any failure, including an XPath evaluation error while building the query, is logged
			// and shown in a dialog rather than thrown.
			DisplayExceptionDlg.displayException(SwingUtilities.getWindowAncestor(this), ex);
		}
	}

	/**
	 * L'adresse du document d'une ligne : obmevo:/query sur l'élément, la collectivité et le budget
	 * de la recherche, et le chemin des valeurs de ses champs identifiants.
	 */
	String getQuery(DataHandler dh) throws XPathExpressionException, UnsupportedEncodingException {
		// Uses a fresh XPath with the document's namespaces, so prefixed field paths resolve
		// against the row element.
		XPath xp = FactoryProvider.getXPathFactory().newXPath();
		xp.setNamespaceContext(dm.getNamespaces());
		StringBuilder path = new StringBuilder();
		for (ChampModel cm : lrm.getListeChamps()) {
			if (cm.isIdentifiant()) {
				String v = xp.evaluate(cm.getPath().getFormattedPath(), dh.getElement());
				// A value containing an apostrophe is wrapped in double quotes, and any other
				// value in single quotes; for example, l'an becomes "l'an".
				String quote = v.indexOf('\'') >= 0 ? "\"" : "'";
				// The first identifier opens the predicate and later ones are joined with and. For
				// example, identifier fields a=1 and b=2 give [a='1' and b='2'].
				path.append(path.length() == 0 ? "[" : " and ").append(cm.getPath().getFormattedPath()).append('=').append(quote).append(v).append(quote);
			}
		}
		if (path.length() > 0) {
			path.append(']');
		}
		// Each parameter is URL-encoded as UTF-8. The path parameter is left out when no field is
		// an identifier.
		return "obmevo:/query?docId=" + enc(dm.getId()) + "&etatId=" + enc(em.getParent().getId()) + "&elementId=" + enc(em.getId()) + "&collectivite="
				+ enc(collectivite.key) + "&budget=" + enc(budget.key) + (path.length() > 0 ? "&path=" + enc(path.toString()) : "");
	}

	private static String enc(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8");
	}

	public DataResultSet getDataResultSet() {
		return drs;
	}

	/** les champs affichés de la page */
	class ResultTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		public int getRowCount() {
			return lignes.size();
		}

		public int getColumnCount() {
			return colonnes.size();
		}

		@Override
		public String getColumnName(int column) {
			// The table column is mapped through colonnes to its field in the result list.
			return lrm.getListeChamps().get(colonnes.get(column)).getLibelle();
		}

		public Object getValueAt(int row, int column) {
			Object v = lignes.get(row).getValueAtColumn(colonnes.get(column));
			if (v instanceof Amount) {
				// Amounts are shown with two decimals, a French decimal comma and no grouping; for
				// example, 1234.5 gives 1234,50.
				return String.format(Locale.FRANCE, "%.2f", ((Amount) v).doubleValue());
			} else if (v instanceof Date) {
				// Dates use the search window's input format; any other value is returned
				// unchanged.
				return new SimpleDateFormat(SearchWindow.DATE_FORMAT).format((Date) v);
			}
			return v;
		}
	}
}

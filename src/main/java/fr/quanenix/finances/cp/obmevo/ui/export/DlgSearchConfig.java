/*
 * Lists the export configurations saved for one state and the connected user in a table, and lets
 * the user reload, create, edit or delete them through EditConfig and the data layer. It can also
 * export the given search results with the selected configuration into an .xls file. The configs
 * vector is the shared state: bRechercherActionPerformed replaces it, and the table model and the
 * selection-driven button states read it by row index. An export stores its target in fExport
 * before the Exporter starts, so showXLS, run at the end, knows which file to open.
 */
package fr.quanenix.finances.cp.obmevo.ui.export;

import fr.quanenix.finances.cp.obmevo.export.Exporter;
import fr.quanenix.finances.cp.obmevo.ui.MainWindow;
import fr.quanenix.finances.cp.utils.StartUrl;
import fr.quanenix.finances.cp.utils.ui.DisplayExceptionDlg;
import fr.quanenix.finances.cp.utils.ui.InterruptibleInfiniteGlassPane;
import fr.quanenix.finances.dgfip.obmevo.common.ToolException;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.data.DataResultSet;
import fr.quanenix.finances.dgfip.obmevo.export.ConfigModel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

/**
 * Les configurations d'export d'un état : liste, création et modification (EditConfig),
 * suppression, et export des résultats d'une recherche avec la configuration choisie (Exporter,
 * annulable par le bouton du voile) ; le fichier produit est ouvert à la fin.
 */
public class DlgSearchConfig extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(DlgSearchConfig.class);

	private final DocumentModel dm;
	private final String etatId;
	private final ElementModel em;
	/**
	 * When this is null, updateButtons keeps the Exporter button disabled whatever is selected.
	 */
	private final DataResultSet drs;

	/**
	 * Each reload replaces this vector rather than changing it in place. Table rows map one-to-one
	 * onto its indexes, so getSelectedConfig can read it with the selected row.
	 */
	private Vector<ConfigModel> configs = new Vector<ConfigModel>();
	/**
	 * Holds the last chosen export target, with .xls already appended if it was missing; showXLS
	 * reads it.
	 */
	private File fExport;

	private final ConfigsTableModel tableModel = new ConfigsTableModel();
	private final JTable table = new JTable(tableModel);
	/**
	 * These three are fields, unlike the other buttons, because updateButtons enables and disables
	 * them as the selection changes.
	 */
	private final JButton bModifier = new JButton("Modifier...");
	private final JButton bSupprimer = new JButton("Supprimer");
	private final JButton bExporter = new JButton("Exporter...");

	/**
	 * @param owner la fenêtre de recherche
	 * @param dm le document
	 * @param etatId l'état dont on gère les configurations
	 * @param em l'élément recherché
	 * @param drs les résultats à exporter (null : gestion des configurations seulement)
	 */
	public DlgSearchConfig(Window owner, DocumentModel dm, String etatId, ElementModel em, DataResultSet drs) {
		super(owner, "Configurations d'export");
		this.dm = dm;
		this.etatId = etatId;
		this.em = em;
		this.drs = drs;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// The glass pane is installed at construction so that exporter can later cast it back to
		// InterruptibleInfiniteGlassPane.
		setGlassPane(new InterruptibleInfiniteGlassPane());
		initComponents();
		// Loads the list once, passing a null event that the method never reads. This also sets
		// the first button states: all three are disabled, since nothing is selected yet.
		bRechercherActionPerformed(null);
		setSize(600, 350);
		setLocationRelativeTo(owner);
	}

	private void initComponents() {
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JLabel(" " + dm.getTitre() + " - " + dm.getEtatById(etatId).getTitre()), BorderLayout.NORTH);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Every selection change re-evaluates which buttons apply.
		table.getSelectionModel().addListSelectionListener(e -> updateButtons());
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton bRechercher = new JButton("Actualiser");
		bRechercher.addActionListener(this::bRechercherActionPerformed);
		JButton bNouvelle = new JButton("Nouvelle...");
		// New opens EditConfig with the state id, while Modify opens it with the selected
		// configuration; both use this dialog as owner.
		bNouvelle.addActionListener(e -> new EditConfig(this, dm, etatId).setVisible(true));
		bModifier.addActionListener(e -> new EditConfig(this, dm, getSelectedConfig()).setVisible(true));
		bSupprimer.addActionListener(e -> supprimer());
		bExporter.addActionListener(e -> exporter());
		JButton bFermer = new JButton("Fermer");
		bFermer.addActionListener(e -> dispose());
		buttons.add(bRechercher);
		buttons.add(bNouvelle);
		buttons.add(bModifier);
		buttons.add(bSupprimer);
		buttons.add(bExporter);
		buttons.add(bFermer);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	/** relit les configurations de l'état (appelé aussi par EditConfig après un enregistrement) */
	void bRechercherActionPerformed(ActionEvent evt) {
		try {
			// Configurations are fetched per document id, state id and connected user.
			configs = DataLayerManager.getImplementation().getListeConfigsExport(dm.getId(), etatId, MainWindow.getInstance().getConnectedUser());
		} catch (Exception e) {
			logger.error("lecture des configurations d'export", e);
			DisplayExceptionDlg.displayException(this, e);
			// On failure the list is emptied rather than left stale, so the table shows no rows
			// instead of outdated ones.
			configs = new Vector<ConfigModel>();
		}
		// A full data-changed event makes JTable clear its selection, so the updateButtons call
		// that follows disables the selection-dependent buttons.
		tableModel.fireTableDataChanged();
		updateButtons();
	}

	private ConfigModel getSelectedConfig() {
		int row = table.getSelectedRow();
		// JTable returns -1 when no row is selected, and this method then returns null. The row is
		// used directly as a list index because the table has no sorter or filter.
		return row < 0 ? null : configs.get(row);
	}

	private void updateButtons() {
		boolean selected = getSelectedConfig() != null;
		bModifier.setEnabled(selected);
		bSupprimer.setEnabled(selected);
		// Export needs both a selected configuration and a result set.
		bExporter.setEnabled(selected && drs != null);
	}

	private void supprimer() {
		ConfigModel cm = getSelectedConfig();
		// Only an explicit Yes continues; No or closing the prompt cancels the deletion.
		if (JOptionPane.showConfirmDialog(this, "Supprimer la configuration " + cm.getCode() + " ?", "Suppression", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		try {
			DataLayerManager.getImplementation().deleteConfigExport(cm, MainWindow.getInstance().getConnectedUser());
		} catch (Exception e) {
			logger.error("suppression de la configuration d'export " + cm.getId(), e);
			DisplayExceptionDlg.displayException(this, e);
		}
		// Reloads even after a failed deletion, so the table matches what the data layer now
		// holds.
		bRechercherActionPerformed(null);
	}

	/** exporte les résultats avec la configuration choisie dans le fichier que l'utilisateur désigne */
	private void exporter() {
		ConfigModel cm = getSelectedConfig();
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new FileNameExtensionFilter("Classeurs Excel (*.xls)", "xls"));
		// Proposes the configuration code as the file name; for example, code ABC gives ABC.xls.
		fc.setSelectedFile(new File(cm.getCode() + ".xls"));
		if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File f = fc.getSelectedFile();
		// The check ignores case: report.XLS is kept as is, while report becomes report.xls.
		if (!f.getName().toLowerCase().endsWith(".xls")) {
			f = new File(f.getPath() + ".xls");
		}
		// Stored before the Exporter is built, so showXLS has the path when the export ends.
		fExport = f;
		Exporter exporter = new Exporter(f, drs, dm, etatId, em, cm);
		exporter.setParentFrame(this);
		((InterruptibleInfiniteGlassPane) getGlassPane()).setVisible(exporter);
		// The export is started only after the glass pane has been shown with it.
		exporter.execute();
	}

	/** fin d'un export (appelé par l'Exporter) : ôte le voile et ouvre le fichier produit */
	public void showXLS() {
		// Hiding the pane is queued on the event thread. Opening the file happens right away on
		// the calling thread.
		SwingUtilities.invokeLater(() -> getGlassPane().setVisible(false));
		try {
			// A failure to open the file is only logged; no dialog is shown.
			StartUrl.startUrl(fExport.getPath());
		} catch (ToolException e) {
			logger.error("ouverture de " + fExport, e);
		}
	}

	/**
	 * Reads the outer configs on every call and keeps no copy of its own, so it always reflects
	 * the latest reload.
	 */
	private class ConfigsTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		private final String[] columns = { "Code", "Libellé", "Propriétaire", "Créée le" };

		public int getRowCount() {
			return configs.size();
		}

		public int getColumnCount() {
			return columns.length;
		}

		@Override
		public String getColumnName(int column) {
			return columns[column];
		}

		public Object getValueAt(int row, int column) {
			ConfigModel cm = configs.get(row);
			switch (column) {
			case 0:
				return cm.getCode();
			case 1:
				return cm.getLibelle();
			case 2:
				return cm.getOwner();
			default:
				// Any column index from 3 up lands here. The creation date is shown as
				// day/month/year hour:minute, or left blank when absent, and a new formatter is
				// created for each cell.
				return cm.getDateCreation() == null ? null : new SimpleDateFormat("dd/MM/yyyy HH:mm").format(cm.getDateCreation());
			}
		}
	}
}

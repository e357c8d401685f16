/*
 * Modal editor for the collectivités assigned to one user, identified by the numeric key of the
 * Pair it receives. The table is filled from DataHelper.getCollectivitesUtilisateur at
 * construction and again after each change, so it shows what the database holds. Ajouter runs
 * DlgSelectCollectivite and writes each returned entry through DataHelper. Retirer removes the
 * selected rows the same way. Each write happens as soon as the button is used, and Fermer only
 * hides the dialog.
 */
package fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.ui;

import fr.quanenix.finances.cp.utils.PropertiesExpansion;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.DataHelper;
import fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.DataHelper.CollectiviteLib;
import fr.quanenix.finances.dgfip.utils.Pair;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingx.JXTable;

/**
 * Les collectivités d'un utilisateur : ajout (choisies ou créées dans DlgSelectCollectivite) et
 * retrait des lignes sélectionnées, enregistrés aussitôt.
 */
public class DlgCollectivitesUtilisateur extends JDialog {

	private static final long serialVersionUID = 1L;

	/** les natures d'identifiant des collectivités (code, libellé), dans l'ordre de présentation */
	public static final Map<String, String> naturesIdentifiants;

	static {
		// Insertion order is kept so iteration yields SIRET then CODIC, the display order; the map
		// is then wrapped read-only so no caller can alter this shared static table.
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("SIRET", "Numéro SIRET");
		m.put("CODIC", "Codique (poste comptable)");
		naturesIdentifiants = Collections.unmodifiableMap(m);
	}

	/** le libellé de la nature d'identifiant, le code lui-même s'il est inconnu */
	public static String getTypIdLib(String natId) {
		// Unknown codes fall back to the code itself, e.g. 'SIRET' gives 'Numéro SIRET' while
		// 'XYZ' gives 'XYZ'.
		String lib = naturesIdentifiants.get(natId);
		return lib == null ? natId : lib;
	}

	/** Table des collectivités : nature, identifiant, libellé. */
	public static class TableCollectivitesModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;
		private static final String[] COLUMNS = { "Nature", "Identifiant", "Libellé" };

		/**
		 * Replaced as a whole by setData; the model itself never adds or removes entries.
		 */
		private List<CollectiviteLib> data;

		public TableCollectivitesModel(ArrayList<CollectiviteLib> data) {
			this.data = data;
		}

		public void setData(List<CollectiviteLib> data) {
			this.data = data;
			// Tells the table that every row may have changed, so it rereads the row count and all
			// cells.
			fireTableDataChanged();
		}

		public CollectiviteLib getElementAt(int row) {
			return data.get(row);
		}

		public int getRowCount() {
			return data.size();
		}

		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		public Object getValueAt(int row, int column) {
			CollectiviteLib coll = data.get(row);
			switch (column) {
			case 0:
				return getTypIdLib(coll.getNature());
			case 1:
				return coll.getId();
			// Every column index from 2 upward yields the label; with three columns this covers
			// only column 2.
			default:
				return coll.getLibelle();
			}
		}
	}

	private final long utiId;
	private final ObmevoUser user;
	private final PropertiesExpansion applicationProperties;
	/**
	 * Starts empty; reload() fills it before the dialog is first shown.
	 */
	private final TableCollectivitesModel model = new TableCollectivitesModel(new ArrayList<CollectiviteLib>());
	private final JXTable tblCollectivites = new JXTable(model);

	/**
	 * @param utilisateur
	 *            l'utilisateur dont les collectivités sont montrées (clé : UTI_ID, libellé : login)
	 * @param user
	 *            l'administrateur connecté
	 */
	public DlgCollectivitesUtilisateur(Window owner, Pair utilisateur, ObmevoUser user, PropertiesExpansion applicationProperties) {
		super(owner, "Collectivités de " + utilisateur.libelle, ModalityType.APPLICATION_MODAL);
		// The key must parse as a long; a non-numeric key throws NumberFormatException here and
		// the dialog is not built.
		this.utiId = Long.parseLong(utilisateur.key);
		this.user = user;
		this.applicationProperties = applicationProperties;
		initComponents();
		// Reads the current assignments once the components exist, so the table is already filled
		// when the dialog appears.
		reload();
	}

	private void initComponents() {
		JButton pbAdd = new JButton("Ajouter...");
		pbAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgSelectCollectivite dlg = new DlgSelectCollectivite(DlgCollectivitesUtilisateur.this, user, applicationProperties);
				List<CollectiviteLib> selected = dlg.run();
				dlg.dispose();
				// Null means the selection dialog was cancelled, so nothing is written.
				if (selected != null) {
					addCollectivites(selected);
				}
			}
		});
		JButton pbRemove = new JButton("Retirer");
		pbRemove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeSelected();
			}
		});
		JButton pbClose = new JButton("Fermer");
		pbClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(pbAdd);
		buttons.add(pbRemove);
		buttons.add(pbClose);
		// Shows the JXTable column-control button, which lets the user hide or show columns.
		tblCollectivites.setColumnControlVisible(true);
		getContentPane().add(new JScrollPane(tblCollectivites), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(560, 360);
		setLocationRelativeTo(getOwner());
	}

	private void reload() {
		model.setData(DataHelper.getCollectivitesUtilisateur(utiId));
	}

	/** donne ces collectivités à l'utilisateur */
	void addCollectivites(List<CollectiviteLib> colls) {
		for (CollectiviteLib coll : colls) {
			// One DataHelper call per entry, in list order.
			DataHelper.addCollectiviteUtilisateur(utiId, coll);
		}
		// A single reload after all writes, so the table is reread from the database once.
		reload();
	}

	/** retire à l'utilisateur les collectivités sélectionnées dans la table */
	void removeSelected() {
		List<CollectiviteLib> selected = new ArrayList<CollectiviteLib>();
		for (int row : tblCollectivites.getSelectedRows()) {
			// getSelectedRows gives view indices; converting them to model indices picks the right
			// entries when the JXTable is sorted or filtered.
			selected.add(model.getElementAt(tblCollectivites.convertRowIndexToModel(row)));
		}
		// All entries are collected before the first removal, and the model only changes at the
		// final reload; with no selection nothing is removed and the table is simply reread.
		for (CollectiviteLib coll : selected) {
			DataHelper.removeCollectiviteUtilisateur(utiId, coll);
		}
		reload();
	}

	public void run() {
		setVisible(true);
	}
}

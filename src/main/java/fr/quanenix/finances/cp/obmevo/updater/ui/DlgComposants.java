/*
 * Lets the user tick, in a two-column table, which of the available components are chosen,
 * starting from a given selection. Ticks edit a working copy. Ok makes that copy the result and
 * hides the dialog. Annuler or closing the window hides it and leaves the result as the caller's
 * own list. A component in the initial list with editable false has a locked checkbox and cannot
 * be unticked. A component outside the initial list is never locked. Read getSelectedComponents
 * once the dialog is hidden.
 */
package fr.quanenix.finances.cp.obmevo.updater.ui;

import fr.quanenix.finances.cp.obmevo.updater.profils.ComponentModel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingx.JXTable;

/**
 * Choix "avancé" des composants à installer : les composants disponibles, cochés s'ils sont
 * choisis ; un composant non modifiable ne peut être décoché.
 */
public class DlgComposants extends JDialog {

	private static final long serialVersionUID = 1L;

	private final List<ComponentModel> available;
	private final ArrayList<ComponentModel> initial;
	private final ArrayList<ComponentModel> selected;
	private List<ComponentModel> result;

	public DlgComposants(Frame owner, boolean modal, String environment, ArrayList<ComponentModel> selected, List<ComponentModel> available) {
		super(owner, "Composants (" + environment + ")", modal);
		// A null list shows an empty table instead of failing in getRowCount.
		this.available = available != null ? available : new ArrayList<ComponentModel>();
		this.initial = selected;
		// Works on a copy, so ticks made before Annuler never reach the caller's list.
		this.selected = new ArrayList<ComponentModel>(selected);
		// Until Ok is pressed, the result is the caller's list, unchanged.
		this.result = selected;
		initComponents();
		setLocationRelativeTo(owner);
	}

	private void initComponents() {
		JXTable table = new JXTable(new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			public int getRowCount() {
				return available.size();
			}

			public int getColumnCount() {
				return 2;
			}

			@Override
			public String getColumnName(int column) {
				return column == 0 ? "installé" : "composant";
			}

			@Override
			public Class<?> getColumnClass(int column) {
				return column == 0 ? Boolean.class : String.class;
			}

			public Object getValueAt(int row, int column) {
				ComponentModel cm = available.get(row);
				// contains compares by URI, so a row shows as ticked when any selected entry has
				// the same URI, whatever its version.
				return column == 0 ? (Object) selected.contains(cm) : cm.getDescription();
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				return column == 0 && !isLocked(available.get(row));
			}

			@Override
			public void setValueAt(Object value, int row, int column) {
				ComponentModel cm = available.get(row);
				// The contains check stops the same URI from being added twice when a ticked cell
				// is set to true again.
				if (Boolean.TRUE.equals(value) && !selected.contains(cm)) {
					selected.add(cm);
				} else if (Boolean.FALSE.equals(value)) {
					selected.remove(cm);
				}
			}
		});
		// With sorting off, the view rows stay in the same order as available.
		table.setSortable(false);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton("Ok");
		ok.addActionListener(e -> {
			result = selected;
			setVisible(false);
		});
		JButton cancel = new JButton("Annuler");
		cancel.addActionListener(e -> setVisible(false));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(500, 350);
	}

	/** un composant choisi que l'utilisateur ne peut retirer */
	private boolean isLocked(ComponentModel cm) {
		// indexOf matches by URI, and it is the entry from initial, not the available one, that
		// decides whether the row is locked.
		int i = initial.indexOf(cm);
		return i >= 0 && !initial.get(i).isEditable();
	}

	/** les composants choisis (ceux du début si la boîte a été fermée sans Ok) */
	public List<ComponentModel> getSelectedComponents() {
		return result;
	}
}

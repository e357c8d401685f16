/*
 * Read-only Swing table model listing RefCompta entries in three columns: domain, piece type and
 * piece number. It works like TableModelPJ: the Vector is used by reference, add, remove and
 * refresh send the change events, and getRefsCompta or replaceRefsCompta expose or swap the
 * backing list.
 */
package fr.quanenix.finances.cp.obmevo.plugin.generatorPesPjs;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public class TableModelRefCompta extends AbstractTableModel {

	private Vector<RefCompta> data;

	public TableModelRefCompta(Vector<RefCompta> data) {
		this.data = data;
	}

	public TableModelRefCompta() {
		this(new Vector<RefCompta>());
	}

	@Override
	public int getColumnCount() {
		return 3;
	}

	@Override
	public int getRowCount() {
		return data.size();
	}

	@Override
	public Object getValueAt(int row, int col) {
		// Row must be below getRowCount, else Vector.get throws.
		RefCompta refCompta = data.get(row);

		switch (col) {
		case 0:
			return refCompta.getDomaine();
		case 1:
			// Joins the Pair's key and libelle, e.g. key A and libelle B give "A - B"; a null
			// piece type throws NullPointerException.
			return refCompta.getTypePiece().key + " - " + refCompta.getTypePiece().libelle;
		case 2:
			return refCompta.getNumPiece();
		default:
			return "<error>";
		}
	}

	@Override
	public Class getColumnClass(int c) {
		return String.class;
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return false;
	}

	@Override
	public String getColumnName(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return "Domaine";
		case 1:
			return "Type de Pièce";
		case 2:
			return "Numéro de Mandat";
		default:
			return "<error>";
		}
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
	}

	public void add(RefCompta rc) {
		data.add(rc);
		System.out.println("RefCompta ajoutée");
		// The new row is always last, so only index size-1 is reported, e.g. rows 3 to 3 after the
		// fourth add.
		fireTableRowsInserted(data.size() - 1, data.size() - 1);
	}

	public void remove(int pos) {
		data.removeElementAt(pos);
		System.out.println("RefCompta supprimée");
		fireTableRowsDeleted(0, data.size());
	}

	public void refresh() {
		fireTableRowsUpdated(0, data.size());
	}

	public RefCompta getData(int pos) {
		return data.get(pos);
	}
	
	public Vector<RefCompta> getRefsCompta(){
		return data;
	}
	
	public void replaceRefsCompta(Vector<RefCompta> vRef) {
		data = vRef;
	}
}

/*
 * Read-only Swing table model over a Vector of PJ, one row per PJ showing its name, type,
 * identifier and number of accounting references. The vector is held by reference: getPjs returns
 * it and replacePJs swaps it. add, remove and refresh are the methods that send change events.
 */
package fr.quanenix.finances.cp.obmevo.plugin.generatorPesPjs;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public class TableModelPJ extends AbstractTableModel {

	private Vector<PJ> data;
	
	public TableModelPJ(Vector<PJ> data) {
		this.data = data;
	}

	public TableModelPJ() {
		this(new Vector<PJ>() );
	}

	@Override
	public int getColumnCount() {
		return 4;
	}

	@Override
	public int getRowCount() {
		return data.size();
	}

	@Override
	public Object getValueAt(int row, int col) {
		// Vector.get throws ArrayIndexOutOfBoundsException if row is not below getRowCount.
		PJ pj = data.get(row);
		
		switch (col) {
			case 0:
				return pj.getNamePJ();
			case 1:
				return pj.getTypePJ();
			case 2:
				return pj.getIdentifiant();
			case 3:
				// Shows a count, e.g. 2 for a PJ whose reference vector holds two entries, not the
				// references themselves.
				return pj.getVRefsComptas().size();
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
				return "Fichier";
			case 1:
				return "Domaine";
			case 2:
				return "Identifiant";
			case 3:
				return "Nb. Refs";
			default:
				return "<error>";
		}
	}
	
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// Cellules non éditables : rien à faire
	}
	
	public void add(PJ pj) {
		data.add(pj);
		System.out.println("Pj ajoutée");
		// Notifies listeners of the single row appended at the end.
		fireTableRowsInserted(data.size() - 1, data.size() - 1 );
	}

	public void remove(int pos) {
		data.removeElementAt(pos);
		fireTableRowsDeleted(0, data.size() );
	}

	public void refresh() {
		fireTableRowsUpdated(0, data.size() );
	}

	public PJ getData(int pos) {
		return data.get(pos);
	}
	
	public PJ majPj(PJ pj, int pos) {
		// Returns the PJ previously at pos and sends no table event, so the view only repaints
		// after refresh.
		return data.set(pos, pj);
	}
	
	public Vector<PJ> getPjs(){
		return data;
	}
	
	public void replacePJs(Vector<PJ> pjs) {
		// No event is sent here either; from now on getRowCount reads the new vector's size.
		data = pjs;
	}
}

/*
 * Reads rows of XEM_IMPORTS into ImportVOFull objects, writes their fields back by IMPORT_ID, and
 * records the files of an import in XEM_IMPORTS_FILES. Reads go through one query helper that
 * binds a single parameter and maps columns by position. Writes bind every field each time, so a
 * null in the object clears the column.
 */
package fr.quanenix.finances.dgfip.obmevo.batch.imports.utils;

import fr.quanenix.finances.dgfip.utils.Pair;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lecture et mise à jour des imports déposés (table XEM_IMPORTS) et de leurs fichiers
 * (XEM_IMPORTS_FILES).
 */
public class ImportVOWrapper {

	/**
	 * The column order here fixes the indexes read in query: 1 to 9 are the data fields and 10 is
	 * the key.
	 */
	private static final String SELECT = "SELECT FILE_TYPE, COLLECTIVITE, COLLECTIVITE_LIB, BUDGET, BUDGET_LIB, STATUS, ERROR_MESSAGE, END_DATE, FILE_NAME, IMPORT_ID FROM XEM_IMPORTS WHERE ";

	/** l'import de cette clé, null s'il n'existe pas */
	public static ImportVOFull getImportVOFullByPk(Connection con, ImportVOPK pk) throws SQLException {
		List<ImportVOFull> l = query(con, SELECT + "IMPORT_ID=?", pk.importId);
		// If several rows share the key, the first one returned is kept.
		return l.isEmpty() ? null : l.get(0);
	}

	/** les imports de ce statut, les plus anciens d'abord */
	public static List<ImportVOFull> getImportVOFullByStatus(Connection con, int status) throws SQLException {
		// Callers get the oldest submissions first, so imports are handled in the order they were
		// dropped.
		return query(con, SELECT + "STATUS=? ORDER BY SUBMIT_DATE", status);
	}

	private static List<ImportVOFull> query(Connection con, String sql, Object param) throws SQLException {
		List<ImportVOFull> ret = new ArrayList<ImportVOFull>();
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			// setObject lets the same helper take both the String key and the int status.
			ps.setObject(1, param);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					ImportVOFull ip = new ImportVOFull(new ImportVOPK(rs.getString(10)));
					ip.fileType = rs.getString(1);
					ip.collectivite = rs.getString(2);
					ip.collectiviteLib = rs.getString(3);
					ip.budget = rs.getString(4);
					ip.budgetLib = rs.getString(5);
					ip.status = rs.getInt(6);
					ip.errorMessage = rs.getString(7);
					ip.endDate = rs.getTimestamp(8);
					ip.fileName = rs.getString(9);
					ret.add(ip);
				}
			}
		}
		return ret;
	}

	public static void updateImportVO(Connection con, ImportVOFull ip) throws SQLException {
		// FILE_NAME is not written, so it keeps the value read from the table. The row count is
		// not checked, so an unknown key changes nothing and raises no error.
		try (PreparedStatement ps = con.prepareStatement("UPDATE XEM_IMPORTS SET FILE_TYPE=?, COLLECTIVITE=?, COLLECTIVITE_LIB=?, BUDGET=?, BUDGET_LIB=?, STATUS=?, ERROR_MESSAGE=?, END_DATE=? WHERE IMPORT_ID=?")) {
			int i = 1;
			ps.setString(i++, ip.fileType);
			ps.setString(i++, ip.collectivite);
			ps.setString(i++, ip.collectiviteLib);
			ps.setString(i++, ip.budget);
			ps.setString(i++, ip.budgetLib);
			ps.setInt(i++, ip.status);
			ps.setString(i++, ip.errorMessage);
			ps.setTimestamp(i++, ip.endDate);
			ps.setString(i++, ip.pk.importId);
			ps.executeUpdate();
		}
	}

	/**
	 * Enregistre un fichier de l'import (ligne de XEM_IMPORTS_FILES, nouvelle ou mise à jour) :
	 * son type, son statut, sa collectivité, son budget et le message de son refus.
	 */
	public static void saveImportFile(Connection con, String importId, String fileName, String fileType, int status, Pair collectivite, Pair budget,
			String errorMessage) throws SQLException {
		// The update is tried first, and the insert runs only when the update changed no row. Both
		// statements list their columns in the same order, so one binding loop serves both. Saving
		// the same file name twice for an import leaves one row holding the latest values.
		for (String sql : new String[] {
				"UPDATE XEM_IMPORTS_FILES SET FILE_TYPE=?, STATUS=?, COLLECTIVITE=?, COLLECTIVITE_LIB=?, BUDGET=?, BUDGET_LIB=?, ERROR_MESSAGE=? WHERE IMPORT_ID=? AND SUB_FILE_NAME=?",
				"INSERT INTO XEM_IMPORTS_FILES (FILE_TYPE, STATUS, COLLECTIVITE, COLLECTIVITE_LIB, BUDGET, BUDGET_LIB, ERROR_MESSAGE, IMPORT_ID, SUB_FILE_NAME) VALUES (?,?,?,?,?,?,?,?,?)" }) {
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				int i = 1;
				ps.setString(i++, fileType);
				ps.setInt(i++, status);
				ps.setString(i++, collectivite == null ? null : collectivite.key);
				ps.setString(i++, collectivite == null ? null : collectivite.libelle);
				ps.setString(i++, budget == null ? null : budget.key);
				ps.setString(i++, budget == null ? null : budget.libelle);
				ps.setString(i++, errorMessage);
				ps.setString(i++, importId);
				ps.setString(i++, fileName);
				if (ps.executeUpdate() > 0) {
					return;
				}
			}
		}
	}
}

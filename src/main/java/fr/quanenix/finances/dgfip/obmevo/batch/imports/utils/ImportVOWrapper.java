package fr.quanenix.finances.dgfip.obmevo.batch.imports.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Lecture et mise à jour des imports déposés (table XEM_IMPORTS).
 */
public class ImportVOWrapper {

	/** l'import de cette clé, null s'il n'existe pas */
	public static ImportVOFull getImportVOFullByPk(Connection con, ImportVOPK pk) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement("SELECT FILE_TYPE, COLLECTIVITE, COLLECTIVITE_LIB, BUDGET, BUDGET_LIB, STATUS FROM XEM_IMPORTS WHERE IMPORT_ID=?")) {
			ps.setString(1, pk.importId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				ImportVOFull ip = new ImportVOFull(pk);
				ip.fileType = rs.getString(1);
				ip.collectivite = rs.getString(2);
				ip.collectiviteLib = rs.getString(3);
				ip.budget = rs.getString(4);
				ip.budgetLib = rs.getString(5);
				ip.status = rs.getInt(6);
				return ip;
			}
		}
	}

	public static void updateImportVO(Connection con, ImportVOFull ip) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement("UPDATE XEM_IMPORTS SET FILE_TYPE=?, COLLECTIVITE=?, COLLECTIVITE_LIB=?, BUDGET=?, BUDGET_LIB=?, STATUS=? WHERE IMPORT_ID=?")) {
			int i = 1;
			ps.setString(i++, ip.fileType);
			ps.setString(i++, ip.collectivite);
			ps.setString(i++, ip.collectiviteLib);
			ps.setString(i++, ip.budget);
			ps.setString(i++, ip.budgetLib);
			ps.setInt(i++, ip.status);
			ps.setString(i++, ip.pk.importId);
			ps.executeUpdate();
		}
	}
}

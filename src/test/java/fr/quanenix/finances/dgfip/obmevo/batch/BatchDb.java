package fr.quanenix.finances.dgfip.obmevo.batch;

import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.data.impl.pool.PoolManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * La base des tests des batchs : la couche mysql des tests (mysql.properties des tests, ou le
 * fichier de la propriété système obmevo.mysql.properties) et quelques requêtes.
 */
public class BatchDb {

	/** démarre la couche de données (crée le schéma) */
	public static void start() throws Exception {
		DataLayerManager.setDataImpl("mysql");
	}

	public static void sql(String... statements) throws Exception {
		Connection con = PoolManager.getInstance().getConnection();
		try (Statement st = con.createStatement()) {
			for (String s : statements) {
				st.executeUpdate(s);
			}
		} finally {
			PoolManager.getInstance().releaseConnection(con);
		}
	}

	/** les lignes du résultat, colonnes séparées par | */
	public static List<String> rows(String sql, Object... params) throws Exception {
		List<String> ret = new ArrayList<String>();
		Connection con = PoolManager.getInstance().getConnection();
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				int n = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					StringBuilder sb = new StringBuilder();
					for (int i = 1; i <= n; i++) {
						sb.append(i > 1 ? "|" : "").append(rs.getString(i));
					}
					ret.add(sb.toString());
				}
			}
		} finally {
			PoolManager.getInstance().releaseConnection(con);
		}
		return ret;
	}
}

/*
 * Reads and writes the authorization tables of the database authentication engine: profiles and
 * their functionalities, known collectivités, and each user's grants, from which getUser builds
 * the connected user. Every public method takes a pooled connection, runs its SQL through
 * JdbcUtils with positional parameters, wraps any SQLException in SQLRuntimeException and releases
 * the connection in a finally block. createProfil, removeProfil and saveProfil touch several
 * tables, so they turn off auto-commit, commit at the end and roll back on error. The other writes
 * run one statement, or a check and then a statement, in the connection's current commit mode.
 */
package fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db;

import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.data.impl.pool.PoolManager;
import fr.quanenix.finances.dgfip.obmevo.data.impl.pool.SQLRuntimeException;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.JdbcUtils;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.PStmtBinder;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.RowMapper;
import fr.quanenix.finances.dgfip.utils.Pair;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Accès aux tables des habilitations (moteur d'authentification standard en base) :
 * <ul>
 * <li>AUTH_PROFIL (PRF_CODE, PRF_LIBELLE) et AUTH_PRF_FONC (PRF_CODE, FON_CODE) : les profils et
 * leurs fonctionnalités (CONNECT, IMPORT, CLEAN, SEARCH, BROWSE, EXPORT, USER_ADMIN) ;</li>
 * <li>AUTH_UTILISATEUR, AUTH_UTI_PRF, AUTH_HAB_DOC, AUTH_HAB_COL : les utilisateurs, leurs profils,
 * leurs types de documents et leurs collectivités ;</li>
 * <li>AUTH_COLLECTIVITE (TID_CODE, COL_CLEF, COL_LIBELLE) : les collectivités connues, par nature
 * d'identifiant (SIRET, CODIC).</li>
 * </ul>
 * Une erreur SQL sort en SQLRuntimeException.
 */
public class DataHelper {

	/**
	 * Used for warnings only: a duplicate profile code and a rollback that itself fails.
	 */
	private static final Logger logger = Logger.getLogger(DataHelper.class);

	/** Un profil : code, libellé et fonctionnalités (modifiables en place, puis saveProfil). */
	public static class Profil implements Comparable<Profil> {

		private final String code;
		private String libelle;
		/**
		 * A TreeSet, so codes come back sorted and without duplicates; callers edit this set in
		 * place before createProfil or saveProfil writes it.
		 */
		private final Set<String> fonctionnalites = new TreeSet<String>();

		public Profil(String code, String libelle) {
			this.code = code;
			this.libelle = libelle;
		}

		public String getCode() {
			return code;
		}

		public String getLibelle() {
			return libelle;
		}

		public Set<String> getFonctionnalites() {
			return fonctionnalites;
		}

		/** par libellé, puis par code */
		public int compareTo(Profil o) {
			// String.valueOf turns a null libellé into "null" so the comparison cannot throw;
			// libellés equal apart from case, such as "Admin" and "ADMIN", are then ordered by
			// code.
			int c = String.valueOf(libelle).compareToIgnoreCase(String.valueOf(o.libelle));
			return c != 0 ? c : code.compareTo(o.code);
		}

		@Override
		public boolean equals(Object o) {
			// Identity is the code alone, while compareTo looks at the libellé first, so two
			// objects with the same code and different libellés are equal yet compare as non-zero.
			return o instanceof Profil && code.equals(((Profil) o).code);
		}

		@Override
		public int hashCode() {
			return code.hashCode();
		}

		@Override
		public String toString() {
			return libelle + " (" + code + ")";
		}
	}

	/** Une collectivité : nature de l'identifiant (SIRET, CODIC), identifiant et libellé. */
	public static class CollectiviteLib {

		private final String nature;
		private final String id;
		private final String libelle;

		public CollectiviteLib(String nature, String id, String libelle) {
			this.nature = nature;
			this.id = id;
			this.libelle = libelle;
		}

		public String getNature() {
			return nature;
		}

		public String getId() {
			return id;
		}

		public String getLibelle() {
			return libelle;
		}

		@Override
		public boolean equals(Object o) {
			// Identity is nature plus identifier; the libellé is ignored, so the same SIRET under
			// two labels counts as one collectivité.
			return o instanceof CollectiviteLib && nature.equals(((CollectiviteLib) o).nature) && id.equals(((CollectiviteLib) o).id);
		}

		@Override
		public int hashCode() {
			return nature.hashCode() * 31 + id.hashCode();
		}
	}

	/** Une page de résultat de recherche, et le nombre de collectivités trouvées en tout. */
	public static class CollectiviteResponse {

		private final List<CollectiviteLib> data;
		/**
		 * Total of matching rows over all pages, whereas data holds one page only.
		 */
		private final int foundRecords;

		public CollectiviteResponse(List<CollectiviteLib> data, int foundRecords) {
			this.data = data;
			this.foundRecords = foundRecords;
		}

		public List<CollectiviteLib> getData() {
			return data;
		}

		public int getFoundRecords() {
			return foundRecords;
		}
	}

	/**
	 * Expects the columns in the order nature, identifier, libellé; the search and the per-user
	 * queries both select in that order.
	 */
	private static final RowMapper COLLECTIVITE_MAPPER = new RowMapper() {
		public Object map(ResultSet rs) throws SQLException {
			return new CollectiviteLib(rs.getString(1), rs.getString(2), rs.getString(3));
		}
	};

	/**
	 * First column as a string; used both to test whether a row exists and to read lists of codes.
	 */
	private static final RowMapper STRING_MAPPER = new RowMapper() {
		public Object map(ResultSet rs) throws SQLException {
			return rs.getString(1);
		}
	};

	/**
	 * Values are bound in the order given, which must match the order of the "?" marks in the SQL.
	 */
	private static PStmtBinder params(Object... values) {
		return new PStmtBinder.SimplePStmtBinder(values);
	}

	/**
	 * Turns the checked exception into SQLRuntimeException, so public methods never declare
	 * SQLException.
	 */
	private static Connection getConnection() {
		try {
			return PoolManager.getInstance().getConnection();
		} catch (SQLException sqlEx) {
			throw new SQLRuntimeException(sqlEx);
		}
	}

	/**
	 * A failed rollback is only logged, so the caller rethrows the original SQLException rather
	 * than this one.
	 */
	private static void rollback(Connection con) {
		try {
			con.rollback();
		} catch (SQLException sqlEx) {
			logger.warn("rollback", sqlEx);
		}
	}

	// ------------------------------------------------------------------ profils

	/** tous les profils, avec leurs fonctionnalités */
	public static ArrayList<Profil> getProfils() {
		Connection con = getConnection();
		try {
			// Filled while the profiles are read, so the second query can attach each
			// functionality by code without a join.
			final Map<String, Profil> profils = new HashMap<String, Profil>();
			List<Profil> list = JdbcUtils.queryObjects(con, "SELECT PRF_CODE, PRF_LIBELLE FROM AUTH_PROFIL", new RowMapper() {
				public Object map(ResultSet rs) throws SQLException {
					Profil p = new Profil(rs.getString(1), rs.getString(2));
					profils.put(p.getCode(), p);
					return p;
				}
			});
			// The mapper returns null and the result list is ignored: only the side effect counts.
			// Rows whose PRF_CODE has no profile are skipped.
			JdbcUtils.queryObjects(con, "SELECT PRF_CODE, FON_CODE FROM AUTH_PRF_FONC", new RowMapper() {
				public Object map(ResultSet rs) throws SQLException {
					Profil p = profils.get(rs.getString(1));
					if (p != null) {
						p.getFonctionnalites().add(rs.getString(2));
					}
					return null;
				}
			});
			return new ArrayList<Profil>(list);
		} catch (SQLException sqlEx) {
			throw new SQLRuntimeException(sqlEx);
		} finally {
			PoolManager.getInstance().releaseConnection(con);
		}
	}

	/** faux si un profil a déjà ce code */
	public static boolean createProfil(Profil profil) {
		Connection con = getConnection();
		try {
			// The existence check runs before auto-commit is turned off, so it is not part of the
			// transaction below.
			if (JdbcUtils.queryObject(con, "SELECT PRF_CODE FROM AUTH_PROFIL WHERE PRF_CODE = ?", STRING_MAPPER, params(profil.getCode())) != null) {
				logger.warn("le profil " + profil.getCode() + " existe déjà");
				return false;
			}
			// From here the profile row and its functionalities are committed together or rolled
			// back together.
			con.setAutoCommit(false);
			JdbcUtils.executeUpdate(con, "INSERT INTO AUTH_PROFIL (PRF_CODE, PRF_LIBELLE) VALUES (?, ?)", params(profil.getCode(), profil.getLibelle()));
			insertFonctionnalites(con, profil);
			con.commit();
			return true;
		} catch (SQLException sqlEx) {
			rollback(con);
			throw new SQLRuntimeException(sqlEx);
		} finally {
			PoolManager.getInstance().releaseConnection(con);
		}
	}

	/** supprime le profil, ses fonctionnalités et son attribution aux utilisateurs ; faux s'il n'existait pas */
	public static boolean removeProfil(Profil profil) {
		Connection con = getConnection();
		try {
			con.setAutoCommit(false);
			JdbcUtils.executeUpdate(con, "DELETE FROM AUTH_PRF_FONC WHERE PRF_CODE = ?", params(profil.getCode()));
			JdbcUtils.executeUpdate(con, "DELETE FROM AUTH_UTI_PRF WHERE PRF_CODE = ?", params(profil.getCode()));
			// The result is the count from this last delete only; the two deletes above are not
			// counted.
			int count = JdbcUtils.executeUpdate(con, "DELETE FROM AUTH_PROFIL WHERE PRF_CODE = ?", params(profil.getCode())).getCountUpdated();
			con.commit();
			// True only if exactly one profile row went; with an unknown code nothing was deleted
			// anywhere and false is returned.
			return count == 1;
		} catch (SQLException sqlEx) {
			rollback(con);
			throw new SQLRuntimeException(sqlEx);
		} finally {
			PoolManager.getInstance().releaseConnection(con);
		}
	}

	/** enregistre le libellé et les fonctionnalités du profil */
	public static void saveProfil(Profil profil) {
		Connection con = getConnection();
		try {
			con.setAutoCommit(false);
			JdbcUtils.executeUpdate(con, "UPDATE AUTH_PROFIL SET PRF_LIBELLE = ? WHERE PRF_CODE = ?", params(profil.getLibelle(), profil.getCode()));
			// Replace strategy: every functionality row of the profile is deleted, then the
			// current set is reinserted, so codes removed from the set disappear from the table.
			JdbcUtils.executeUpdate(con, "DELETE FROM AUTH_PRF_FONC WHERE PRF_CODE = ?", params(profil.getCode()));
			insertFonctionnalites(con, profil);
			con.commit();
		} catch (SQLException sqlEx) {
			rollback(con);
			throw new SQLRuntimeException(sqlEx);
		} finally {
			PoolManager.getInstance().releaseConnection(con);
		}
	}

	private static void insertFonctionnalites(Connection con, Profil profil) throws SQLException {
		for (String fonc : profil.getFonctionnalites()) {
			JdbcUtils.executeUpdate(con, "INSERT INTO AUTH_PRF_FONC (PRF_CODE, FON_CODE) VALUES (?, ?)", params(profil.getCode(), fonc));
		}
	}

	// ------------------------------------------------------------------ collectivités

	/** crée la collectivité ; si elle existe déjà (même nature et identifiant), son libellé change */
	public static void createCollectivite(CollectiviteLib coll) {
		Connection con = getConnection();
		try {
			// Update first; a count of 0 means no row has this nature and identifier, so one is
			// inserted. Example: an existing ("SIRET", id, "Mairie") row called again with "Ville"
			// just gets its label changed.
			int count = JdbcUtils.executeUpdate(con, "UPDATE AUTH_COLLECTIVITE SET COL_LIBELLE = ? WHERE TID_CODE = ? AND COL_CLEF = ?", params(coll.getLibelle(), coll.getNature(), coll.getId())).getCountUpdated();
			if (count == 0) {
				JdbcUtils.executeUpdate(con, "INSERT INTO AUTH_COLLECTIVITE (TID_CODE, COL_CLEF, COL_LIBELLE) VALUES (?, ?, ?)", params(coll.getNature(), coll.getId(), coll.getLibelle()));
			}
		} catch (SQLException sqlEx) {
			throw new SQLRuntimeException(sqlEx);
		} finally {
			PoolManager.getInstance().releaseConnection(con);
		}
	}

	/**
	 * Une page (numérotée à partir de 0) des collectivités de cette nature ("*" : toutes), dont
	 * l'identifiant commence par code et dont le libellé contient libelle (null : pas de filtre),
	 * triées par libellé.
	 */
	public static CollectiviteResponse searchCollectivites(String natId, String code, String libelle, int page, int pageSize) {
		// "WHERE 1 = 1" lets each filter below be added as " AND ..." whether or not another came
		// before it; this fragment and its values are shared by the count and the page query.
		StringBuilder where = new StringBuilder(" FROM AUTH_COLLECTIVITE WHERE 1 = 1");
		List<Object> values = new ArrayList<Object>();
		if (natId != null && !"*".equals(natId)) {
			where.append(" AND TID_CODE = ?");
			values.add(natId);
		}
		if (code != null) {
			where.append(" AND COL_CLEF LIKE ?");
			// Prefix match: code "75" becomes "75%", matching identifiers that start with 75.
			values.add(code + "%");
		}
		if (libelle != null) {
			where.append(" AND UPPER(COL_LIBELLE) LIKE UPPER(?)");
			// Substring match in any case, since UPPER is applied to both the column and the
			// pattern.
			values.add("%" + libelle + "%");
		}
		Connection con = getConnection();
		try {
			// The count runs before pageSize and the offset are added, so its parameters match its
			// own placeholders.
			Long found = (Long) JdbcUtils.queryObject(con, "SELECT COUNT(*)" + where, new RowMapper.ColToLongRowMapper(), params(values.toArray()));
			values.add(pageSize);
			// Offset is page times pageSize: page 2 of size 20 skips 40 rows and returns rows 41
			// to 60. The two values follow the LIMIT ? OFFSET ? order below.
			values.add(page * pageSize);
			// COL_CLEF after COL_LIBELLE keeps the order stable among equal labels, so pages do
			// not overlap.
			List<CollectiviteLib> data = JdbcUtils.queryObjects(con, "SELECT TID_CODE, COL_CLEF, COL_LIBELLE" + where + " ORDER BY COL_LIBELLE, COL_CLEF LIMIT ? OFFSET ?", COLLECTIVITE_MAPPER, params(values.toArray()));
			return new CollectiviteResponse(data, found.intValue());
		} catch (SQLException sqlEx) {
			throw new SQLRuntimeException(sqlEx);
		} finally {
			PoolManager.getInstance().releaseConnection(con);
		}
	}

	// ------------------------------------------------------------------ utilisateurs

	/** les utilisateurs : identifiant (UTI_ID) et login, par login */
	public static List<Pair> getUtilisateurs() {
		Connection con = getConnection();
		try {
			// Each Pair holds UTI_ID then UTI_LOGIN, both read as strings.
			return JdbcUtils.queryObjects(con, "SELECT UTI_ID, UTI_LOGIN FROM AUTH_UTILISATEUR ORDER BY UTI_LOGIN", new RowMapper() {
				public Object map(ResultSet rs) throws SQLException {
					return new Pair(rs.getString(1), rs.getString(2));
				}
			});
		} catch (SQLException sqlEx) {
			throw new SQLRuntimeException(sqlEx);
		} finally {
			PoolManager.getInstance().releaseConnection(con);
		}
	}

	/** les collectivités données à l'utilisateur (libellé null si elle n'est pas dans AUTH_COLLECTIVITE) */
	public static ArrayList<CollectiviteLib> getCollectivitesUtilisateur(long utiId) {
		Connection con = getConnection();
		try {
			// The LEFT JOIN keeps grants whose collectivité is absent from AUTH_COLLECTIVITE,
			// giving them a null libellé.
			List<CollectiviteLib> list = JdbcUtils.queryObjects(con, "SELECT h.TID_CODE, h.COL_CLEF, c.COL_LIBELLE FROM AUTH_HAB_COL h LEFT JOIN AUTH_COLLECTIVITE c ON c.TID_CODE = h.TID_CODE AND c.COL_CLEF = h.COL_CLEF WHERE h.UTI_ID = ? ORDER BY h.COL_CLEF",
					COLLECTIVITE_MAPPER, params(utiId));
			return new ArrayList<CollectiviteLib>(list);
		} catch (SQLException sqlEx) {
			throw new SQLRuntimeException(sqlEx);
		} finally {
			PoolManager.getInstance().releaseConnection(con);
		}
	}

	/** donne la collectivité à l'utilisateur ; faux s'il l'avait déjà */
	public static boolean addCollectiviteUtilisateur(long utiId, CollectiviteLib coll) {
		Connection con = getConnection();
		try {
			// The check and the insert are two separate statements, not one transaction.
			if (JdbcUtils.queryObject(con, "SELECT COL_CLEF FROM AUTH_HAB_COL WHERE UTI_ID = ? AND TID_CODE = ? AND COL_CLEF = ?", STRING_MAPPER, params(utiId, coll.getNature(), coll.getId())) != null) {
				return false;
			}
			JdbcUtils.executeUpdate(con, "INSERT INTO AUTH_HAB_COL (UTI_ID, TID_CODE, COL_CLEF) VALUES (?, ?, ?)", params(utiId, coll.getNature(), coll.getId()));
			return true;
		} catch (SQLException sqlEx) {
			throw new SQLRuntimeException(sqlEx);
		} finally {
			PoolManager.getInstance().releaseConnection(con);
		}
	}

	/** retire la collectivité à l'utilisateur */
	public static void removeCollectiviteUtilisateur(long utiId, CollectiviteLib coll) {
		Connection con = getConnection();
		try {
			JdbcUtils.executeUpdate(con, "DELETE FROM AUTH_HAB_COL WHERE UTI_ID = ? AND TID_CODE = ? AND COL_CLEF = ?", params(utiId, coll.getNature(), coll.getId()));
		} catch (SQLException sqlEx) {
			throw new SQLRuntimeException(sqlEx);
		} finally {
			PoolManager.getInstance().releaseConnection(con);
		}
	}

	/**
	 * L'utilisateur actif de ce login et ses droits : rôles = fonctionnalités de ses profils (tous si
	 * UTI_ALL_FONC), documents (tous si UTI_ALL_DOC), collectivités (toutes si UTI_ALL_COL). Null si
	 * le login est inconnu ou le compte inactif.
	 */
	public static ObmevoUser getUser(String login) {
		Connection con = getConnection();
		try {
			// The row is packed into a long[]: id, active flag, then the all-functionalities,
			// all-documents and all-collectivités flags, each flag counting as set only when equal
			// to 1.
			long[] row = (long[]) JdbcUtils.queryObject(con, "SELECT UTI_ID, UTI_ACTIF, UTI_ALL_FONC, UTI_ALL_DOC, UTI_ALL_COL FROM AUTH_UTILISATEUR WHERE UTI_LOGIN = ?", new RowMapper() {
				public Object map(ResultSet rs) throws SQLException {
					return new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4), rs.getLong(5) };
				}
			}, params(login));
			// Any UTI_ACTIF other than 1 counts as inactive, including a NULL, which getLong reads
			// as 0.
			if (row == null || row[1] != 1) {
				return null;
			}
			// DISTINCT removes codes shared by several of the user's profiles.
			List<String> roles = JdbcUtils.queryObjects(con, "SELECT DISTINCT f.FON_CODE FROM AUTH_UTI_PRF u JOIN AUTH_PRF_FONC f ON f.PRF_CODE = u.PRF_CODE WHERE u.UTI_ID = ?", STRING_MAPPER, params(row[0]));
			List<String> documents = JdbcUtils.queryObjects(con, "SELECT DOC_CODE FROM AUTH_HAB_DOC WHERE UTI_ID = ?", STRING_MAPPER, params(row[0]));
			// Only COL_CLEF is loaded, so the user's collectivités are matched on identifier
			// alone, whatever their nature.
			List<String> collectivites = JdbcUtils.queryObjects(con, "SELECT COL_CLEF FROM AUTH_HAB_COL WHERE UTI_ID = ?", STRING_MAPPER, params(row[0]));
			// The login serves as both id and display name; the numeric UTI_ID is not kept in the
			// user.
			return new ObmevoUser.SimpleObmevoUserImpl(login, login, row[2] == 1, roles, row[3] == 1, documents, row[4] == 1, collectivites);
		} catch (SQLException sqlEx) {
			throw new SQLRuntimeException(sqlEx);
		} finally {
			PoolManager.getInstance().releaseConnection(con);
		}
	}
}

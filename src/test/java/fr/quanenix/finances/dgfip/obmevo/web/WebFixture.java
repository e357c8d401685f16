/*
 * Builds the shared environment the web tests run against, once per JVM, and exposes it through
 * static getters and two JDBC helpers. start() resolves the shipped document definitions and
 * switches the data layer to MySQL. It then drops every table and writes the LDAP and
 * import-directory parameters, the user rows, the imported and directly stored paye documents, the
 * PES files, a nomenclature and an attachment. Last, it starts the web container. Fixture files go
 * through importFile, which fails the setup when a file yields no document. baseUrl and importDir
 * hold their values only after start() has succeeded.
 */
package fr.quanenix.finances.dgfip.obmevo.web;

import fr.quanenix.finances.dgfip.obmevo.common.FileInfo;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentsModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;
import fr.quanenix.finances.dgfip.obmevo.data.DataConfigurationException;
import fr.quanenix.finances.dgfip.obmevo.data.DataImpl;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.data.impl.pool.PoolManager;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.JdbcUtils;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.PStmtBinder;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.RowMapper;
import fr.quanenix.finances.dgfip.obmevo.importers.DefaultImporter;
import fr.quanenix.finances.dgfip.obmevo.importers.ImportServiceProvider;
import fr.quanenix.finances.dgfip.utils.Pair;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import standin.ldap.LdapStandIn;
import standin.web.WebServer;

/**
 * Ce que les tests de l'application web partagent, mis en place une fois : la couche démarrée sur
 * la base des tests vidée, les définitions livrées, l'annuaire de remplacement et ses paramètres,
 * deux utilisateurs (jdupont : tous les droits ; mmartin : aucune collectivité), les documents
 * importés (paye de mars et avril 2024 de l'employeur SIRET, net et RIB de M042 changés en avril,
 * 52 bulletins de plus pour avoir deux pages, factures PES de janvier et février 2024 de la
 * collectivité 101, un bordereau PES Aller de 2024 qui cite sa pièce jointe), une nomenclature de
 * paye et une pièce jointe, et le conteneur sur
 * src/main/webapp.
 */
public class WebFixture {

	/**
	 * Employer identifier written into every bulletin built by bulletin() and used as the
	 * collectivity key of the paye nomenclature row; tests compare search results and navigation
	 * lists against it.
	 */
	public static final String SIRET = "21000000000017";
	public static final String PAYE = "documentPaye";

	/**
	 * Set only as the last step of start(), so a start that throws part-way leaves it false and
	 * the next call runs the whole setup again, emptying the base first.
	 */
	private static boolean started = false;
	/**
	 * Null until start() has completed; getBaseUrl and getImportDir just return what start()
	 * stored here.
	 */
	private static String baseUrl;
	private static File importDir;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		// The definitions are resolved from the test classpath and turned into a filesystem path,
		// so the resource has to be a real directory, not an entry inside a jar; going through
		// toURI keeps escaped characters such as spaces decoded.
		String shipped = new File(WebFixture.class.getResource("/" + Loader.DEFAULT_DIRECTORY).toURI()).getPath();
		DocumentsModel dms = Loader.getDocumentsInfos(shipped);
		Class.forName("fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer");
		DataLayerManager.setDataImpl("mysql");
		emptyDatabase();
		DataLayerManager.setDataImpl("mysql");
		DataImpl impl = DataLayerManager.getImplementation();

		// Port 0 lets the LDAP server take a free port, which is read back with getPort to build
		// the URL parameter; the DN template keeps %LOGIN% as written.
		LdapStandIn ldap = new LdapStandIn(0, "stubs/ldap/obmevo.ldif");
		impl.setParameterValue("auth.std.ldap.url", "ldap://127.0.0.1:" + ldap.getPort());
		impl.setParameterValue("auth.std.ldap.userDn", "%LOGIN%@obmevo.local");
		// A fresh temporary directory for each run, published as import.directory and available to
		// tests through getImportDir.
		importDir = Files.createTempDirectory("obmevo-imports").toFile();
		impl.setParameterValue("import.directory", importDir.getPath());
		// The two user rows differ only in UTI_ALL_COL (1 for the first, 0 for the second); the
		// login is the only bound parameter.
		update("INSERT INTO AUTH_UTILISATEUR (UTI_LOGIN, UTI_ACTIF, UTI_ALL_FONC, UTI_ALL_DOC, UTI_ALL_COL) VALUES (?,1,1,1,1)", "jdupont");
		update("INSERT INTO AUTH_UTILISATEUR (UTI_LOGIN, UTI_ACTIF, UTI_ALL_FONC, UTI_ALL_DOC, UTI_ALL_COL) VALUES (?,1,1,1,0)", "mmartin");

		importFile(dms.getDocumentById(PAYE), resourceFile("/data/paye-2024-03.xml"));
		// The April file is the March one with three textual replacements: the month, the net
		// amount (1542.10 to 1600.00, a rise of 57.90) and the account value; replace() changes
		// every occurrence, so each searched string must appear only where it is meant to change.
		String avril = new String(Files.readAllBytes(resourceFile("/data/paye-2024-03.xml").toPath()), StandardCharsets.UTF_8).replace("<Mois V=\"03\"/>", "<Mois V=\"04\"/>")
				.replace("1542.10", "1600.00").replace("12345678901", "12345678902");
		File f = File.createTempFile("paye-2024-04-", ".xml");
		Files.write(f.toPath(), avril.getBytes(StandardCharsets.UTF_8));
		importFile(dms.getDocumentById(PAYE), f);
		// Stored straight through the data layer, not the importer. i/12 and i%12 walk consecutive
		// months: i=0 gives 2019-01, i=11 gives 2019-12 and i=51 gives 2023-04, so no two
		// generated bulletins share a period and none overlaps the imported 2024 states.
		for (int i = 0; i < 52; i++) {
			impl.storeDocument(dms.getDocumentById(PAYE).getEtatById("etatPaye"), null, null, bulletin(2019 + i / 12, 1 + i % 12), "UTF-8");
		}
		importFile(dms.getDocumentById("PES_Facture"), resourceFile("/web/factures-2024-01.xml"));
		importFile(dms.getDocumentById("PES_Facture"), resourceFile("/web/factures-2024-02.xml"));
		// The PES Aller template gets its exercise year and a PJRef inserted right after the Obj
		// element; the reference PJ-001 matches the PJ row added below for collectivity 101.
		File pes = File.createTempFile("pes-aller-", ".xml");
		Files.write(pes.toPath(), new String(Files.readAllBytes(resourceFile("/controls/pes/pes-aller.xml").toPath()), StandardCharsets.UTF_8).replace("@EXER@", "2024")
				.replace("<Obj V=\"FOURNITURES\"/>", "<Obj V=\"FOURNITURES\"/><PJRef><Support V=\"01\"/><IdUnique V=\"PJ-001\"/><NomPJ V=\"facture-001.txt\"/></PJRef>")
				.getBytes(StandardCharsets.UTF_8));
		importFile(dms.getDocumentById("PES_Aller"), pes);
		// The raw file bytes are bound as the REPOSITORY value, with their encoding stored beside
		// them.
		update("INSERT INTO PAYE_REPOSITORY (COLLECTIVITE, REPOSITORY_ID, REPOSITORY, ENCODING) VALUES (?,?,?,?)",
				SIRET, "2024", Files.readAllBytes(resourceFile("/web/paye-nomenclature.xml").toPath()), "UTF-8");
		update("INSERT INTO PJ (COLLECTIVITE, PJ_ID, FILE_NAME, DATA) VALUES (?,?,?,?)", "101", "PJ-001", "facture-001.txt", "Piece jointe".getBytes(StandardCharsets.UTF_8));

		// The servlet container is also started on port 0, and the URL is built from the port
		// actually bound; it ends with a slash so tests can append relative paths.
		baseUrl = "http://127.0.0.1:" + WebServer.getLocalPort(WebServer.start(0, "src/main/webapp", "/obmevo")) + "/obmevo/";
		started = true;
	}

	public static String getBaseUrl() {
		return baseUrl;
	}

	public static File getImportDir() {
		return importDir;
	}

	/**
	 * A missing resource makes getResource return null, so the call then fails with a
	 * NullPointerException rather than returning a File.
	 */
	public static File resourceFile(String name) throws Exception {
		return new File(WebFixture.class.getResource(name).toURI());
	}

	/**
	 * Borrows a pooled connection and hands it back in finally, even when the statement fails;
	 * params are bound in order to the ? markers.
	 */
	public static void update(String sql, Object... params) throws Exception {
		Connection con = PoolManager.getInstance().getConnection();
		try {
			JdbcUtils.executeUpdate(con, sql, new PStmtBinder.SimplePStmtBinder(params));
		} finally {
			PoolManager.getInstance().releaseConnection(con);
		}
	}

	/** la première colonne de la première ligne */
	public static Object first(String sql, Object... params) throws Exception {
		// Same borrow and release pattern as update; the mapper reads only column 1, so the query
		// has to select the wanted value first.
		Connection con = PoolManager.getInstance().getConnection();
		try {
			return JdbcUtils.queryObject(con, sql, new RowMapper() {
				public Object map(ResultSet rs) throws SQLException {
					return rs.getObject(1);
				}
			}, new PStmtBinder.SimplePStmtBinder(params));
		} finally {
			PoolManager.getInstance().releaseConnection(con);
		}
	}

	/** importe le fichier par l'importeur de son type, sans collectivité ni budget imposés */
	private static void importFile(DocumentModel dm, File file) throws Exception {
		// The provider imposes no collectivité or budget (both null) and passes an empty table of
		// control parameters; the data layer is fetched from DataLayerManager on each request.
		DefaultImporter importer = DefaultImporter.newInstance(dm, null, null, new ImportServiceProvider() {
			public DataImpl getDataImpl() throws DataConfigurationException {
				return DataLayerManager.getImplementation();
			}

			public Pair getCollectivite(DocumentModel dm) {
				return null;
			}

			public Pair getBudget(DocumentModel dm) {
				return null;
			}

			public Hashtable<String, Object> getControlParameters(DocumentModel dm, Pair collectivite, Pair budget) {
				return new Hashtable<String, Object>();
			}

			// A file that yields no document id becomes an exception carrying the importer's
			// message, so a rejected fixture file stops start() instead of silently leaving data
			// out.
			public void fileImported(FileInfo info) {
				if (info.getDocIds().isEmpty()) {
					throw new IllegalStateException(info.getMessage());
				}
			}
		});
		importer.importDocument(file);
		importer.done();
	}

	/** un bulletin de l'employeur SIRET pour ce mois */
	private static byte[] bulletin(int annee, int mois) {
		// Single-agent document. The gross amount is 1500 plus the month (1501.00 in January,
		// 1512.00 in December) and the net is fixed at 1200.00, so every generated bulletin passes
		// gross > 1000 and net > 100 but never gross > 2000.
		return ("<DocumentPaye xmlns='http://www.minefi.quanenix.fr/cp/demat/paye'><Annee V='" + annee + "'/><Mois V='" + String.format("%02d", mois) + "'/>"
				+ "<Employeur><Nom V='COMMUNE'/><Siret V='" + SIRET + "'/></Employeur><DonneesIndiv><PayeIndivMensuel><Agent><Nom V='DURAND'/><Matricule V='M100'/></Agent>"
				+ "<MtBrut V='" + (1500 + mois) + ".00'/><MtNet V='1200.00'/></PayeIndivMensuel></DonneesIndiv></DocumentPaye>").getBytes(StandardCharsets.UTF_8);
	}

	/** supprime toutes les tables de la base de la couche */
	private static void emptyDatabase() throws Exception {
		Connection con = PoolManager.getInstance().getConnection();
		try {
			List<String> tables = new ArrayList<String>();
			// Table names are collected in full before any DROP runs, so the listing query is
			// finished before the schema changes; each name is concatenated unquoted into its
			// statement.
			ResultSet rs = con.createStatement().executeQuery("SHOW TABLES");
			while (rs.next()) {
				tables.add(rs.getString(1));
			}
			Statement st = con.createStatement();
			for (String t : tables) {
				st.executeUpdate("DROP TABLE " + t);
			}
		} finally {
			PoolManager.getInstance().releaseConnection(con);
		}
	}
}

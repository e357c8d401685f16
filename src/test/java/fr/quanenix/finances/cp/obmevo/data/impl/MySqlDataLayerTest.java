/*
 * Exercises the MySQL data layer on a test database. setUp loads the connection settings and the
 * shipped paye definitions (document, etat, monthly bulletin element). It then drops every table
 * and starts the layer through DataLayerManager. Tests work through DataImpl or the layer to store
 * documents, read their keys and index tables, run paged searches, keep parameters and store
 * export configurations and jobs, and they check what a user may see. They share one database:
 * startCreatesSchemaAndRunsEachPatchOnce empties it again, and each other test stores its own
 * documents first, mostly under its own SIRET.
 */
package fr.quanenix.finances.cp.obmevo.data.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.quanenix.finances.cp.obmevo.data.impl.mysql.MySqlDataResultSet;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.auth.UnauthorizedException;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.EtatModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.InputModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ListeResultatModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;
import fr.quanenix.finances.dgfip.obmevo.common.config.PjRefHandler;
import fr.quanenix.finances.dgfip.obmevo.data.DataAccessException;
import fr.quanenix.finances.dgfip.obmevo.data.DataConfigurationException;
import fr.quanenix.finances.dgfip.obmevo.data.DataHandler;
import fr.quanenix.finances.dgfip.obmevo.data.DataImpl;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.data.DataResultSet;
import fr.quanenix.finances.dgfip.obmevo.data.impl.pool.PoolManager;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.JdbcUtils;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.PStmtBinder;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.RowMapper;
import fr.quanenix.finances.dgfip.obmevo.export.ConfigModel;
import fr.quanenix.finances.dgfip.obmevo.export.ExportJob;
import fr.quanenix.finances.dgfip.utils.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * La couche MySQL sur la base MariaDB des tests (src/test/resources/mysql.properties, base créée
 * par .ci/mariadb), vidée avant de démarrer la couche.
 */
public class MySqlDataLayerTest {

	/**
	 * Each flag must read "applied" once the layer has started.
	 */
	private static final String[] PATCH_FLAGS = { "paye.patch.3.2.applied", "paye.patch.4.0.applied", "versement.patch.3.2.applied", "versement.patch.4.0.applied" };
	private static final String SIRET = "21000000000017";

	private static Properties settings;
	/**
	 * Loaded once in setUp and shared by every test and helper.
	 */
	private static DocumentModel paye;
	private static EtatModel etatPaye;
	private static ElementModel bulletin;

	@BeforeClass
	public static void setUp() throws Exception {
		settings = new Properties();
		InputStream is = MySqlDataLayerTest.class.getResourceAsStream("/mysql.properties");
		settings.load(is);
		is.close();
		// the shipped definitions become the loaded ones (the patches read them through Loader)
		String shipped = new File(MySqlDataLayerTest.class.getResource("/" + Loader.DEFAULT_DIRECTORY).toURI()).getPath();
		paye = Loader.getDocumentsInfos(shipped).getDocumentById("documentPaye");
		etatPaye = paye.getEtatById("etatPaye");
		bulletin = etatPaye.getElementById("payeIndivMensuel");
		// Loads and initialises MySqlDataLayer before DataLayerManager is asked for the "mysql"
		// implementation.
		Class.forName(MySqlDataLayer.class.getName());
		// Dropped before the first start, so that start begins from a base with no table.
		emptyDatabase();
		DataLayerManager.setDataImpl("mysql");
	}

	/** supprime toutes les tables de la base des tests */
	private static void emptyDatabase() throws Exception {
		// A direct driver connection rather than the layer's pool, since the layer may not be
		// started yet.
		Connection con = DriverManager.getConnection(settings.getProperty("url"), settings.getProperty("user"), settings.getProperty("password"));
		try {
			List<String> tables = new ArrayList<String>();
			// All names are read before any drop, so the listing is complete before tables
			// disappear.
			ResultSet rs = con.createStatement().executeQuery("SHOW TABLES");
			while (rs.next()) {
				tables.add(rs.getString(1));
			}
			Statement st = con.createStatement();
			for (String t : tables) {
				st.executeUpdate("DROP TABLE " + t);
			}
		} finally {
			con.close();
		}
	}

	private static MySqlDataLayer layer() throws DataConfigurationException {
		// The cast holds only while "mysql" is the chosen implementation, which setUp and every
		// restart set.
		return (MySqlDataLayer) DataLayerManager.getImplementation();
	}

	/** la première colonne de la première ligne */
	private static Object first(String sql, Object... params) throws Exception {
		Connection con = layer().getConnection();
		try {
			return JdbcUtils.queryObject(con, sql, new RowMapper() {
				public Object map(ResultSet rs) throws SQLException {
					return rs.getObject(1);
				}
			}, new PStmtBinder.SimplePStmtBinder(params));
		} finally {
			// Released in finally so a failing query still gives the connection back to the layer.
			layer().releaseConnection(con);
		}
	}

	private static int count(String sql, Object... params) throws Exception {
		// Cast through Number because the driver's type for COUNT(*) is not fixed here, and
		// intValue works on any of them.
		return ((Number) first(sql, params)).intValue();
	}

	private static byte[] resource(String name) throws Exception {
		InputStream is = MySqlDataLayerTest.class.getResourceAsStream(name);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// read returns -1 at end of stream, which ends the loop.
		for (int n = is.read(buf); n > 0; n = is.read(buf)) {
			baos.write(buf, 0, n);
		}
		is.close();
		return baos.toByteArray();
	}

	/** un bulletin d'un agent, pour un employeur et un mois */
	private static byte[] bulletin(String siret, String mois, String matricule, String nom) {
		// One employer, one agent and a fixed year and net amount, so documents differ only by
		// SIRET, month, matricule and name.
		return ("<DocumentPaye xmlns='http://www.minefi.quanenix.fr/cp/demat/paye'><Annee V='2024'/><Mois V='" + mois + "'/>"
				+ "<Employeur><Nom V='EMPLOYEUR " + siret + "'/><Siret V='" + siret + "'/></Employeur><DonneesIndiv><PayeIndivMensuel><Agent><Nom V='" + nom
				+ "'/><Matricule V='" + matricule + "'/></Agent><MtNet V='1000.00'/></PayeIndivMensuel></DonneesIndiv></DocumentPaye>").getBytes(StandardCharsets.UTF_8);
	}

	private static ObmevoUser user(final String login, final String collectivite) {
		// The user holds every role. It has no document type only when collectivite is "". It sees
		// every collectivité when collectivite is null and otherwise only that code, so
		// user("anne", null) sees all and user("paul", "") sees no document type.
		return new ObmevoUser() {
			public String getId() {
				return login;
			}

			public String getDisplayName() {
				return login;
			}

			public boolean hasRole(String role) {
				return true;
			}

			public boolean hasDocument(String docId) {
				// collectivité "" : aucun type de document
				return !"".equals(collectivite);
			}

			public boolean hasCollectivite(String code, DocumentModel dm) {
				return collectivite == null || collectivite.equals(code);
			}
		};
	}

	private static int column(String champId) {
		// Column index of the field with this id in the result list, or -1 when it has none.
		return bulletin.getListeResultat().getListeChamps().indexOf(bulletin.getListeResultat().getChamps().get(champId));
	}

	private static ListeResultatModel lrm() {
		// A new copy for each search, with the bulletin element set as its parent.
		ListeResultatModel lrm = bulletin.getListeResultat().clone();
		lrm.setParent(bulletin);
		return lrm;
	}

	@Test
	public void startCreatesSchemaAndRunsEachPatchOnce() throws Exception {
		emptyDatabase();
		// Start on an empty base: the schema is created and every patch flag set.
		DataLayerManager.setDataImpl("mysql");
		assertEquals(0, count("SELECT COUNT(*) FROM EXPORT_JOBS"));
		for (String flag : PATCH_FLAGS) {
			assertEquals(flag, "applied", layer().getParameterValue(flag));
		}
		// Progress 0 because a fresh base has no stored table for any patch to rewrite.
		assertEquals("no table to patch on an empty base", 0, layer().getPatchProgress().getProgress());

		// a stored paye repository, and the 4.0 patch not yet applied: the next start rewrites it
		Connection con = layer().getConnection();
		// A hand-made repository row and the removed 4.0 flag make the next start run that patch
		// over existing data.
		JdbcUtils.executeUpdate(con, "CREATE TABLE PAYE_REPOSITORY (COLLECTIVITE VARCHAR(64), REPOSITORY_ID VARCHAR(64), REPOSITORY LONGBLOB, ENCODING VARCHAR(32))");
		JdbcUtils.executeUpdate(con, "INSERT INTO PAYE_REPOSITORY (COLLECTIVITE, REPOSITORY, ENCODING) VALUES (?,?,?)",
				new PStmtBinder.SimplePStmtBinder(new Object[] { SIRET, "<Nomenclatures xmlns=\"urn:n\"><Rubrique Code=\"101\"/></Nomenclatures>", "UTF-8" }));
		JdbcUtils.executeUpdate(con, "DELETE FROM PARAMETERS WHERE PARAM_NAME=?", new PStmtBinder.SimplePStmtBinder(new Object[] { "paye.patch.4.0.applied" }));
		layer().releaseConnection(con);

		DataLayerManager.setDataImpl("mysql");
		// The restart runs the 4.0 patch over the one stored repository, so progress reads 1.
		assertEquals(1, layer().getPatchProgress().getProgress());
		assertEquals("applied", layer().getParameterValue("paye.patch.4.0.applied"));
		String repository = new String((byte[]) first("SELECT REPOSITORY FROM PAYE_REPOSITORY"), StandardCharsets.UTF_8);
		// The rewritten repository gains an XML declaration and keeps its content.
		assertTrue(repository, repository.startsWith("<?xml") && repository.contains("<Rubrique Code=\"101\"/>"));

		DataLayerManager.setDataImpl("mysql");
		assertEquals("every patch is flagged: none runs", 0, layer().getPatchProgress().getProgress());
	}

	@Test
	public void parametersAreStoredAndRead() throws Exception {
		DataImpl impl = DataLayerManager.getImplementation();
		// An unknown parameter reads null, and a second set replaces the first value.
		assertNull(impl.getParameterValue("export.temp.directory"));
		impl.setParameterValue("export.temp.directory", "/tmp/a");
		impl.setParameterValue("export.temp.directory", "/tmp/b");
		assertEquals("/tmp/b", impl.getParameterValue("export.temp.directory"));
	}

	@Test
	public void storedDocumentIsFoundThroughItsKeysIndexAndResultSet() throws Exception {
		DataImpl impl = DataLayerManager.getImplementation();
		String docId = impl.storeDocument(etatPaye, null, null, resource("/data/paye-2024-03.xml"), "UTF-8");

		Vector<Pair> colls = impl.getCollectivites(paye, null, null);
		// contains finds the entry although its libelle differs, so Pair equality here rests on
		// the key alone.
		assertTrue(colls.contains(new Pair(SIRET, null)));
		assertEquals("COMMUNE DE SAINT-ÉLOI", colls.get(colls.indexOf(new Pair(SIRET, null))).libelle);
		Pair coll = new Pair(SIRET, "");
		Pair budget = new Pair("00", "");
		// A document stored without a budget is listed under budget "00".
		assertEquals("default budget of the document", "00", impl.getBudgets(paye, coll, null).get(0).key);
		assertEquals("2024", impl.getSpecialKeys1(paye, coll, budget, true, null).get(0).key);
		assertEquals("03", impl.getSpecialKeys2(paye, coll, budget, new Pair("2024", ""), true, null).get(0).key);
		assertEquals(docId, impl.getDocumentListFromSpecialKeys(bulletin, SIRET, "00", "2024", "03", null, null).get(0));
		assertEquals(docId, impl.getDocumentListFromXPath(bulletin, SIRET, "00", null, null, null, "/n:DocumentPaye/n:DonneesIndiv/n:PayeIndivMensuel[n:Agent/n:Matricule/@V='M042']", null).get(0));
		assertTrue(impl.getDocumentListFromXPath(bulletin, SIRET, "00", null, null, null, "/n:DocumentPaye/n:DonneesIndiv/n:PayeIndivMensuel[n:Agent/n:Matricule/@V='M999']", null).isEmpty());
		assertEquals("MARTIN", layer().newXPath(paye).evaluate("//n:Agent[n:Matricule/@V='M042']/n:Nom/@V", impl.getDocumentAsDom(etatPaye, coll, budget, docId, null)));

		// the index table the plug-ins query, then the paged result set on it
		assertNull(first("SELECT RIB FROM PAYE_ETATPAYE_T1 WHERE DOC_ID=? AND AGENT_MATRICULE=?", docId, "M007"));
		assertEquals(1542.10, ((Number) first("SELECT MT_NET FROM PAYE_ETATPAYE_T1 WHERE DOC_ID=? AND AGENT_MATRICULE=?", docId, "M042")).doubleValue(), 0.001);
		assertEquals("30001007941234567890185", first("SELECT RIB FROM PAYE_ETATPAYE_T1 WHERE DOC_ID=? AND AGENT_MATRICULE=?", docId, "M042"));
		assertEquals(3, count("SELECT COUNT(*) FROM PAYE_ETATPAYE_T2 WHERE DOC_ID=?", docId));

		// SQL_CALC_FOUND_ROWS makes MySQL count every matching row regardless of any limit, which
		// is where getEstimatedSize gets its 1.
		DataResultSet drs = new MySqlDataResultSet(bulletin, coll, budget, "/n:DocumentPaye/n:DonneesIndiv/n:PayeIndivMensuel",
				"SELECT SQL_CALC_FOUND_ROWS DOC_ID, AGENT_MATRICULE FROM PAYE_ETATPAYE_T1 WHERE COLLECTIVITE='21000000000017' AND AGENT_MATRICULE='M042'", lrm(), layer());
		assertTrue(drs.hasNext());
		DataHandler dh = drs.next();
		assertEquals(docId, dh.getDocumentId());
		// the row's bulletin only, not the other agent of its document
		assertEquals("MARTIN", dh.getValueAtColumn(column("nom")));
		assertEquals(Integer.valueOf(2024), dh.getValueAtColumn(column("annee")));
		assertFalse(drs.hasNext());
		assertEquals(1, drs.getEstimatedSize());

		// the distinct values of the shipped name criterion ("..." of the web)
		String helpPath = ((InputModel) bulletin.getCritere("nom").getInputs().get(0)).getHelpPath();
		// Each name appears once, in ascending order.
		assertEquals(Arrays.asList("MARTIN", "ZOLA"), new ArrayList<String>(impl.getDistinctValues(bulletin, coll, budget, helpPath, null)));

		// search: the element path with a criterion's predicate
		drs = impl.search(bulletin, coll, budget, "/n:DocumentPaye/n:DonneesIndiv/n:PayeIndivMensuel[xem:StringEquals(n:Agent/n:Nom/@V, \"ZOLA\")]", lrm(), null, null);
		assertEquals("M007", drs.next().getValueAtColumn(column("matricule")));
		assertFalse(drs.hasNext());
	}

	/** 51 documents, the agents BERNARD in the 11th and 21st: the count, the pages and the sort are those of the matching elements */
	@Test
	public void resultSetCountsPagesAndSortsTheMatchingElements() throws Exception {
		DataImpl impl = DataLayerManager.getImplementation();
		String siret = "21000000000099";
		// For i from 0 to PAGE_SIZE, i % 10 == 0 && i % 20 != 0 holds only for 10, 30 and 50. For
		// example, i = 10 gives 10 % 20 = 10 and BERNARD, but i = 20 gives 0 and AGENT. So P010,
		// P030 and P050 are BERNARD.
		for (int i = 0; i < MySqlDataResultSet.PAGE_SIZE + 1; i++) {
			impl.storeDocument(etatPaye, null, null, bulletin(siret, "04", String.format("P%03d", i), i % 10 == 0 && i % 20 != 0 ? "BERNARD" : "AGENT"), "UTF-8");
		}
		Pair coll = new Pair(siret, "");
		DataResultSet drs = impl.search(bulletin, coll, new Pair("00", ""), bulletin.getPath().getPath(), lrm(), null, null);
		// PAGE_SIZE + 1 documents make two pages, the second holding one row.
		assertEquals(MySqlDataResultSet.PAGE_SIZE + 1, drs.getEstimatedSize());
		assertEquals(2, drs.getEstimatedPageCount());
		int n = 0;
		while (drs.hasNext()) {
			drs.next();
			n++;
		}
		// hasNext stays within the current page, so only PAGE_SIZE rows come before nextPage.
		assertEquals(MySqlDataResultSet.PAGE_SIZE, n);
		assertTrue(drs.hasNextPage());
		drs.nextPage();
		// sorted by name over all the pages: the last BERNARD ends page 2
		assertEquals("P050", drs.next().getValueAtColumn(column("matricule")));
		assertFalse(drs.hasNext());
		assertFalse(drs.hasNextPage());

		// Only the three BERNARD rows match, on one page, in matricule order.
		drs = impl.search(bulletin, coll, new Pair("00", ""), bulletin.getPath().getPath() + "[xem:StringEquals(n:Agent/n:Nom/@V, \"BERNARD\")]", lrm(), null, null);
		assertEquals(3, drs.getEstimatedSize());
		assertEquals(1, drs.getEstimatedPageCount());
		for (String matricule : new String[] { "P010", "P030", "P050" }) {
			assertEquals(matricule, drs.next().getValueAtColumn(column("matricule")));
		}
	}

	/** a mandat found by its shipped criterion: its PJRef column lists the attachment stored under the document's PES_PJ */
	@Test
	public void pjRefColumnListsTheAttachments() throws Exception {
		DocumentModel pes = Loader.getDocumentsInfos(new File(getClass().getResource("/" + Loader.DEFAULT_DIRECTORY).toURI()).getPath()).getDocumentById("PES_Aller");
		String ns = "xmlns='http://www.minefi.quanenix.fr/cp/helios/pes_v2/aller'";
		byte[] xml = ("<PES_Aller " + ns + "><EnTetePES><IdPost V='075000'/><CodCol V='777'/><CodBud V='01'/></EnTetePES><PES_DepenseAller><Bordereau><BlocBordereau><Exer V='2024'/><IdBord V='1'/></BlocBordereau>"
				+ "<Piece><BlocPiece><InfoPce><IdPce V='12'/><PJRef><Support V='01'/><IdUnique V='PJ-1'/><NomPJ V='facture.pdf'/></PJRef></InfoPce></BlocPiece></Piece>"
				+ "<Piece><BlocPiece><InfoPce><IdPce V='13'/></InfoPce></BlocPiece></Piece></Bordereau></PES_DepenseAller>"
				+ "<PES_PJ><PJ><IdUnique V='PJ-1'/><NomPJ V='facture-1.pdf'/><Contenu><Fichier MIMEType='application/pdf'>JVBERg==</Fichier></Contenu></PJ></PES_PJ></PES_Aller>").getBytes(StandardCharsets.UTF_8);
		// One document stored under both etats, so the expense part and the attachment part are
		// indexed from the same XML.
		layer().storeDocument(Arrays.asList(pes.getEtatById("PES_DepenseAller"), pes.getEtatById("PES_PJ")), null, null, xml, "UTF-8");
		ElementModel mandat = pes.getEtatById("PES_DepenseAller").getElementById("PieceDepense");
		// The criterion path carries operator and value placeholders, filled here with
		// xem:StringEquals and the value 12.
		String critere = mandat.getCritere("idPce").getPath().getPath().replace("##OPERATEUR:idPce##", "xem:StringEquals").replace("##VALEUR:idPce##", "12");
		ListeResultatModel lrm = mandat.getListeResultat();
		// The criterion's first and last character are dropped before it is wrapped in the element
		// path's brackets.
		DataResultSet drs = layer().search(mandat, new Pair("777", ""), new Pair("01", ""), mandat.getPath().getPath() + "[" + critere.substring(1, critere.length() - 1) + "]", lrm, null, null);
		assertEquals(1, drs.getEstimatedSize());
		PjRefHandler pjs = (PjRefHandler) drs.next().getValueAtColumn(lrm.getListeChamps().indexOf(lrm.getChamps().get("pjs")));
		assertEquals(1, pjs.getPjs().size());
		assertEquals("PJ-1", pjs.getPjs().get(0).getId());
		// The name comes from the PES_PJ entry (facture-1.pdf), not from the PJRef (facture.pdf),
		// while the support comes from the PJRef.
		assertEquals("facture-1.pdf", pjs.getPjs().get(0).getNom());
		assertEquals("01", pjs.getPjs().get(0).getSupport());
	}

	@Test
	public void userSeesOnlyHisCollectivites() throws Exception {
		DataImpl impl = DataLayerManager.getImplementation();
		impl.storeDocument(etatPaye, null, null, bulletin("21000000000033", "05", "X1", "A"), "UTF-8");
		impl.storeDocument(etatPaye, null, null, bulletin("21000000000044", "05", "X2", "B"), "UTF-8");
		ObmevoUser user = user("anne", "21000000000033");
		Vector<Pair> colls = impl.getCollectivites(paye, null, user);
		assertTrue(colls.contains(new Pair("21000000000033", null)));
		assertFalse(colls.contains(new Pair("21000000000044", null)));
		try {
			// Asking for the keys of another collectivité throws, while a search for it returns no
			// row.
			impl.getSpecialKeys1(paye, new Pair("21000000000044", ""), new Pair("00", ""), true, user);
			fail("another collectivité's keys");
		} catch (UnauthorizedException expected) {
		}
		assertFalse(impl.search(bulletin, new Pair("21000000000044", ""), new Pair("00", ""), bulletin.getPath().getPath(), lrm(), null, user).hasNext());
	}

	@Test
	public void exportConfigurationAndExportJobAreStoredAndRead() throws Exception {
		DataImpl impl = DataLayerManager.getImplementation();
		ObmevoUser user = user("anne", null);
		ConfigModel cm = new ConfigModel(ConfigModel.QN);
		cm.setDocID("documentPaye");
		cm.setEtatID("etatPaye");
		cm.setCode("NETS");
		cm.setLibelle("Montants nets");
		// Stored as bytes, and the read-back must give exactly the same bytes.
		cm.setConfigLines("<export id='NETS'/>".getBytes(StandardCharsets.ISO_8859_1));
		impl.insertConfigExport(cm, user);
		// The insert gives the configuration its id.
		assertNotNull(cm.getId());
		cm.setLibelle("Nets du mois");
		impl.updateConfigExport(cm, user);
		ConfigModel read = impl.getConfigExport("documentPaye", "etatPaye", cm.getId(), user);
		assertEquals("Nets du mois", read.getLibelle());
		assertEquals("anne", read.getOwner());
		assertArrayEquals(cm.getConfigLines(), read.getConfigLines());
		assertEquals(1, impl.getListeConfigsExport("documentPaye", "etatPaye", user).size());
		// Both the update and the delete by a user without the document type must throw, and the
		// configuration must survive both.
		for (boolean delete : new boolean[] { false, true }) {
			try {
				if (delete) {
					impl.deleteConfigExport(cm, user("paul", ""));
				} else {
					impl.updateConfigExport(cm, user("paul", ""));
				}
				fail("a user without the document type changes no configuration");
			} catch (DataAccessException expected) {
			}
		}
		assertNotNull(impl.getConfigExport("documentPaye", "etatPaye", cm.getId(), user));

		impl.storeDocument(etatPaye, null, null, bulletin("21000000000055", "06", "E1", "EXPORT"), "UTF-8");
		ExportJob job = new ExportJob();
		// The search itself is stored with the job and read back later.
		job.setDataResultSet(impl.search(bulletin, new Pair("21000000000055", "EMPLOYEUR"), new Pair("00", ""), bulletin.getPath().getPath(), lrm(), null, user));
		job.setDocumentId("documentPaye");
		job.setEtatId("etatPaye");
		job.setElementId("payeIndivMensuel");
		job.setExportConfigId(Long.valueOf(cm.getId()));
		job.setExportName("nets");
		job.setFileName("nets.xls");
		// The job's size is the search's estimated size, here 1 for the one stored bulletin.
		job.setSize(job.getDataResultSet().getEstimatedSize());
		impl.createExportJob(job, user);

		ExportJob stored = impl.getExportJob(job.getIdExport());
		assertEquals("nets.xls", stored.getFileName());
		assertEquals("anne", stored.getOwner());
		assertEquals(Long.valueOf(cm.getId()), stored.getExportConfigId());
		// A newly created job reads back with status 1.
		assertEquals(1, stored.getStatus());
		assertEquals(1, stored.getSize());
		DataResultSet drs = stored.getDataResultSet();
		assertTrue("the search, read back from its XML form", drs instanceof MySqlDataResultSet);
		assertEquals("E1", drs.next().getValueAtColumn(column("matricule")));
		// Looking up the job for another owner gives null.
		assertNull(impl.getExportJob(job.getIdExport(), "paul"));

		impl.deleteConfigExport(cm, user);
		assertNull(impl.getConfigExport("documentPaye", "etatPaye", cm.getId(), user));
	}

	@Test
	public void badConnectionSettingsGiveDataConfigurationException() throws Exception {
		Properties bad = new Properties();
		bad.putAll(settings);
		// A copy of the working settings with only the password changed.
		bad.setProperty("password", "wrong");
		PoolManager.getInstance().init(bad);
		try {
			DataLayerManager.setDataImpl("mysql");
			fail("started with a wrong password");
		} catch (DataConfigurationException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("127.0.0.1"));
		} finally {
			// The pool and the layer are restored even when the assertions fail, so later tests
			// run on a working layer.
			PoolManager.getInstance().init(settings);
			DataLayerManager.setDataImpl("mysql");
		}
	}
}

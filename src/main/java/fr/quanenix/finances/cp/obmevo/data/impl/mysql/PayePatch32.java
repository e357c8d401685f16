/*
 * Rewrites, once per database, the XML stored in up to three payroll tables by passing each
 * document through an XSLT stylesheet found under the cfg-paye document model's base directory.
 * run reads a stored parameter, probes each table with a one-row query, calls the matching patch
 * method for each table that exists, then stores the parameter so later calls do nothing. Each
 * patch method reads the row keys on the caller's connection and locks the table for writing
 * through a second connection. For each key it reads the XML, parses it with the shared DOM
 * factory, transforms it and writes it back, advancing the progress display once per key.
 */
package fr.quanenix.finances.cp.obmevo.data.impl.mysql;

import fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer;
import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;
import fr.quanenix.finances.dgfip.utils.xml.transform.AbstractURIResolver;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;
import fr.quanenix.finances.dgfip.obmevo.data.ui.PatchProgress;
import fr.quanenix.finances.dgfip.obmevo.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * <p>
 * Retraite par XSLT le XML stocké dans les tables
 * <i>PAYE_ETATPAYE_DOCUMENTS</i>, <i>PAYE_NATURES_DOCUMENTS</i> et
 * <i>PAYE_REPOSITORY</i>, lorsqu'elles existent. Le patch n'est appliqué
 * qu'une fois (paramètre {@link #PARAM_PAYE_PATCH_32}).
 * </p>
 */
@Deprecated
public class PayePatch32 {

	/**
	 * Key of the stored parameter that marks the patch as done: run skips all work when it holds
	 * any non-null value, and stores "applied" once the patch methods return normally.
	 */
	public static final transient String PARAM_PAYE_PATCH_32 = "paye.patch.3.2.applied";

	private static final Logger logger = Logger.getLogger(PayePatch32.class);

	/**
	 * Configured once in the constructor and shared by both patch methods, which create a new
	 * DocumentBuilder from it for every row.
	 */
	private final DocumentBuilderFactory domFactory;

	/**
	 * Supplies connections, stored parameters and the progress display; run dereferences it at
	 * once, so it must not be null.
	 */
	private MySqlDataLayer impl = null;

	/**
	 * Only builds the DOM factory; if setting a feature fails, the error is logged and the factory
	 * is kept with the settings applied before the failure.
	 */
	@Deprecated
	public PayePatch32(MySqlDataLayer impl) {
		logger.debug("instanciating");
		this.impl = impl;
		domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		try {
			// pas de résolution d'entités externes dans les documents relus
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException pcEx) {
			logger.error("pcEx", pcEx);
		}
	}

	/**
	 * Any Throwable is logged and swallowed, whether an SQL error from a probe or an exception
	 * from a patch method, and the parameter is then left unset. The next call therefore runs the
	 * whole patch again, including tables already rewritten. Once obtained, the connection is
	 * released whatever happens.
	 */
	public void run() {
		logger.debug("run");
		String paramValue = impl.getParameterValue(PARAM_PAYE_PATCH_32);
		if (paramValue == null) {
			Connection con = null;
			try {
				con = impl.getConnection();
				boolean isEtatPayeDocumentTableExists = true;
				// A probe failing with error code ERR_NO_SUCH_TABLE marks the table as absent; any
				// other SQL error is rethrown to the outer catch, so no table is patched at all.
				try (Statement chk = con.createStatement()) {
					chk.executeQuery("SELECT 1 FROM PAYE_ETATPAYE_DOCUMENTS LIMIT 1");
				} catch (SQLException sqlEx) {
					if (sqlEx.getErrorCode() != MySqlDataLayer.ERR_NO_SUCH_TABLE) {
						throw sqlEx;
					}
					isEtatPayeDocumentTableExists = false;
				}
				boolean isNatureDocumentTableExists = true;
				try (Statement chk = con.createStatement()) {
					chk.executeQuery("SELECT 1 FROM PAYE_NATURES_DOCUMENTS LIMIT 1");
				} catch (SQLException sqlEx) {
					if (sqlEx.getErrorCode() != MySqlDataLayer.ERR_NO_SUCH_TABLE) {
						throw sqlEx;
					}
					isNatureDocumentTableExists = false;
				}
				boolean isRepositoryTableExists = true;
				try (Statement chk = con.createStatement()) {
					chk.executeQuery("SELECT 1 FROM PAYE_REPOSITORY LIMIT 1");
				} catch (SQLException sqlEx) {
					if (sqlEx.getErrorCode() != MySqlDataLayer.ERR_NO_SUCH_TABLE) {
						throw sqlEx;
					}
					isRepositoryTableExists = false;
				}
				// Tables are patched in this fixed order on the same connection; if one patch
				// method throws, the following tables are skipped and the parameter is not
				// written.
				if (isEtatPayeDocumentTableExists) {
					patchEtatPayeDocuments(con);
				}
				if (isNatureDocumentTableExists) {
					patchRepartitionDocuments(con);
				}
				if (isRepositoryTableExists) {
					patchRepositoryDocuments(con);
				}
				impl.setParameterValue(PARAM_PAYE_PATCH_32, "applied");
			} catch (Throwable t) {
				logger.error("in run()", t);
			} finally {
				if (con != null)
					impl.releaseConnection(con);
			}
		}
	}

	/**
	 * Reads the named file, resolved against the cfg-paye model's base directory, as text in the
	 * encoding FileUtils detects for it. Returns null when the model can't be obtained, since
	 * errors from Loader are ignored, or when reading fails, which is logged.
	 */
	private String loadXsltBuffer(String fileName) {
		String ret = null;
		DocumentModel dm = null;
		try {
			dm = Loader.getDocumentsInfos(null).getDocumentById("cfg-paye");
		} catch (Throwable t) {
		}
		if (dm == null)
			return null;
		File f = new File(new File(dm.getBaseDirectory()), fileName);
		try {
			String xslEncoding = FileUtils.getFileEncoding(f);
			ret = FileUtils.readTextFile(f, xslEncoding);
		} catch (IOException ioEx) {
			logger.error("in loadXsltBuffer :", ioEx);
		}
		return ret;
	}

	/**
	 * Both tables are keyed by COLLECTIVITE, BUDGET and DOC_ID and hold DOC and ENCODING, so one
	 * generic method serves them; the label only feeds the progress display.
	 */
	private void patchEtatPayeDocuments(Connection con) throws Exception {
		logger.debug("patchEtatPayeDocuments");
		patchTableDocuments(con, "PAYE_ETATPAYE_DOCUMENTS", "Bulletins de paye");
	}

	private void patchRepartitionDocuments(Connection con) throws Exception {
		logger.debug("patchRepartitionDocuments");
		patchTableDocuments(con, "PAYE_NATURES_DOCUMENTS", "Répartition par nature (Paye)");
	}

	/**
	 * The row count sizes the progress display, then the keys are read on con and each document is
	 * read and rewritten on con2 while that session holds the table lock. An SQLException is kept
	 * until the finally block has released everything, then rethrown. Other exceptions, such as a
	 * missing stylesheet or a transform failure, leave after the same cleanup.
	 */
	private void patchTableDocuments(Connection con, String tableName, String tableLibelle) throws Exception {
		Statement st = null;
		Statement st2 = null;
		PreparedStatement ps = null;
		PreparedStatement ps2 = null;
		PreparedStatement ps3 = null;

		ResultSet rs = null;
		ResultSet rs2 = null;

		SQLException sqlExToThrow = null;
		Connection con2 = null;
		try {
			st = con.createStatement();
			rs = st.executeQuery("SELECT COUNT(*) FROM " + tableName);
			rs.next();
			long nbRecords = rs.getLong(1);
			PatchProgress progress = impl.getPatchProgress();
			progress.setMaxProgress(nbRecords);
			progress.startProgress(tableLibelle);

			DocumentModel dm = null;
			try {
				dm = Loader.getDocumentsInfos(null).getDocumentById("cfg-paye");
			} catch (Throwable t) {
			}
			// Without the cfg-paye model nothing is rewritten. An exception is thrown and the
			// finally block still closes st and rs.
			if (dm == null)
				throw new IllegalStateException("cfg-paye model not loaded");

			File xslFile = new File(new File(dm.getBaseDirectory()), "paye/patch32paye.xsl");

			TransformerFactory tFactory = FactoryProvider.getTransformerFactory();
			// The model's resolver is set on the factory before compiling, so xsl:import and
			// xsl:include in the stylesheet are resolved through it.
			AbstractURIResolver uriResolver = dm.createUriResolver();
			tFactory.setURIResolver(uriResolver);
			Transformer t;
			// Compiled once, and the same Transformer is reused for every row; the file is closed
			// as soon as compilation ends.
			try (FileInputStream xslIs = new FileInputStream(xslFile)) {
				t = tFactory.newTransformer(new StreamSource(xslIs));
			}

			con2 = impl.getConnection();
			// The key query runs on con before con2 takes the WRITE lock; once the lock is held,
			// MySQL keeps other sessions, con included, out of the table until UNLOCK TABLES.
			rs = st.executeQuery("SELECT COLLECTIVITE, BUDGET, DOC_ID FROM " + tableName);
			st2 = con2.createStatement();
			st2.executeUpdate("LOCK TABLES " + tableName + " WRITE");
			// Bound as BUDGET, COLLECTIVITE, DOC_ID, while the key query returns COLLECTIVITE
			// first, hence the swapped indexes below.
			ps2 = con2.prepareStatement("SELECT DOC, ENCODING FROM " + tableName + " WHERE BUDGET=? AND COLLECTIVITE=? AND DOC_ID=?");
			ps3 = con2.prepareStatement("UPDATE " + tableName + " SET DOC=? WHERE BUDGET=? AND COLLECTIVITE=? AND DOC_ID=?");

			while (rs.next()) {
				String collectivite = rs.getString(1);
				String budget = rs.getString(2);
				String docId = rs.getString(3);
				ps2.setString(1, budget);
				ps2.setString(2, collectivite);
				ps2.setString(3, docId);
				rs2 = ps2.executeQuery();
				// A key with no matching row is skipped, but progress still advances for it.
				if (rs2.next()) {
					// Applied as the output encoding of each transform, so the rewritten bytes use
					// and declare the encoding recorded for that row.
					String encoding = rs2.getString(2);
					// A TransformerException is not caught here. It ends the loop, and the finally
					// block still unlocks and commits con2, so rows already rewritten stay
					// changed. The exception then reaches run, which leaves the parameter unset.
					try {
						byte[] buff = new byte[512];
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						InputStream is;
						int length;
						is = rs2.getAsciiStream(1);
						// Copies the column into memory in 512-byte chunks until read returns -1;
						// a 1,300-byte stream read in full chunks gives 512, 512 and 276 bytes.
						length = is.read(buff);
						while (length > 0) {
							baos.write(buff, 0, length);
							length = is.read(buff);
						}

						DocumentBuilder builder = domFactory.newDocumentBuilder();
						// Parse the content to Document object
						byte[] byteArray = baos.toByteArray();
						InputStream bis = new ByteArrayInputStream(byteArray);
						Document ret = builder.parse(bis);
						AbstractURIResolver.initializationHelper(uriResolver, ret, tFactory.getURIResolver(), xslFile.getParentFile().toURI().toURL().toExternalForm());
						ByteArrayOutputStream transformedBaos = new ByteArrayOutputStream();
						t.setOutputProperty(OutputKeys.ENCODING, encoding);
						t.transform(new DOMSource(ret), new StreamResult(transformedBaos));

						InputStream transformed = new ByteArrayInputStream(transformedBaos.toByteArray());

						ps3.setString(2, budget);
						ps3.setString(3, collectivite);
						ps3.setString(4, docId);
						// available() on a ByteArrayInputStream is the full number of transformed
						// bytes, so the whole result becomes the new DOC value.
						ps3.setBinaryStream(1, transformed, transformed.available());
						ps3.executeUpdate();
					} catch (IOException ioEx) {
						// IO, parser and SAX failures affect only this row: it keeps its old DOC
						// value and the loop moves on to the next key.
						logger.error("ioEx", ioEx);
					} catch (ParserConfigurationException pcEx) {
						logger.error("pcEx", pcEx);
					} catch (SAXException saxEx) {
						logger.error("saxEx", saxEx);
					}
				}
				progress.pushProgress();
			} // while plus de record

		} catch (SQLException sqlEx) {
			// Kept so that the cleanup below runs first; it is rethrown at the end of the method.
			sqlExToThrow = sqlEx;
		} finally {
			if (ps3 != null)
				try {
					ps3.close();
				} catch (Throwable t) {
				}
			if (rs2 != null)
				try {
					rs2.close();
				} catch (Throwable t) {
				}
			if (ps2 != null)
				try {
					ps2.close();
				} catch (Throwable t) {
				}
			// UNLOCK TABLES must go through con2, the session holding the lock; if st2 was never
			// created, a statement is made just for it. Each step ignores its own failure, so
			// commit and release still happen.
			if (con2 != null) {
				if (st2 == null)
					try {
						st2 = con2.createStatement();
					} catch (Throwable t) {
					}
				try {
					st2.executeUpdate("UNLOCK TABLES");
				} catch (Throwable t) {
				}
				try {
					st2.close();
				} catch (Throwable t) {
				}
				try {
					// Commits the updates made on con2; a failure is ignored and the connection is
					// released anyway.
					con2.commit();
				} catch (Throwable t) {
				}
				impl.releaseConnection(con2);
			}
			if (rs != null)
				try {
					rs.close();
				} catch (Throwable t) {
				}
			if (ps != null)
				try {
					ps.close();
				} catch (Throwable t) {
				}
			if (st != null)
				try {
					st.close();
				} catch (Throwable t) {
				}
		}
		if (sqlExToThrow != null)
			throw sqlExToThrow;
	}

	/**
	 * Same sequence as patchTableDocuments, applied to PAYE_REPOSITORY: its rows are keyed by
	 * COLLECTIVITE alone and their XML sits in REPOSITORY, which is rewritten with
	 * patch32payeNomencl.xsl.
	 */
	private void patchRepositoryDocuments(Connection con) throws Exception {
		logger.debug("patchRepositoryDocuments");

		Statement st = null;
		Statement st2 = null;
		PreparedStatement ps = null;
		PreparedStatement ps2 = null;
		PreparedStatement ps3 = null;

		ResultSet rs = null;
		ResultSet rs2 = null;

		SQLException sqlExToThrow = null;
		Connection con2 = null;
		try {
			st = con.createStatement();
			rs = st.executeQuery("SELECT COUNT(*) FROM PAYE_REPOSITORY");
			rs.next();
			long nbRecords = rs.getLong(1);
			PatchProgress progress = impl.getPatchProgress();
			progress.setMaxProgress(nbRecords);
			progress.startProgress("Nomenclatures paye");

			DocumentModel dm = null;
			try {
				dm = Loader.getDocumentsInfos(null).getDocumentById("cfg-paye");
			} catch (Throwable t) {
			}
			if (dm == null)
				throw new IllegalStateException("cfg-paye model not loaded");

			File xslFile = new File(new File(dm.getBaseDirectory()), "paye/patch32payeNomencl.xsl");

			TransformerFactory tFactory = FactoryProvider.getTransformerFactory();
			AbstractURIResolver uriResolver = dm.createUriResolver();
			tFactory.setURIResolver(uriResolver);
			Transformer t;
			try (FileInputStream xslIs = new FileInputStream(xslFile)) {
				t = tFactory.newTransformer(new StreamSource(xslIs));
			}

			con2 = impl.getConnection();
			rs = st.executeQuery("SELECT COLLECTIVITE FROM PAYE_REPOSITORY");
			st2 = con2.createStatement();
			st2.executeUpdate("LOCK TABLES PAYE_REPOSITORY WRITE");
			ps2 = con2.prepareStatement("SELECT REPOSITORY, ENCODING FROM PAYE_REPOSITORY WHERE COLLECTIVITE=?");
			ps3 = con2.prepareStatement("UPDATE PAYE_REPOSITORY SET REPOSITORY=? WHERE COLLECTIVITE=?");

			while (rs.next()) {
				String collectivite = rs.getString(1);
				ps2.setString(1, collectivite);
				rs2 = ps2.executeQuery();
				if (rs2.next()) {
					String encoding = rs2.getString(2);
					try {
						byte[] buff = new byte[512];
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						InputStream is;
						int length;
						is = rs2.getAsciiStream(1);
						length = is.read(buff);
						while (length > 0) {
							baos.write(buff, 0, length);
							length = is.read(buff);
						}

						DocumentBuilder builder = domFactory.newDocumentBuilder();
						// Parse the content to Document object
						byte[] byteArray = baos.toByteArray();
						InputStream bis = new ByteArrayInputStream(byteArray);
						Document ret = builder.parse(bis);
						AbstractURIResolver.initializationHelper(uriResolver, ret, tFactory.getURIResolver(), xslFile.getParentFile().toURI().toURL().toExternalForm());

						// Set per row, because each repository row records its own encoding.
						t.setOutputProperty(OutputKeys.ENCODING, encoding);

						ByteArrayOutputStream transformedBaos = new ByteArrayOutputStream();
						t.transform(new DOMSource(ret), new StreamResult(transformedBaos));
						InputStream transformed = new ByteArrayInputStream(transformedBaos.toByteArray());

						ps3.setString(2, collectivite);
						ps3.setBinaryStream(1, transformed, transformed.available());
						ps3.executeUpdate();
					} catch (IOException ioEx) {
						logger.error("ioEx", ioEx);
					} catch (ParserConfigurationException pcEx) {
						logger.error("pcEx", pcEx);
					} catch (SAXException saxEx) {
						logger.error("saxEx", saxEx);
					}
				}

				progress.pushProgress();
			} // while plus de record

		} catch (SQLException sqlEx) {
			sqlExToThrow = sqlEx;
		} finally {
			if (ps3 != null)
				try {
					ps3.close();
				} catch (Throwable t) {
				}
			if (rs2 != null)
				try {
					rs2.close();
				} catch (Throwable t) {
				}
			if (ps2 != null)
				try {
					ps2.close();
				} catch (Throwable t) {
				}
			if (con2 != null) {
				if (st2 == null)
					try {
						st2 = con2.createStatement();
					} catch (Throwable t) {
					}
				try {
					st2.executeUpdate("UNLOCK TABLES");
				} catch (Throwable t) {
				}
				try {
					st2.close();
				} catch (Throwable t) {
				}
				try {
					con2.commit();
				} catch (Throwable t) {
				}
				impl.releaseConnection(con2);
			}
			if (rs != null)
				try {
					rs.close();
				} catch (Throwable t) {
				}
			if (ps != null)
				try {
					ps.close();
				} catch (Throwable t) {
				}
			if (st != null)
				try {
					st.close();
				} catch (Throwable t) {
				}
		}
		if (sqlExToThrow != null)
			throw sqlExToThrow;
	}

}

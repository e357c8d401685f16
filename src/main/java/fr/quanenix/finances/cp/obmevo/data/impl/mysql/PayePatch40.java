/*
 * Rewrites once, when PAYE_REPOSITORY exists, every XML document in its REPOSITORY column with the
 * nomenclature-import stylesheet from the documentPaye model. run checks the stored parameter,
 * probes the table, patches it and records the parameter. patchRepositoryDocuments counts rows for
 * progress and reads the keys on the caller's connection. It then locks the table through a second
 * connection and, for each key, parses, transforms and writes back the document.
 */
package fr.quanenix.finances.cp.obmevo.data.impl.mysql;

import fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer;
import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;
import fr.quanenix.finances.dgfip.obmevo.data.ui.PatchProgress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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
import javax.xml.transform.Result;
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
 * Retraite les nomenclatures de la table <i>PAYE_REPOSITORY</i> par la
 * feuille XSLT <i>paye/nomenclature-import.xsl</i>. Le patch n'est appliqué
 * qu'une fois (paramètre {@link #PARAM_PAYE_PATCH_40}).
 * </p>
 */
@Deprecated
public class PayePatch40 {

	/**
	 * Any non-null stored value makes run do nothing; "applied" is stored once the patch returns
	 * normally.
	 */
	public static final transient String PARAM_PAYE_PATCH_40 = "paye.patch.4.0.applied";

	private static final Logger logger = Logger.getLogger(PayePatch40.class);

	private final DocumentBuilderFactory domFactory;

	private MySqlDataLayer impl = null;

	/**
	 * Only builds the namespace-aware DOM factory used for each row; a failure setting a feature
	 * is logged and the factory is kept.
	 */
	@Deprecated
	public PayePatch40(MySqlDataLayer impl) {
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
	 * A Throwable from the probe or the patch is logged and swallowed, leaving the parameter unset
	 * so the next call retries.
	 */
	public void run() {
		logger.debug("run");
		String paramValue = impl.getParameterValue(PARAM_PAYE_PATCH_40);
		if (paramValue == null) {
			Connection con = null;
			try {
				con = impl.getConnection();
				boolean isRepositoryTableExists = true;
				try {
					// Only error code ERR_NO_SUCH_TABLE counts as an absent table; the result set
					// and statement are closed explicitly in either outcome.
					Statement probe = con.createStatement();
					try {
						probe.executeQuery("SELECT 1 FROM PAYE_REPOSITORY LIMIT 1").close();
					} finally {
						probe.close();
					}
				} catch (SQLException sqlEx) {
					if (sqlEx.getErrorCode() != MySqlDataLayer.ERR_NO_SUCH_TABLE) {
						throw sqlEx;
					}
					isRepositoryTableExists = false;
				}
				if (isRepositoryTableExists) {
					patchRepositoryDocuments(con);
				}
				impl.setParameterValue(PARAM_PAYE_PATCH_40, "applied");
			} catch (Throwable t) {
				logger.error("in run()", t);
			} finally {
				if (con != null)
					impl.releaseConnection(con);
			}
		}
	}

	/**
	 * Opens the named file under the documentPaye model's base directory, and the caller must
	 * close the stream. Returns null, after logging, if the model can't be obtained, and throws
	 * FileNotFoundException if the file is absent.
	 */
	private InputStream loadXslt(String fileName) throws FileNotFoundException {
		String ret = null;
		DocumentModel dm = null;
		try {
			dm = Loader.getDocumentsInfos(null).getDocumentById("documentPaye");
		} catch (Throwable t) {
			logger.error("in loadXslt()", t);
		}
		if (dm == null)
			return null;
		File f = new File(new File(dm.getBaseDirectory()), fileName);
		return new FileInputStream(f);
	}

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

			// The key query runs on con before con2 takes the WRITE lock; from then on MySQL keeps
			// other sessions, con included, out of the table until UNLOCK TABLES.
			con2 = impl.getConnection();
			rs = st.executeQuery("SELECT COLLECTIVITE FROM PAYE_REPOSITORY");
			st2 = con2.createStatement();
			st2.executeUpdate("LOCK TABLES PAYE_REPOSITORY WRITE");
			ps2 = con2.prepareStatement("SELECT REPOSITORY, ENCODING FROM PAYE_REPOSITORY WHERE COLLECTIVITE=?");
			ps3 = con2.prepareStatement("UPDATE PAYE_REPOSITORY SET REPOSITORY=? WHERE COLLECTIVITE=?");

			// The stylesheet is compiled after the lock is taken, so a failure opening or
			// compiling it propagates only once the finally block has unlocked, committed and
			// released con2. No URI resolver is set on this factory.
			TransformerFactory factory = FactoryProvider.getTransformerFactory();
			InputStream xsltStream = loadXslt("paye/nomenclature-import.xsl");
			Transformer repositoryTrans;
			try {
				repositoryTrans = factory.newTransformer(new StreamSource(xsltStream));
			} finally {
				if (xsltStream != null)
					xsltStream.close();
			}

			while (rs.next()) {
				String collectivite = rs.getString(1);
				ps2.setString(1, collectivite);
				rs2 = ps2.executeQuery();
				if (rs2.next()) {
					try {

						InputStream is;
						is = rs2.getAsciiStream(1);
						// The document is parsed straight from the column stream, and no output
						// encoding is set later, so the result follows the stylesheet's xsl:output
						// or the transformer's default encoding.
						DocumentBuilder builder = domFactory.newDocumentBuilder();
						// Parse the content to Document object
						Document ret = builder.parse(is);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						Result result = new StreamResult(baos);
						repositoryTrans.transform(new DOMSource(ret), result);
						ByteArrayInputStream transformed = new ByteArrayInputStream(baos.toByteArray());
						ps3.setString(2, collectivite);
						// available() is the full length of the in-memory result, so the whole
						// document replaces REPOSITORY.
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

				// Advances once per key, whether the row was rewritten, missing or failed to
				// parse.
				progress.pushProgress();
			} // while plus de record

		} catch (SQLException sqlEx) {
			// Held until cleanup has run, then rethrown. A TransformerException is not caught and
			// leaves after the same cleanup, so rows already rewritten stay committed.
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
			// Unlock, close, commit and release all run on con2, and each ignores its own failure,
			// so the connection is handed back.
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

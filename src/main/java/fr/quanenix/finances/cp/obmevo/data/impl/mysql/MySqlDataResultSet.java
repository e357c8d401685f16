/*
 * Runs a document query against MySQL, evaluates the element XPath in each returned document, and
 * turns each matching node into a Match that holds its document id, its position in that
 * document's node list and its precomputed sort values. findMatches builds and sorts that list
 * lazily, when the size is first needed. loadPage then takes the PAGE_SIZE matches of the current
 * page, re-reads only their documents and wraps the nodes as DataHandler rows for hasNext and
 * next. setPage and setListeResultatModel drop the cached rows or matches so the next read
 * rebuilds them. After the XML is read back, finishInit must run before any page is read, because
 * element, lrm and layer are not written to the XML.
 */
package fr.quanenix.finances.cp.obmevo.data.impl.mysql;

import fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer;
import fr.quanenix.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.config.ChampModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentsModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.HiddenModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ListeResultatModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.PJRefInfo;
import fr.quanenix.finances.dgfip.obmevo.common.config.PjRefHandler;
import fr.quanenix.finances.dgfip.obmevo.common.config.XPathModel;
import fr.quanenix.finances.dgfip.obmevo.data.DataAccessException;
import fr.quanenix.finances.dgfip.obmevo.data.DataConfigurationException;
import fr.quanenix.finances.dgfip.obmevo.data.DataHandler;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.data.DataResultSet;
import fr.quanenix.finances.dgfip.obmevo.data.impl.pool.SQLRuntimeException;
import fr.quanenix.finances.dgfip.utils.Pair;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * <p>
 * Résultat de recherche de la couche MySQL, lu page par page. Une requête SQL donne les documents
 * (colonne DOC_ID) ; dans chacun, le chemin XPath (avec les critères) donne les éléments. Tous les
 * éléments trouvés, triés selon la liste de résultats, font le résultat : son nombre et ses pages
 * de PAGE_SIZE éléments, relus dans leurs documents page par page.
 * </p>
 * <p>
 * La requête est soit donnée entière (sql, écrite par un plug-in, qui commence par SELECT
 * SQL_CALC_FOUND_ROWS), soit faite de clauses (select, from, where) dont la clause where reçoit la
 * collectivité puis le budget en paramètres.
 * </p>
 * <p>
 * Le résultat s'écrit en XML (balise mysql-drs) pour être rangé avec une demande d'export ; relu
 * par MysqlDrsParser, il est complété par finishInit.
 * </p>
 */
public class MySqlDataResultSet implements DataResultSet, XmlMarshallable {

	public static final QName QN = new QName("mysql-drs");
	/**
	 * Pages are zero-based slices of the sorted matches: with 120 matches, page 2 holds matches
	 * 100 to 119.
	 */
	public static final int PAGE_SIZE = 50;

	/**
	 * Tag names of the child elements; addChild compares only their local parts.
	 */
	private static final QName QN_XPATH = new QName("xpath");
	private static final QName QN_SQL = new QName("sql");
	private static final QName QN_SELECT = new QName("select-clause");
	private static final QName QN_FROM = new QName("from-clause");
	private static final QName QN_WHERE = new QName("where-clause");

	private static final Logger logger = Logger.getLogger(MySqlDataResultSet.class);

	/**
	 * Ids of the element, its parent and its grandparent, kept so that finishInit can find the
	 * element again after the XML is read back.
	 */
	private String documentId;
	private String etatId;
	private String elementId;
	private String collectivite;
	private String collectiviteLib;
	private String budget;
	private String budgetLib;
	/**
	 * The path and the query fragments are held as XPathModel so they marshall as child elements;
	 * their text is read back through getFormattedPath.
	 */
	private XPathModel xpath;
	private XPathModel sql;
	private XPathModel selectClause;
	private XPathModel fromClause;
	private XPathModel whereClause;
	private int currentPage = 0;

	/**
	 * These four fields are not written by marshall, so they are null after the XML is read back
	 * until finishInit or the first search sets them.
	 */
	private ElementModel element;
	private ListeResultatModel lrm;
	private MySqlDataLayer layer;
	/**
	 * Null means the search has not run yet, or must run again.
	 */
	private List<Match> matches;
	/** le tri de la liste de résultats quand les éléments ont été triés (les fenêtres de tri le changent sur place) */
	private String sortedBy;
	/**
	 * Null means the current page is not loaded; rowIndex is the cursor into rows for next.
	 */
	private List<DataHandler> rows;
	private int rowIndex;

	/** pour la relecture du XML */
	public MySqlDataResultSet(QName tag) {
	}

	/**
	 * Delegates with a null user.
	 */
	public MySqlDataResultSet(ElementModel em, Pair coll, Pair budg, String flattenedXPath, String sql, ListeResultatModel lrm, MySqlDataLayer layer) {
		this(em, coll, budg, flattenedXPath, sql, lrm, layer, null);
	}

	/**
	 * Les droits de l'utilisateur sont vérifiés par l'appelant, avant la recherche.
	 * 
	 * @param flattenedXPath
	 *            le chemin des éléments dans chaque document
	 * @param sql
	 *            la requête des documents : SELECT SQL_CALC_FOUND_ROWS DOC_ID...
	 */
	public MySqlDataResultSet(ElementModel em, Pair coll, Pair budg, String flattenedXPath, String sql, ListeResultatModel lrm, MySqlDataLayer layer, ObmevoUser user) {
		init(em, coll, budg, flattenedXPath, lrm, layer);
		// Setting sql leaves the three clauses null, which is how findMatches, validate and
		// marshall tell the whole-query form apart.
		this.sql = text(QN_SQL, sql);
	}

	/**
	 * Requête en clauses : SELECT SQL_CALC_FOUND_ROWS select FROM from WHERE where, la clause where
	 * ayant deux paramètres, la collectivité et le budget.
	 */
	public MySqlDataResultSet(ElementModel em, Pair coll, Pair budg, String xpath, String select, String from, String where, ListeResultatModel lrm, MySqlDataLayer layer) {
		// Here sql stays null, which selects the clause form in findMatches and marshall.
		init(em, coll, budg, xpath, lrm, layer);
		this.selectClause = text(QN_SELECT, select);
		this.fromClause = text(QN_FROM, from);
		this.whereClause = text(QN_WHERE, where);
	}

	/**
	 * The ids come from the model chain element, then its parent, then that parent's parent, so em
	 * must have both ancestors, and coll and budg must be non-null.
	 */
	private void init(ElementModel em, Pair coll, Pair budg, String xp, ListeResultatModel lrm, MySqlDataLayer layer) {
		this.element = em;
		this.elementId = em.getId();
		this.etatId = em.getParent().getId();
		this.documentId = em.getParent().getParent().getId();
		this.collectivite = coll.key;
		this.collectiviteLib = coll.libelle;
		this.budget = budg.key;
		this.budgetLib = budg.libelle;
		this.xpath = text(QN_XPATH, xp);
		this.lrm = lrm;
		this.layer = layer;
	}

	/**
	 * Wraps the string as the character data of a new XPathModel. The SAXException is rethrown
	 * unchecked so that the constructors need not declare it.
	 */
	private static XPathModel text(QName qn, String s) {
		XPathModel ret = new XPathModel(qn);
		try {
			ret.addCharacterData(s);
		} catch (SAXException saxEx) {
			throw new IllegalArgumentException(saxEx);
		}
		return ret;
	}

	/**
	 * Complète un résultat relu : son élément, la liste de résultats de l'élément et la couche de
	 * données courante.
	 */
	public void finishInit(DocumentsModel documents) throws DataConfigurationException {
		DocumentModel dm = documents.getDocumentById(documentId);
		if (dm == null) {
			throw new DataConfigurationException("type de document inconnu : " + documentId);
		}
		element = dm.getEtatById(etatId).getElementById(elementId);
		// A result set read back from XML has no lrm, so it works on a clone of the element's
		// result list, re-parented to that element.
		if (lrm == null) {
			lrm = element.getListeResultat().clone();
			lrm.setParent(element);
		}
		// The cast throws ClassCastException if the configured data layer is not the MySQL one.
		layer = (MySqlDataLayer) DataLayerManager.getImplementation();
	}

	// ------------------------------------------------------------------ pages

	public void setPage(int page) {
		// No bounds check is made: a page past the end loads as an empty page, because loadPage
		// clamps its slice. Clearing rows forces a reload on the next hasNext.
		currentPage = page;
		rows = null;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void firstPage() {
		setPage(0);
	}

	public void nextPage() {
		setPage(currentPage + 1);
	}

	public boolean hasNextPage() {
		// With 100 matches on page 1, (1 + 1) * 50 = 100 is not below 100, so there is no next
		// page.
		return (currentPage + 1) * PAGE_SIZE < getEstimatedSize();
	}

	/**
	 * The first call runs the whole query and XPath search; later calls reuse the cached list.
	 */
	public int getEstimatedSize() {
		if (matches == null) {
			findMatches();
		}
		return matches.size();
	}

	public int getEstimatedPageCount() {
		// Ceiling division: 101 matches give (101 + 49) / 50 = 3 pages, and 0 matches give 0
		// pages.
		return (getEstimatedSize() + PAGE_SIZE - 1) / PAGE_SIZE;
	}

	public boolean hasNext() {
		if (rows == null) {
			loadPage();
		}
		return rowIndex < rows.size();
	}

	public DataHandler next() {
		// Returns null at the end instead of throwing.
		return hasNext() ? rows.get(rowIndex++) : null;
	}

	public ListeResultatModel getListeResultatModel() {
		return lrm;
	}

	public void setListeResultatModel(ListeResultatModel lrm) {
		// Both caches are cleared because the sort columns and the column values are both read
		// from lrm.
		this.lrm = lrm;
		matches = null;
		rows = null;
	}

	/**
	 * Cherche tous les éléments du résultat, puis les trie. Les colonnes de la requête qui suivent
	 * DOC_ID (requête d'un plug-in) sont des colonnes d'index : chaque ligne donne alors l'élément de
	 * son document dont ces colonnes ont les valeurs de la ligne ; sinon chaque document donne tous
	 * ses éléments.
	 */
	private void findMatches() {
		final List<Match> found = new ArrayList<Match>();
		final List<Integer> columns = new ArrayList<Integer>();
		final List<Boolean> desc = new ArrayList<Boolean>();
		// The sort columns are resolved before the query so that each match's sort values can be
		// read while its document is open.
		sortColumns(columns, desc);
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection con = null;
		try {
			con = layer.getConnection();
			boolean clauses = sql == null;
			// Clause form, for example: SELECT SQL_CALC_FOUND_ROWS a FROM t WHERE c = ? AND b = ?,
			// with collectivite bound first and budget second.
			String query = clauses ? "SELECT SQL_CALC_FOUND_ROWS " + selectClause.getFormattedPath() + " FROM " + fromClause.getFormattedPath() + " WHERE " + whereClause.getFormattedPath() : sql.getFormattedPath();
			ps = con.prepareStatement(query);
			if (clauses) {
				ps.setString(1, collectivite);
				ps.setString(2, budget);
			}
			rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			final List<Integer> keyColumns = new ArrayList<Integer>();
			final List<String> keyPaths = new ArrayList<String>();
			// Every column except DOC_ID is looked up as an index column of the parent model. A
			// null path means it is not one, and it is ignored. A query returning only DOC_ID
			// therefore leaves keyPaths empty.
			for (int c = 1; c <= md.getColumnCount(); c++) {
				String path = "DOC_ID".equalsIgnoreCase(md.getColumnLabel(c)) ? null : layer.getIndexColumnPath(element.getParent(), md.getColumnLabel(c));
				if (path != null) {
					keyColumns.add(c);
					keyPaths.add(path);
				}
			}
			// Document ids stay in query order. Each document maps to the numbers of its rows, and
			// rowKeys holds the index values of each row by number. A repeated DOC_ID adds a row
			// to the same document.
			final Map<String, List<Integer>> rowsByDoc = new LinkedHashMap<String, List<Integer>>();
			final List<String[]> rowKeys = new ArrayList<String[]>();
			while (rs.next()) {
				String[] keys = new String[keyColumns.size()];
				for (int k = 0; k < keys.length; k++) {
					keys[k] = rs.getString(keyColumns.get(k));
				}
				// rowKeys.size(), read before the add, is the number of this row.
				rowsByDoc.computeIfAbsent(rs.getString("DOC_ID"), d -> new ArrayList<Integer>()).add(rowKeys.size());
				rowKeys.add(keys);
			}
			// These are closed before the documents are loaded because the same connection is
			// reused by forEachDocument.
			rs.close();
			ps.close();

			final XPath xp = layer.newXPath(element.getParent().getParent());
			final Match[] byRow = new Match[rowKeys.size()];
			layer.forEachDocument(con, element.getParent(), rowsByDoc.keySet(), new MySqlDataLayer.DocumentVisitor() {
				public void visit(String docId, Document doc) throws XPathExpressionException {
					NodeList nl = (NodeList) xp.evaluate(xpath.getFormattedPath(), doc, XPathConstants.NODESET);
					// Within one document a node may satisfy only one row, so two identical rows
					// claim two different nodes.
					Set<Integer> taken = new HashSet<Integer>();
					for (int n = 0; n < nl.getLength(); n++) {
						// Without index columns, every node of every document is a match, in
						// document order.
						if (keyPaths.isEmpty()) {
							found.add(new Match(docId, n, sortKeys(docId, nl.item(n), xp, columns)));
							continue;
						}
						// Each row takes the first untaken node whose key paths give its values.
						// Example: rows r0 with key 1 and r1 with key 2, and nodes n0 with key 2
						// and n1 with key 1: n0 goes to r1 and n1 to r0. A row that matches no
						// node stays null and is dropped below.
						for (int r : rowsByDoc.get(docId)) {
							if (byRow[r] == null && !taken.contains(n) && hasKeys(xp, nl.item(n), keyPaths, rowKeys.get(r))) {
								byRow[r] = new Match(docId, n, sortKeys(docId, nl.item(n), xp, columns));
								taken.add(n);
							}
						}
					}
				}
			});
			// Matches are appended in query row order, and the stable sort keeps that order among
			// equal sort values.
			for (Match m : byRow) {
				if (m != null) {
					found.add(m);
				}
			}
		} catch (SQLException sqlEx) {
			throw new SQLRuntimeException(sqlEx);
		} catch (XPathExpressionException xpEx) {
			throw new IllegalStateException("chemin de recherche invalide : " + xpath.getPath(), xpEx);
		} catch (DataConfigurationException dcEx) {
			throw new IllegalStateException(dcEx.getMessage(), dcEx);
		} finally {
			// These run on failure as well. Closing rs and ps again after the normal close is
			// harmless, and any error would only be logged.
			closeQuietly(rs);
			closeQuietly(ps);
			layer.releaseConnection(con);
		}
		// Sorting happens after the connection is released, on the values already read.
		sort(found, desc);
		matches = found;
		// The spec used for this sort is recorded so that loadPage can detect a later in-place
		// change to the result list's sort.
		sortedBy = sortSpec();
	}

	private String sortSpec() {
		// Gives an empty string without a result list, otherwise for example NUM,DATE/ASC,DESC.
		return lrm == null ? "" : lrm.getTriDefaut() + "/" + lrm.getOrdre();
	}

	/**
	 * Close failures are logged as warnings and never thrown.
	 */
	private static void closeQuietly(AutoCloseable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception ex) {
				logger.warn("fermeture impossible : " + ex.getMessage());
			}
		}
	}

	/** l'élément a, pour chaque chemin de colonne d'index, la valeur de la ligne */
	private static boolean hasKeys(XPath xp, Node node, List<String> keyPaths, String[] keys) throws XPathExpressionException {
		for (int k = 0; k < keys.length; k++) {
			// A missing node evaluates to an empty string, so an SQL NULL key is compared as "". A
			// row with key 12 matches only a node whose key path yields exactly "12".
			if (!xp.evaluate(keyPaths.get(k), node).equals(keys[k] == null ? "" : keys[k])) {
				return false;
			}
		}
		return true;
	}

	/** lit les éléments de la page courante dans leurs documents */
	private void loadPage() {
		// The sort windows change lrm in place, so a spec different from the one recorded means
		// the matches must be searched and sorted again.
		if (matches != null && !sortSpec().equals(sortedBy)) {
			matches = null;
		}
		int size = getEstimatedSize();
		// The bounds are clamped to the size. With 120 matches, page 2 is 100 to 120 and page 3 is
		// 120 to 120, which is empty.
		List<Match> page = matches.subList(Math.min(size, currentPage * PAGE_SIZE), Math.min(size, (currentPage + 1) * PAGE_SIZE));
		// A set, so a document holding several matches of the page is loaded once.
		Set<String> docIds = new LinkedHashSet<String>();
		for (Match m : page) {
			docIds.add(m.docId);
		}
		final Map<String, NodeList> nodes = new HashMap<String, NodeList>();
		final XPath xp = layer.newXPath(element.getParent().getParent());
		Connection con = null;
		try {
			con = layer.getConnection();
			layer.forEachDocument(con, element.getParent(), docIds, new MySqlDataLayer.DocumentVisitor() {
				public void visit(String docId, Document doc) throws XPathExpressionException {
					// The same path is evaluated again, so each stored index points at the same
					// node as long as the document has not changed since findMatches.
					nodes.put(docId, (NodeList) xp.evaluate(xpath.getFormattedPath(), doc, XPathConstants.NODESET));
				}
			});
		} catch (SQLException sqlEx) {
			throw new SQLRuntimeException(sqlEx);
		} catch (XPathExpressionException xpEx) {
			throw new IllegalStateException("chemin de recherche invalide : " + xpath.getPath(), xpEx);
		} finally {
			layer.releaseConnection(con);
		}
		rows = new ArrayList<DataHandler>();
		for (Match m : page) {
			NodeList nl = nodes.get(m.docId);
			// A document that is no longer found, or that now has fewer nodes, just loses that
			// row, so a page can hold fewer than PAGE_SIZE rows.
			if (nl != null && m.index < nl.getLength()) {
				rows.add(new MySqlDataHandler(m.docId, nl.item(m.index), xp));
			}
		}
		rowIndex = 0;
	}

	/** les colonnes du tri par défaut de la liste de résultats (ids et ordres ASC/DESC) */
	private void sortColumns(List<Integer> columns, List<Boolean> desc) {
		// Without a default sort, every match gets empty sort values, the comparator returns 0 and
		// the query order is kept.
		if (lrm == null || lrm.getTriDefaut() == null || lrm.getTriDefaut().length() == 0) {
			return;
		}
		// Comma-separated champ ids with a parallel list of orders. For ids "a, b" and order
		// "DESC", a is descending and b is ascending, since a missing order means ascending. An
		// unknown id is skipped but still uses up its slot in the order list.
		String[] ids = lrm.getTriDefaut().split(",");
		String[] ordres = lrm.getOrdre() == null ? new String[0] : lrm.getOrdre().split(",");
		for (int i = 0; i < ids.length; i++) {
			ChampModel cm = lrm.getChamps().get(ids[i].trim());
			if (cm != null) {
				// The position in getListeChamps is the same column number that getValueAtColumn
				// reads.
				columns.add(lrm.getListeChamps().indexOf(cm));
				desc.add(i < ordres.length && "DESC".equalsIgnoreCase(ordres[i].trim()));
			}
		}
	}

	/** les valeurs de tri d'un élément, lues une fois */
	private Object[] sortKeys(String docId, Node node, XPath xp, List<Integer> columns) {
		Object[] keys = new Object[columns.size()];
		// Sort values are read through a row handler, so they have the same typed values the
		// columns display.
		MySqlDataHandler row = new MySqlDataHandler(docId, node, xp);
		for (int i = 0; i < keys.length; i++) {
			keys[i] = row.getValueAtColumn(columns.get(i));
		}
		return keys;
	}

	/** tri (stable) de tous les éléments sur leurs valeurs de tri */
	private static void sort(List<Match> found, final List<Boolean> desc) {
		// Collections.sort is stable, so matches with equal values keep their previous order.
		Collections.sort(found, new Comparator<Match>() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public int compare(Match o1, Match o2) {
				for (int i = 0; i < o1.keys.length; i++) {
					Object v1 = o1.keys[i];
					Object v2 = o2.keys[i];
					int c;
					if (v1 == null || v2 == null) {
						// Null sorts before any value in ascending order and after it in
						// descending order.
						c = v1 == null ? (v2 == null ? 0 : -1) : 1;
					} else if (v1 instanceof Comparable && v1.getClass() == v2.getClass()) {
						c = ((Comparable) v1).compareTo(v2);
					} else {
						c = v1.toString().compareTo(v2.toString());
					}
					if (c != 0) {
						// DESC reverses each column on its own.
						return desc.get(i) ? -c : c;
					}
				}
				return 0;
			}
		});
	}

	/** un élément du résultat : son document, son rang parmi les éléments du chemin dans le document, ses valeurs de tri */
	private static final class Match {
		final String docId;
		final int index;
		final Object[] keys;

		Match(String docId, int index, Object[] keys) {
			this.docId = docId;
			this.index = index;
			this.keys = keys;
		}
	}

	/** une ligne : un élément d'un document de la page */
	private class MySqlDataHandler implements DataHandler {

		private final String docId;
		private final Node node;
		private final XPath xp;

		MySqlDataHandler(String docId, Node node, XPath xp) {
			this.docId = docId;
			this.node = node;
			this.xp = xp;
		}

		/**
		 * Columns number the champs first and then the hidden fields: with 3 champs, column 4 is
		 * hidden field 1.
		 */
		public Object getValueAtColumn(int column) {
			List<ChampModel> champs = lrm.getListeChamps();
			try {
				if (column < champs.size()) {
					ChampModel cm = champs.get(column);
					// A pjRef column yields a PjRefHandler built from the selected nodes instead
					// of a text value.
					if ("pjRef".equals(cm.getDatatype())) {
						return pjRefs((NodeList) xp.evaluate(cm.getPath().getFormattedPath(), node, XPathConstants.NODESET));
					}
					// getValueOf converts the text according to the champ. A ParseException leads
					// to a warning and a null value.
					return cm.getValueOf(xp.evaluate(cm.getPath().getFormattedPath(), node, XPathConstants.STRING));
				}
				HiddenModel hm = lrm.getHiddens().get(column - champs.size());
				return xp.evaluate(hm.getPath(), node, XPathConstants.STRING);
			} catch (XPathExpressionException xpEx) {
				logger.error("colonne " + column + " du document " + docId, xpEx);
			} catch (ParseException pEx) {
				logger.warn("valeur illisible, colonne " + column + " du document " + docId + " : " + pEx.getMessage());
			}
			// Reached only after an XPath or parse error, which is logged.
			return null;
		}

		/** les pièces jointes citées (PJRef) : identifiant, nom (celui de la pièce stockée s'il y en a une) et support */
		private PjRefHandler pjRefs(NodeList refs) throws XPathExpressionException {
			PjRefHandler ret = new PjRefHandler(PjRefHandler.QN);
			for (int i = 0; i < refs.getLength(); i++) {
				String id = xp.evaluate("n:IdUnique/@V", refs.item(i));
				String stored;
				try {
					// The name of the stored file, when the layer has one for this collectivity
					// and id, replaces the NomPJ of the document.
					stored = layer.getPjFileName(collectivite, id);
				} catch (DataAccessException daEx) {
					// getValueAtColumn catches only XPath and parse errors, so this unchecked
					// wrapper propagates to the caller.
					throw new SQLRuntimeException(new SQLException(daEx.getMessage(), daEx));
				}
				ret.getPjs().add(new PJRefInfo(id, stored != null ? stored : xp.evaluate("n:NomPJ/@V", refs.item(i)), xp.evaluate("n:Support/@V", refs.item(i))));
			}
			return ret;
		}

		public String getDocumentId() {
			return docId;
		}

		public Node getElement() {
			return node;
		}
	}

	// ------------------------------------------------------------------ XML

	public XmlMarshallable getAttributes(XmlAttributes attributes) throws SAXException {
		// Reads back the attributes written by marshall. A missing page means 0, and a non-numeric
		// page throws NumberFormatException.
		documentId = attributes.getValue("document");
		etatId = attributes.getValue("etat");
		elementId = attributes.getValue("element");
		collectivite = attributes.getValue("collectivite");
		collectiviteLib = attributes.getValue("collectivite-lib");
		budget = attributes.getValue("budget");
		budgetLib = attributes.getValue("budget-lib");
		String p = attributes.getValue("page");
		currentPage = p == null ? 0 : Integer.parseInt(p);
		return this;
	}

	public void addCharacterData(String cData) throws SAXException {
		// Whitespace such as indentation is allowed; any other text is rejected.
		if (cData.trim().length() > 0) {
			throw new SAXException("texte inattendu dans " + QN.getLocalPart());
		}
	}

	/**
	 * The child is cast to XPathModel, so a child of any other type throws ClassCastException.
	 */
	public void addChild(XmlMarshallable child, QName tag) throws SAXException {
		String name = tag.getLocalPart();
		if (name.equals(QN_XPATH.getLocalPart())) {
			xpath = (XPathModel) child;
		} else if (name.equals(QN_SQL.getLocalPart())) {
			sql = (XPathModel) child;
		} else if (name.equals(QN_SELECT.getLocalPart())) {
			selectClause = (XPathModel) child;
		} else if (name.equals(QN_FROM.getLocalPart())) {
			fromClause = (XPathModel) child;
		} else if (name.equals(QN_WHERE.getLocalPart())) {
			whereClause = (XPathModel) child;
		} else {
			throw new SAXException("élément inattendu dans " + QN.getLocalPart() + " : " + tag);
		}
	}

	/**
	 * Checks what marshall and findMatches rely on: the ids, the path, and either the whole query
	 * or all three clauses.
	 */
	public void validate() throws InvalidXmlDefinition {
		if (documentId == null || etatId == null || elementId == null || xpath == null) {
			throw new InvalidXmlDefinition(QN.getLocalPart() + " : document, etat, element ou xpath manquant");
		}
		if (sql == null && (selectClause == null || fromClause == null || whereClause == null)) {
			throw new InvalidXmlDefinition(QN.getLocalPart() + " : ni sql ni clauses");
		}
	}

	/**
	 * Null attributes are left out. The page is written so that a result set read back resumes on
	 * the same page. sql takes precedence over the clauses, as in findMatches. Matches and rows
	 * are not written and are rebuilt on demand.
	 */
	public void marshall(XmlOutputter out) {
		out.startTag(QN);
		attr(out, "document", documentId);
		attr(out, "etat", etatId);
		attr(out, "element", elementId);
		attr(out, "collectivite", collectivite);
		attr(out, "collectivite-lib", collectiviteLib);
		attr(out, "budget", budget);
		attr(out, "budget-lib", budgetLib);
		out.addAttribute("page", currentPage);
		xpath.marshall(out);
		if (sql != null) {
			sql.marshall(out);
		} else {
			selectClause.marshall(out);
			fromClause.marshall(out);
			whereClause.marshall(out);
		}
		out.endTag(QN);
	}

	private static void attr(XmlOutputter out, String name, String value) {
		if (value != null) {
			out.addAttribute(name, value);
		}
	}

	public XmlMarshallable getChildToModify(String uri, String localName, String qName, Attributes atts) {
		return null;
	}

	public QName getQName() {
		return QN;
	}

	@Override
	public Object clone() {
		try {
			// super.clone gives a field-by-field copy, so the copy shares the match list, the row
			// list and the result-list model with the original.
			return super.clone();
		} catch (CloneNotSupportedException cnsEx) {
			throw new IllegalStateException(cnsEx);
		}
	}
}

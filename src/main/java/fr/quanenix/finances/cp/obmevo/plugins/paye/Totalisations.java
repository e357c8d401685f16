/*
 * Builds a payroll total report, grouped either by pay item ("RUBRIQUE") or by fund, as HTML or
 * semicolon-separated text. computeParameters must run first: it reads the grouping and SQL
 * template from the plugin properties and resolves the MySQL data layer and state configuration.
 * doExport then loads the nomenclature repository as a DOM and expands the template into the final
 * query. It writes a header, one line per result row and a footer, filling missing labels and
 * nature codes from the repository. done opens an HTML result once the export has finished.
 */
package fr.quanenix.finances.cp.obmevo.plugins.paye;

import fr.quanenix.finances.cp.utils.StartUrl;
import fr.quanenix.finances.cp.utils.xml.dompath.DomPath;
import fr.quanenix.finances.cp.utils.xml.xpath.FunctionResolver;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.ToolException;
import fr.quanenix.finances.dgfip.obmevo.common.config.PropertyModel;
import fr.quanenix.finances.dgfip.obmevo.data.DataConfigurationException;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer;
import fr.quanenix.finances.dgfip.obmevo.data.impl.sqlconfig.TDocument;
import fr.quanenix.finances.dgfip.obmevo.data.impl.sqlconfig.TEtat;
import fr.quanenix.finances.cp.obmevo.plugins.ExportPlugin;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import javax.swing.filechooser.FileFilter;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Totalisation des lignes de paye par rubrique ou par caisse.
 */
public class Totalisations extends ExportPlugin
{

	private static final Logger logger = Logger.getLogger(Totalisations.class);


	/**
	 * Set only by computeParameters; doExport dereferences it, so calling doExport first fails.
	 */
	private MySqlDataLayer layer = null;

	private TDocument pc = null; // persistence config pour ce type d'état

	/**
	 * State configuration used to turn index-table ids such as "T2" into real table base names
	 * inside the query.
	 */
	private TEtat ec = null;

	private XPathFactory xpf = null;

	private XPath xpath = null;

	/**
	 * Platform line separator read from "line.separator", so it is "\n" on Unix despite its name.
	 */
	private final String CRLF;

	/**
	 * "RUBRIQUE" selects the pay-item layout; any other value, null included, selects the fund
	 * layout in header, lines and query.
	 */
	private String groupBy = null;

	/**
	 * SQL template from the "request-rubrique" property, expanded by getParameterizedRequest
	 * before each run.
	 */
	private String request = null;

	/**
	 * "HTML" selects HTML markup; any other value, null included, produces semicolon-separated
	 * text.
	 */
	private String output = null;

	/**
	 * Reloaded at each doExport; when null, every lookup returns empty values instead of querying.
	 */
	private Document repository;


	/**
	 * Relative paths evaluated against one Correspondance node; built in doExport because they
	 * need the document model namespaces.
	 */
	private DomPath dpLibelle = null;
	private DomPath dpCodeNatureEmpl = null;
	private DomPath dpCodeNatureSal = null;

	public Totalisations()
	{
		super();
		CRLF = System.getProperty("line.separator");
		// Asks for a factory bound to the W3C DOM object model and falls back to the default
		// factory if that request throws.
		try
		{
			xpf = XPathFactory.newInstance("http://java.sun.com/jaxp/xpath/dom");
		}
		catch (Throwable t)
		{
			xpf = XPathFactory.newInstance();
		}

		// The resolver is set on the factory before newXPath so the created XPath carries it.
		xpf.setXPathFunctionResolver(new FunctionResolver());
		xpath = xpf.newXPath();
	}

	/** constructeur de l'application web (l'utilisateur ne sert pas ici) */
	public Totalisations(ObmevoUser user)
	{
		// The user is ignored; construction is the same as the no-argument constructor.
		this();
	}

	public Long doExport() throws Exception
	{
		// Every expression uses the "n:" prefix, and its binding comes from the document model,
		// which the constructor does not have.
		xpath.setNamespaceContext(getDocumentModel().getNamespaces());
		output = getParameters().get("VALEUR:output");
		dpLibelle = new DomPath("n:Libelle/@V",
				getDocumentModel().getNamespaces());
		dpCodeNatureEmpl = new DomPath("n:CodeNatureEmp/@V",
				getDocumentModel().getNamespaces());
		dpCodeNatureSal = new DomPath("n:CodeNatureSal/@V",
				getDocumentModel().getNamespaces());

		String rq = null;
		// The reference nomenclature key is passed as null when no reference nomenclature is
		// selected.
		repository = layer.getRepositoryAsDom(getDocumentModel(), getCollectivite(), getRefenrenceNomenclature() == null ? null : getRefenrenceNomenclature().key);

		rq = getParameterizedRequest(request);
		logger.debug(rq);
		/* header */
		writeHeader();
		/* lignes */
		long count = 0;
		Connection con = null;
		try
		{
			// The connection is taken from the result set's statement so the finally block can
			// release it; if that lookup throws, con stays null and nothing is released.
			ResultSet rs = layer.execute(rq);
			try
			{
				con = rs.getStatement().getConnection();
			}
			catch (Throwable t)
			{
			}
			while (rs.next())
			{
				writeLine(rs);
				count++;
			}
		}
		catch (SQLException sqlEx)
		{
			// SQL errors are logged and the export goes on, so the footer is still written and the
			// count covers only the rows already written.
			logger.error("", sqlEx);
		}
		finally
		{
			if (con != null)
			{
				layer.releaseConnection(con);
			}
		}
		/* footer */
		writeFooter();
		getWriter().flush();
		return Long.valueOf(count);
	}

	protected void writeHeader() throws IOException
	{
		StringBuffer buff = new StringBuffer();

		// The header columns must match the cells writeLine emits: five for pay items, three for
		// funds.
		if ("HTML".equals(output))
		{
			/* html header */
			buff.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>")
					.append(CRLF)
					.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">")
					.append(CRLF);
			buff.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">").append(
					CRLF);
			buff.append("\t<head>").append(CRLF)
					.append("\t\t<title>Totalisation des lignes de paye par ")
					.append(("RUBRIQUE".equals(groupBy) ? "rubriques"
							: "caisses")).append("</title>").append(CRLF);
			buff.append("\t\t<style type=\"text/css\" media=\"all\">").append(
					CRLF);
			buff.append(
					"\t\t\tth { background-color: #BBBBBB; border-style: solid none solid solid; border-width: 1px}")
					.append(CRLF);
			buff.append("\t\t\tth.right { border-right-style: solid; }")
					.append(CRLF);
			buff.append(
					"\t\t\ttd { border-style: none none solid solid; border-width: 1px}")
					.append(CRLF);
			buff.append("\t\t\ttd.mt { text-align: right; }").append(CRLF);
			buff.append("\t\t\ttd.right { border-right-style: solid; }").append(
					CRLF);
			buff.append("\t\t\ttable,tr { padding: 0 0 0 0; }").append(CRLF);
			buff.append("\t\t</style>").append(CRLF).append("\t</head>").append(
					CRLF);
			buff.append("\t<body>").append(CRLF);

			buff.append("\t\t<table cellspacing=\"0\">").append(CRLF).append(
					"\t\t\t<thead>").append(CRLF);
			if ("RUBRIQUE".equals(groupBy))
			{
				buff.append(
						"\t\t\t\t<tr><th>Code Rubrique</th><th>Libellé</th><th>Montant</th><th>Code Nature (part employeur)</th><th class=\"right\">Code Nature (part salariale)</th></tr>")
						.append(CRLF);
			}
			else
			{
				buff.append(
						"\t\t\t\t<tr><th>Code Caisse</th><th>Libellé</th><th class=\"right\">Montant</th></tr>")
						.append(CRLF);
			}
			buff.append("\t\t\t</thead>").append(CRLF);
			buff.append("\t\t\t<tbody>").append(CRLF);
		}
		else
		{
			// Text header; columns are separated by semicolons, matching the lines writeLine
			// produces.
			if ("RUBRIQUE".equals(groupBy))
			{
				buff.append(
						"Code Rubrique;Libellé;Montant;Code Nature(part employeur);Code Nateur (part salariale)")
						.append(CRLF);
			}
			else
			{
				buff.append("Code Caisse;Libellé;Montant").append(CRLF);
			}
		}
		getWriter().write(buff.toString(), 0, buff.length());
	}

	protected void writeFooter() throws IOException
	{
		StringBuffer buff = new StringBuffer();
		// Text output has no footer, so an empty buffer is written.
		if ("HTML".equals(output))
		{
			buff.append("\t\t\t</tbody>").append(CRLF).append(
					"\t\t</table>").append(CRLF).append("\t</body>").append(
					CRLF).append("</html>");
		}
		getWriter().write(buff.toString(), 0, buff.length());
	}

	/**
	 * writes a line of document
	 * 
	 * @param rs
	 * @throws SQLException
	 */
	protected void writeLine(ResultSet rs) throws SQLException, IOException
	{
		StringBuffer buff = new StringBuffer();
		// Pay-item rows expect column 1 code, 2 label, 3 amount, matching the "GROUP BY 1,2"
		// appended to the query; fund rows expect code then amount.
		if ("RUBRIQUE".equals(groupBy))
		{
			String code = rs.getString(1);
			String libelle = rs.getString(2);
			BigDecimal bd = rs.getBigDecimal(3);
			TripleString ts = getInfosFromRepository(code);
			String codeNatureE = ts.getS2();
			String codeNatureS = ts.getS3();
			// A label from SQL takes precedence; the repository label is used only when the column
			// is null.
			if (libelle == null)
			{
				libelle = ts.getS1();
			}

			if ("HTML".equals(output))
			{
				buff.append("\t\t\t\t<tr><td>").append(code != null ? code : "")
						.append("</td><td>").append(
								libelle != null ? libelle : "")
						.append("</td><td class=\"mt\">").append(bd);
				buff.append("</td><td>").append(
						codeNatureE != null ? codeNatureE : "")
						.append("</td><td class=\"right\">").append(
								codeNatureS != null ? codeNatureS : "");
				buff.append("</td></tr>").append(CRLF);
			}
			else
			{
				// Text fields are quoted and the amount is not; for example code 101 with a null
				// SQL label and repository values Salaire, E1, S1 gives
				// "101";"Salaire";12.50;"E1";"S1".
				buff.append("\"").append(code != null ? code : "").append(
						"\";\"");
				buff.append(libelle != null ? libelle : "").append("\";")
						.append(bd);
				buff.append(";\"").append(
						codeNatureE != null ? codeNatureE : "").append("\";\"");
				buff.append(codeNatureS != null ? codeNatureS : "").append("\"")
						.append(CRLF);
			}
		}
		else
		{
			String codeCaisse = rs.getString(1);
			BigDecimal mt = rs.getBigDecimal(2);
			String libelle = getLibelleCaisseFromRepository(codeCaisse);
			if ("HTML".equals(output))
			{
				buff.append("\t\t\t\t<tr><td>")
						.append(codeCaisse != null ? codeCaisse : "").append(
								"</td><td>");
				buff.append(libelle != null ? libelle : "").append(
						"</td><td class=\"mt right\">");
				buff.append(mt).append("</td></tr>").append(CRLF);
			}
			else
			{
				// Here the fund code is written unquoted while the label is quoted, e.g.
				// C01;"Retraite";250.00.
				buff.append(codeCaisse != null ? codeCaisse : "").append(";\"")
						.append(libelle != null ? libelle : "").append("\";");
				buff.append(mt).append(CRLF);
			}
		}
		getWriter().write(buff.toString(), 0, buff.length());
		// Progress advances once per written row.
		pushProgress();
	}

	private TripleString getInfosFromRepository(String codeRubrique)
	{
		Node node = null;
		TripleString retVal = null;
		// Without a repository, or when evaluation throws, an empty triple is returned, so all
		// three columns print as empty strings.
		if (repository == null)
		{
			retVal = new TripleString();
		}
		else
		{
			try
			{
				// NODE returns the first Correspondance in document order whose Code/@V equals the
				// pay-item code.
				node = (Node) xpath
						.evaluate(
								"/n:DocumentPaye/n:Nomenclatures/n:NomenclatureRubriquePaye/n:Correspondance[n:Code/@V='"
										+ codeRubrique + "']",
								repository, XPathConstants.NODE);
				// Label, employer nature code and salary nature code are read from that same node
				// into s1, s2 and s3.
				retVal = new TripleString((String) dpLibelle.getValue(node,
						true), (String) dpCodeNatureEmpl.getValue(node, true),
						(String) dpCodeNatureSal.getValue(node, true));
			}
			catch (Exception ex)
			{
				logger.error("while xpathing:", ex);
				retVal = new TripleString();
			}
		}
		return retVal;
	}

	private String getLibelleCaisseFromRepository(String codeCaisse)
	{
		String retVal = "";
		if (repository == null)
		{
			retVal = "";
		}
		else
		{
			try
			{
				// The string form of an XPath expression that selects nothing is "", so an unknown
				// fund code yields an empty label.
				retVal = xpath
						.evaluate(
								"/n:DocumentPaye/n:Nomenclatures/n:NomenclatureCaisse/n:Correspondance[n:Code/@V='"
										+ codeCaisse + "']/n:Libelle/@V",
								repository);
			}
			catch (Exception ex)
			{
				logger.error("while xpathing:", ex);
				retVal = "";
			}
		}
		return retVal;
	}


	/**
	 * Reads the plugin properties and resolves the persistence configuration.
	 */
	public void computeParameters() throws Exception
	{
		// When a property name repeats, the last value read wins.
		Iterator<PropertyModel> ite = getPluginModel().getProperties()
				.iterator();
		while (ite.hasNext())
		{
			PropertyModel pm = ite.next();
			if ("group-by".equals(pm.getName()))
			{
				groupBy = pm.getValue();
			}
			else if ("request-rubrique".equals(pm.getName()))
			{
				request = pm.getValue();
			}
		}
		// The cast requires the configured implementation to be MySqlDataLayer; any other layer
		// throws ClassCastException.
		layer = (MySqlDataLayer) DataLayerManager.getImplementation();
		// Reads the "mysql" layer configuration for the current document id, then the state entry
		// for the current state id.
		pc = layer.getPersistenceConfig(getDocumentModel()).getLayer("mysql")
				.getDocument(getDocumentModel().getId());
		ec = pc.getEtat(getEtatModel().getId());
	}

	/**
	 * L'extension du fichier est le format de sortie choisi (HTML ou CSV).
	 */
	public String getDefaultFileExtension()
	{
		// Returns the raw output parameter, e.g. "HTML" or "CSV"; getFileFilter compares it
		// against "HTML".
		return getParameters().get("VALEUR:output");
	}

	protected String getParameterizedRequest(String rq)
			throws DataConfigurationException
	{
		/*
		 * étape 1: remplacer les ${noms de table ou autre}
		 */
		String data = rq;
		// Each ${name} is resolved, every occurrence is replaced, and the scan restarts from the
		// beginning. For example ${table-index-T2} becomes the base name of index table T2, and
		// ${collectivite} becomes the collectivity key. An unclosed brace, an unknown name or a
		// null value throws DataConfigurationException.
		int posParam = data.indexOf("${");
		String paramName = "";
		String paramValue = "";
		while (posParam >= 0)
		{
			int posEnd = data.indexOf('}', posParam);
			if (posEnd < 0)
			{
				throw new DataConfigurationException("Invalid request: " + rq);
			}
			paramName = data.substring(posParam + 2, posEnd);
			paramValue = null;
			if (paramName.startsWith("table-"))
			{
				String typeTable = paramName.substring(6);
				if (typeTable.startsWith("index-"))
				{
					String indexId = typeTable.substring(6);
					paramValue = ec.getIndexTable(indexId).getBaseName();
				}
				else
				{
					throw new DataConfigurationException(
							"can only deal with index tables: ${" + paramName
									+ "}");
				}
			}
			else if (paramName.equals("collectivite"))
			{
				paramValue = getCollectivite().key;
			}
			else if (paramName.equals("budget"))
			{
				paramValue = getBudget().key;
			}
			else
			{
				throw new DataConfigurationException(
						"can only deal with tables parameters: ${" + paramName
								+ "}");
			}
			if (paramValue == null)
			{
				throw new DataConfigurationException("no value found for param ${"
						+ paramName + "}");
			}
			data = data.replaceAll("\\$\\{" + paramName + "\\}", paramValue);
			posParam = data.indexOf("${");
		}
		/*
		 * étape 2: remplacer les ##variables##
		 */
		posParam = data.indexOf("##");
		// Each ##name## is looked up in the parameters under the full inner text, e.g.
		// ##VALEUR:mois##. With "03" that gives '03'; with "TOUS" it gives all twelve quoted
		// months, suited to an IN list.
		while (posParam >= 0)
		{
			int endPos = data.indexOf("##", posParam + 2);
			if (endPos < 0)
			{
				throw new DataConfigurationException(
						"invalid expression near " + data.substring(posParam));
			}
			String pattern = data.substring(posParam, endPos + 2);
			paramName = pattern.substring(2, pattern.length() - 2);
			paramValue = getParameters().get(paramName);
			if (paramValue != null)
			{
				if ("VALEUR:mois".equals(paramName))
				{
					data = data.replace(pattern, getMois(paramValue));
				}
				else
				{
					data = data.replace(pattern, escapeSql(paramValue));
				}
			}
			else
			{
				// A parameter with no value is replaced by two double quotes, and every occurrence
				// of that pattern is replaced at once.
				data = data.replace(pattern, "\"\"");
			}
			posParam = data.indexOf("##");
		}

		/* addition générale de la group by */
		if ("RUBRIQUE".equals(groupBy))
		{
			String rub = getParameters().get("VALEUR:Rub");
			if (rub != null && !"TOUS".equals(rub))
			{
				data += " AND "
						+ ec.getIndexTable("T2").getBaseName()
						+ ".CODE='"
						+ escapeSql(rub)
						+ "'";
			}
			data += " GROUP BY 1,2";
		}
		else
		{
			String caisse = getParameters().get("VALEUR:caisse");
			if (caisse != null && !"TOUS".equals(caisse))
			{
				data += " AND " + ec.getIndexTable("T2").getBaseName()
						+ ".CODE_CAISSE='" + escapeSql(caisse) + "'";
			}
			data += " GROUP BY 1";
		}
		return data;
	}

	/* échappe une valeur destinée à un littéral SQL entre quotes */
	private static String escapeSql(String value)
	{
		// Doubles backslashes and single quotes: O'Brien becomes O''Brien and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	private String getMois(String mois)
	{
		logger.debug("mois=" + mois);
		if ("TOUS".equals(mois))
		{
			return "'01','02','03','04','05','06','07','08','09','10','11','12'";
		}
		else
		{
			return "'" + escapeSql(mois) + "'";
		}
	}

	/**
	 * Any extension other than "HTML" gets the CSV filter; directories are always accepted so the
	 * chooser can navigate.
	 */
	public FileFilter getFileFilter()
	{
		final String fileExt = getDefaultFileExtension();
		FileFilter retValue = null;
		if ("HTML".equals(fileExt))
		{
			retValue = new FileFilter()
			{
				public boolean accept(File f)
				{
					// The check is a case-insensitive suffix test, so "report.HTML" and
					// "report.xhtml" both match.
					return f.isDirectory()
							|| f.getName().toLowerCase().endsWith("html");
				}
				public String getDescription()
				{
					return "Fichiers HTML";
				}
			};
		}
		else
		{
			retValue = new FileFilter()
			{
				public boolean accept(File f)
				{
					return f.isDirectory()
							|| f.getName().toLowerCase().endsWith("csv");
				}
				public String getDescription()
				{
					return "Fichiers CSV";
				}
			};
		}
		return retValue;
	}

	/**
	 * After the parent's completion, HTML output is opened through StartUrl; a failure to open is
	 * only logged.
	 */
	public void done()
	{
		super.done();
		if ("HTML".equals(output))
		{
			try
			{
				StartUrl.startUrl(getFileName());
			}
			catch (ToolException tEx)
			{
				logger.error("while displaying " + getFileName(), tEx);
			}
		}

	}

	/**
	 * Holds, in order, the label, the employer nature code and the salary nature code that
	 * writeLine reads through getS1, getS2 and getS3.
	 */
	private static class TripleString
	{
		String s1 = null;
		String s2 = null;
		String s3 = null;

		public TripleString()
		{
			super();
		}
		public TripleString(String s1, String s2, String s3)
		{
			this();
			this.s1 = s1;
			this.s2 = s2;
			this.s3 = s3;
		}
		public String getS1()
		{
			return s1;
		}
		public String getS2()
		{
			return s2;
		}
		public String getS3()
		{
			return s3;
		}
		public void setS1(String s1)
		{
			this.s1 = s1;
		}
		public void setS2(String s2)
		{
			this.s2 = s2;
		}
		public void setS3(String s3)
		{
			this.s3 = s3;
		}
	}

}

/*
 * Search plugin that, per contract, compares the summed invoice lines of one product code between
 * two emission months. computeParameters reads the threshold settings and codeProduit.
 * getResultSet joins the invoices of both months with a derived table that totals each invoice's
 * lines for that code, and keeps the contracts whose totals differ by more than the threshold. It
 * then builds a second query returning those contracts' invoices of both months; that query goes
 * unexecuted into a MySqlDataResultSet, or an empty result set is returned when no contract is
 * found.
 */
package fr.quanenix.finances.cp.obmevo.quittancement.plugins;

import fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer;
import fr.quanenix.finances.cp.obmevo.data.impl.mysql.MySqlDataResultSet;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.config.ListeResultatModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.PropertyModel;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.data.DataResultSet;
import fr.quanenix.finances.dgfip.obmevo.data.impl.sqlconfig.TDocument;
import fr.quanenix.finances.dgfip.obmevo.data.impl.sqlconfig.TEtat;
import fr.quanenix.finances.dgfip.obmevo.plugins.SearchPlugin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Logger;

public class VariationsTypesLignes
    extends SearchPlugin
{

    private static final Logger logger = Logger.getLogger(VariationsTypesLignes.class);

    protected String year1;

    protected String year2;

    protected String month1;

    protected String month2;

    protected String delta;

    protected String typeVariation;

    /**
     * Used directly as the summed column name, quoted by sqlIdentifier; with the default MtNet the
     * MtNet column is summed unless valeur-sql is set.
     */
    protected String tag;

    protected String attribute;

    /**
     * Raw SQL from the valeur-sql property; it replaces the quoted column, without quoting, in the
     * SUM, as the derived column alias and in the HAVING test.
     */
    protected String valeurSql = null;

    /**
     * Stays null unless the VALEUR:codeProduit parameter is given; getResultSet binds it to both
     * placeholders and also writes it twice as a literal.
     */
    protected String codeProduit = null;

    protected int compareMethod = 0;

    protected static final int METHOD_PERCENT = 1;

    protected static final int METHOD_VALUE = 2;

    /**
     * Threshold parsed from delta; the difference of the totals must be strictly greater than it.
     */
    protected double limite = 0;

    public VariationsTypesLignes(ObmevoUser user)
    {
        super(user);
    }

    public void computeParameters()
        throws Exception
    {
        tag = "MtNet";
        attribute = "V";
        Vector<PropertyModel> props = getPluginModel().getProperties();
        for (PropertyModel property : props) {
            if (property.getName().equals("attribute"))
                attribute = property.getValue();
            else if (property.getName().equals("valeur-sql")) {
                valeurSql = property.getValue();
            }
        }

        year1 = getParameters().get("VALEUR:year1");
        month1 = getParameters().get("VALEUR:month1");
        year2 = getParameters().get("VALEUR:year2");
        month2 = getParameters().get("VALEUR:month2");
        delta = getParameters().get("VALEUR:delta");
        // A missing or non-numeric delta makes this line throw before any SQL is built.
        limite = Double.parseDouble(delta);
        typeVariation = getParameters().get("VALEUR:typeVariation");
        // A missing typeVariation throws here; only the exact value percent later selects the
        // relative test, and any other value gives the absolute one.
        if (typeVariation.equals("percent"))
            compareMethod = METHOD_PERCENT;
        else if (typeVariation.equals("euro"))
            compareMethod = METHOD_VALUE;
        if (getParameters().get("VALEUR:tag") != null)
            tag = getParameters().get("VALEUR:tag");
        if (getParameters().get("VALEUR:codeProduit") != null)
            codeProduit = getParameters().get("VALEUR:codeProduit");
        StringBuffer error = new StringBuffer();
        boolean hasError = false;
        if (hasError) {
            logger.error(error.toString());
            throw new Exception(error.toString());
        }

    }

    /**
     * Cette méthode doit retourner un DataResultSet
     */
    public DataResultSet getResultSet()
        throws Exception
    {
        // Parameters are read again on every call, so the fields match the current request.
        this.computeParameters();

        MySqlDataLayer dl =
            (MySqlDataLayer) DataLayerManager.getImplementation();
        TDocument pc =
            dl
                .getPersistenceConfig(getEtatModel().getParent(),
                                      getUser()).getLayer("mysql").getDocument(getEtatModel()
                .getParent().getId());
        TEtat sec = pc.getEtat(getEtatModel().getId());
        StringBuilder request = new StringBuilder();
        String tableName =
            sec.getIndexTable(
                              "PES_FACTURE_PESFACTURE_FACTUREINDIV_IX")
                .getBaseName();
        // The second index table holds the invoice lines, which link to their invoice through
        // DOC_ID.
        String lignesTableName =
            sec.getIndexTable(
                              "PES_FACTURE_FACTUREINDIV_LIGNEFACTURE_IX")
                .getBaseName();
        // traitement de la valeur
        String column = sqlIdentifier(this.tag);
        // valeurSql takes priority over the tag, so an expression set there also becomes the
        // derived column alias.
        if (valeurSql != null)
            column = valeurSql;
        // One row per invoice with the summed lines of the requested product code.
        String sommeLignes =
            "(SELECT DOC_ID, COLLECTIVITE, BUDGET, CODEPRODUIT, SUM(" + column + ") AS " + column
                + " FROM " + lignesTableName + " WHERE CODEPRODUIT=?"
                + " GROUP BY DOC_ID, COLLECTIVITE, BUDGET, CODEPRODUIT)";
        // Keys are IDTIERS-NUMEROCONTRAT strings such as 42-7, and the second query matches on the
        // same expression.
        request.append("SELECT CONCAT(Q1.IDTIERS,'-',Q1.NUMEROCONTRAT) ");
        // Q1 and Q2 are the month1 and month2 invoices of the same contract. LQ1 and LQ2 are their
        // respective line sums.
        request.append("FROM ").append(tableName).append(" Q1, ").append(tableName)
            .append(" Q2, ").append(sommeLignes).append(" LQ1, ").append(sommeLignes)
            .append(" LQ2 ");
        // Each line sum is tied to the same collectivite and budget as its invoice, in addition to
        // the DOC_ID join below.
        request.append(" WHERE Q1.COLLECTIVITE=").append(sqlString(getCollectivite().key))
            .append(" AND Q1.BUDGET=").append(sqlString(getBudget().key))
            .append(" AND Q2.COLLECTIVITE=Q1.COLLECTIVITE AND Q2.BUDGET=Q1.BUDGET");
        request.append(" AND LQ1.COLLECTIVITE=Q1.COLLECTIVITE AND LQ1.BUDGET=Q1.BUDGET");
        request.append(" AND LQ2.COLLECTIVITE=Q2.COLLECTIVITE AND LQ2.BUDGET=Q2.BUDGET ");
        request.append("AND Q1.ANNEE_DATE_EMISSION=").append(sqlString(year1))
            .append(" AND Q1.MOIS_DATE_EMISSION=").append(sqlString(month1)).append(" ");
        request.append("AND Q2.ANNEE_DATE_EMISSION=").append(sqlString(year2))
            .append(" AND Q2.MOIS_DATE_EMISSION=").append(sqlString(month2)).append(" ");
        request.append("AND Q1.IDTIERS=Q2.IDTIERS AND Q1.NUMEROCONTRAT=Q2.NUMEROCONTRAT ");
        // Each invoice joins its own line sum; an invoice with no line of the product code has no
        // LQ row, so its contract drops out.
        request.append("AND LQ1.DOC_ID=Q1.DOC_ID AND LQ2.DOC_ID=Q2.DOC_ID ");
        // The derived tables already filter on the code through the ? placeholders; these literals
        // repeat that filter on the outer level.
        request.append("AND LQ1.CODEPRODUIT=").append(sqlString(this.codeProduit)).append(" ");
        request.append("AND LQ2.CODEPRODUIT=").append(sqlString(this.codeProduit)).append(" ");
        // Grouping per contract lets HAVING compare totals over all joined rows of a contract
        // instead of checking row by row.
        request.append("GROUP BY Q1.IDTIERS, Q1.NUMEROCONTRAT ");
        // Relative test: with totals of 200 for LQ1 and 230 for LQ2 and a limite of 10,
        // ABS(30/200*100) is 15, which is above 10, so the contract is kept. A zero LQ1 total
        // gives NULL, so that contract is not kept.
        if ("percent".equals(typeVariation)) { // évolution globale
            request.append("HAVING ABS((SUM(LQ2.").append(column).append(")-SUM(LQ1.")
             .append(column).append("))/SUM(LQ1.")
                .append(column).append(")*100)>").append(limite);
        }
        else {
            // Absolute test for euro and any other type: totals of 200 and 230 with a limite of 50
            // give 30, which is not above 50, so the contract is dropped.
            request.append("HAVING ABS(SUM(LQ2.")
                .append(column).append(")-SUM(LQ1.").append(column)
                .append("))>").append(limite);
        }
        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = dl.getConnection();
            logger.debug(request.toString());
            ps = con.prepareStatement(request.toString());
            // the product code of the two line sums LQ1 and LQ2
            ps.setString(1, this.codeProduit);
            ps.setString(2, this.codeProduit);
            ResultSet rs = ps.executeQuery();
            ArrayList<String> matricules = new ArrayList<String>();
            while (rs.next()) {
                String matr = rs.getString(1);
                matricules.add(matr);
            }
            // An empty key list would produce an invalid IN (), so this block is skipped and the
            // empty result set at the end is returned.
            if (matricules.size() > 0) {
                request = new StringBuilder();
                // SQL_CALC_FOUND_ROWS lets a later FOUND_ROWS() on the same connection return the
                // row count without any LIMIT.
                request.append(
                               "SELECT SQL_CALC_FOUND_ROWS DOC_ID, IDTIERS FROM ").append(
                                                                                                   tableName);
                request
                .append(" WHERE (( ANNEE_DATE_EMISSION=").append(sqlString(year1)).append(
                        " AND MOIS_DATE_EMISSION=").append(sqlString(month1)).append(
                        ") OR (ANNEE_DATE_EMISSION=").append(sqlString(year2)).append(
                        " AND MOIS_DATE_EMISSION=").append(sqlString(month2)).append(")) ");
                request.append("AND CONCAT(IDTIERS,'-',NUMEROCONTRAT) IN (");
                for (String s : matricules) {
                    request.append(sqlString(s)).append(",");
                }
                // The list is not empty here, so the last character is always the trailing comma.
                request.deleteCharAt(request.length() - 1);
                request.append(") ");
                request.append("AND COLLECTIVITE=").append(sqlString(getCollectivite().key))
                    .append(" AND BUDGET=").append(sqlString(getBudget().key))
                    .append(" ");
            // The ordering places each contract's invoices together, sorted by emission year and
            // month.
            request
                .append("ORDER BY IDTIERS ASC, NUMEROCONTRAT ASC, ANNEE_DATE_EMISSION ASC, MOIS_DATE_EMISSION ASC");
                ListeResultatModel lrm = getListeResultat();
                // The query string is passed unexecuted, with the XPath of the invoice elements
                // that its rows stand for.
                return new MySqlDataResultSet(getElementModel(),
                                              getCollectivite(), getBudget(),
                                              "/n:DOC_PES_Facture/n:PESFacture/n:FactureIndiv", // flattenedXPath
                                              request.toString(), lrm, dl,
                                              getUser());
            }
        } catch (SQLException sqlEx) {
            // SQL errors are printed and passed on to the caller.
            sqlEx.printStackTrace();
            // The exception is rethrown after printing; the finally block still closes the
            // statement and releases the connection, as on the normal return.
            throw sqlEx;
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    logger.warn(e);
                }
            }
            if (con != null)
                dl.releaseConnection(con);
        }
        return DataLayerManager.getImplementation().getEmptyDataResultSet();
    }

    // littéral SQL entre quotes, avec échappement des antislashs et des quotes
    private static String sqlString(Object value)
    {
        // Backslashes and single quotes are doubled, so a'b becomes 'a''b'. A null value becomes
        // the quoted text null.
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
    }

    // nom de colonne entre backquotes, avec échappement des backquotes
    private static String sqlIdentifier(String name)
    {
        // Wraps a name in MySQL backquotes and doubles any backquote inside it: MtNet gives
        // `MtNet` and a`b gives `a``b`.
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

}

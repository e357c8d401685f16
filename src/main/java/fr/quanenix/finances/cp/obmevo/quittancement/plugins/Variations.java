/*
 * Search plugin that finds contracts whose invoice amount changed by more than a threshold between
 * two emission months, and returns those contracts' invoices for both months. getResultSet first
 * calls computeParameters, which fills the fields from plugin properties and request parameters.
 * It then runs a self-join on the invoice index table to collect the IDTIERS-NUMEROCONTRAT keys
 * that pass the test. The keys go into a second query, which is not run here but handed to a
 * MySqlDataResultSet; if no key matches, an empty result set is returned.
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

public class Variations
    extends SearchPlugin
{

    private static final Logger logger = Logger.getLogger(Variations.class);

    /**
     * The year and month values stay strings and only ever reach SQL as quoted literals;
     * year1/month1 is the reference period Q1.
     */
    protected String year1;

    protected String year2;

    protected String month1;

    protected String month2;

    protected String delta;

    /**
     * Only the exact value percent selects the relative test in getResultSet; euro and every other
     * value give the absolute test.
     */
    protected String typeVariation;

    /**
     * Only MtTotalHT changes the query, selecting MTTOTALHT; the default MtNet and any other tag
     * lead to MTTOTALTTC.
     */
    protected String tag;

    protected String attribute;

    /**
     * Raw SQL from the valeur-sql property; when set, it replaces the chosen column, unquoted, in
     * every comparison.
     */
    protected String valeurSql = null;

    protected int compareMethod = 0;

    protected static final int METHOD_PERCENT = 1;

    protected static final int METHOD_VALUE = 2;

    /**
     * Threshold parsed from delta; a difference must be strictly greater than it for the contract
     * to be kept.
     */
    protected double limite = 0;

    public Variations(ObmevoUser user)
    {
        super(user);
    }

    public void computeParameters()
        throws Exception
    {
        // Defaults are reset on each call, before the properties and parameters can override them.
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
        // A missing or non-numeric delta makes this line throw, so no query is built.
        limite = Double.parseDouble(delta);
        typeVariation = getParameters().get("VALEUR:typeVariation");
        // A missing typeVariation parameter throws here; values other than percent and euro leave
        // compareMethod at 0.
        if (typeVariation.equals("percent"))
            compareMethod = METHOD_PERCENT;
        else if (typeVariation.equals("euro"))
            compareMethod = METHOD_VALUE;
        if (getParameters().get("VALEUR:tag") != null)
            tag = getParameters().get("VALEUR:tag");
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
        // Parameters are read again on every call, so the fields always follow the current
        // request.
        this.computeParameters();

        // The cast requires the active data layer to be the MySQL one; the table name comes from
        // the persistence config of this state's parent document.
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
        // Keys are built as IDTIERS-NUMEROCONTRAT, so tiers 42 with contract 7 gives 42-7; the
        // second query matches on the same expression.
        request.append("SELECT CONCAT(Q1.IDTIERS,'-',Q1.NUMEROCONTRAT) ");
        request.append("FROM ").append(tableName).append(" Q1, ").append(tableName)
            .append(" Q2 ");
        request.append(" WHERE Q1.COLLECTIVITE=").append(sqlString(getCollectivite().key))
            .append(" AND Q1.BUDGET=").append(sqlString(getBudget().key))
            .append(" AND Q2.COLLECTIVITE=Q1.COLLECTIVITE AND Q2.BUDGET=Q1.BUDGET ");
        // Q1 is limited to year1/month1 and Q2 to year2/month2; the joins on IDTIERS and
        // NUMEROCONTRAT pair each contract's invoices of the two months.
        request.append("AND Q1.ANNEE_DATE_EMISSION=").append(sqlString(year1))
            .append(" AND Q1.MOIS_DATE_EMISSION=").append(sqlString(month1)).append(" ");
        request.append("AND Q2.ANNEE_DATE_EMISSION=").append(sqlString(year2))
            .append(" AND Q2.MOIS_DATE_EMISSION=").append(sqlString(month2)).append(" ");
        request.append("AND Q1.IDTIERS=Q2.IDTIERS AND Q1.NUMEROCONTRAT=Q2.NUMEROCONTRAT ");
        // traitement de la valeur
        String column = "MtTotalHT".equals(tag) ? "MTTOTALHT" : "MTTOTALTTC";
        if (valeurSql != null)
            column = valeurSql;
        // Relative test: with Q1 at 200, Q2 at 230 and limite 10, ABS(30/200*100) is 15, which is
        // above 10, so the contract is kept. A Q1 value of 0 makes MySQL yield NULL, so that
        // contract is not selected.
        if ("percent".equals(typeVariation)) { // évolution globale
            request.append("AND ABS((Q2.")
                .append(column).append("-Q1.")
                .append(column).append(")/Q1.")
                .append(column).append("*100)>")
                .append(limite);
        }
        else {
            // Absolute test: with Q1 at 200, Q2 at 230 and limite 50, the difference 30 is not
            // above 50, so the contract is left out. limite is appended in Java double form, for
            // example 50.0.
            request.append("AND ABS(Q2.")
                .append(column).append("-Q1.").append(column)
                .append(")>").append(limite);
        }
        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = dl.getConnection();
            logger.debug(request.toString());
            ps = con.prepareStatement(request.toString());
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
                // The list holds at least one key here, so the last character is always the
                // trailing comma.
                request.deleteCharAt(request.length() - 1);
                request.append(") ");
                request.append("AND COLLECTIVITE=").append(sqlString(getCollectivite().key))
                    .append(" AND BUDGET=").append(sqlString(getBudget().key))
                    .append(" ");
            // The ordering places each contract's invoices next to each other, sorted by emission
            // year and month.
            request
                .append("ORDER BY IDTIERS ASC, NUMEROCONTRAT ASC, ANNEE_DATE_EMISSION ASC, MOIS_DATE_EMISSION ASC");
                ListeResultatModel lrm = getListeResultat();
                // The query string is passed unexecuted, together with the XPath of the invoice
                // elements that its rows stand for.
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
            // statement and releases the connection, as it also does on the normal return above.
            throw sqlEx;
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException closeEx) {
                    logger.debug(closeEx);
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
        // Backslashes are doubled and single quotes doubled, so a'b becomes 'a''b'. A null value
        // becomes the quoted text null.
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
    }
}

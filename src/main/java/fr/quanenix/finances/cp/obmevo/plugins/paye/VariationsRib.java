/*
 * Finds agents whose RIB differs between two pay periods and returns their pay documents for both
 * periods. computeParameters fills the period, filter and operator fields from plugin properties
 * and form parameters, and rejects bad numbers or operators. doInBackground calls it first, runs a
 * self-join on the index table to collect matricules, then builds a second query. It hands that
 * query to a MySqlDataResultSet rather than running it. done passes the result to a
 * ResultDisplayerThread on the Swing event thread and then hides the progress indicator.
 */
package fr.quanenix.finances.cp.obmevo.plugins.paye;

import fr.quanenix.finances.cp.utils.ui.DisplayExceptionDlg;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.config.ListeResultatModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.PropertyModel;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.data.DataResultSet;
import fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer;
import fr.quanenix.finances.cp.obmevo.data.impl.mysql.MySqlDataResultSet;
import fr.quanenix.finances.dgfip.obmevo.data.impl.sqlconfig.TDocument;
import fr.quanenix.finances.dgfip.obmevo.data.impl.sqlconfig.TEtat;
import fr.quanenix.finances.cp.obmevo.plugins.SearchPlugin;
import fr.quanenix.finances.cp.obmevo.ui.search.ResultDisplayerThread;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class VariationsRib extends SearchPlugin {

	private static final Logger logger = Logger.getLogger(VariationsRib.class);
	
	/**
	 * year1/month1 name the first period, joined as alias i1. year2/month2 name the second period,
	 * joined as alias i2.
	 */
	protected String year1;
	protected String year2;
	protected String month1;
	protected String month2;
	protected String delta;
	protected String typeVariation;
	protected String tag;
	protected String attribute;
	protected String valeurSql=null;
	protected int compareMethod=0;
	protected static final int METHOD_PERCENT=1;
	protected static final int METHOD_VALUE=2;
	protected double limite=0;
	
	/**
	 * Each value field is paired with an op_ field. A null or empty value makes doInBackground
	 * skip that filter entirely.
	 */
	private String mtNet;
	private String op_mtNet;
	
	private String mtBrut;
	private String op_mtBrut;
	
	private String agenStatut;
	private String op_agenStatut;
	
	private String emploi;
	private String op_emploi;
	
	private String service;
	private String op_service;

	private String grade;
	private String op_grade;
	
	private String indice;
	private String op_indice;
	
	public VariationsRib() {
		super();
	}

	/** constructeur de l'application web (l'utilisateur ne sert pas ici) */
	public VariationsRib(ObmevoUser user) {
		this();
	}

	/**
	 * tag and attribute get defaults first, so a property or form parameter only overrides them
	 * when present. Every validation error is collected, and a single Exception carrying all the
	 * messages is thrown at the end.
	 */
	public void computeParameters() throws Exception {
		tag="CptBancaire";
		attribute="rib";
		Vector<PropertyModel> props = getPluginModel().getProperties();
		for(PropertyModel property: props) {
			if (property.getName().equals("attribute")) {
				attribute = property.getValue();
				continue;
			}
			if (property.getName().equals("valeur-sql")) {
				valeurSql = property.getValue();
			}
		}
		
		year1 = getParameters().get("VALEUR:year1");
		month1 = getParameters().get("VALEUR:month1");
		
		year2 = getParameters().get("VALEUR:year2");
		month2 = getParameters().get("VALEUR:month2");
		
		if (getParameters().get("VALEUR:tag") != null)
			tag=getParameters().get("VALEUR:tag");

		mtNet = getParameters().get("VALEUR:mtnet");
		op_mtNet = getParameters().get("OPERATEUR:mtnet");

		mtBrut = getParameters().get("VALEUR:mtbrut");
		op_mtBrut = getParameters().get("OPERATEUR:mtbrut");
		
		agenStatut = getParameters().get("VALEUR:agent_statut");
		// The status operator is fixed here rather than read from the form.
		op_agenStatut = "xem:StringEquals";
		
		emploi = getParameters().get("VALEUR:emploi");
		op_emploi = getParameters().get("OPERATEUR:emploi");
		
		service = getParameters().get("VALEUR:service");
		op_service = getParameters().get("OPERATEUR:service");
		
		grade = getParameters().get("VALEUR:grade");
		op_grade = getParameters().get("OPERATEUR:grade");
		
		indice = getParameters().get("VALEUR:indice");
		op_indice = getParameters().get("OPERATEUR:indice");
		
		StringBuffer error = new StringBuffer();
		boolean hasError=false;
		try {
			if (mtNet!=null && !"".equals(mtNet)) {
				new BigDecimal(mtNet);
			}
		} catch(NumberFormatException nfe) {
			error.append("Le champ montant net ne contient pas un montant valide\n");
			hasError=true;
		}
		try {
			if (mtBrut!=null && !"".equals(mtBrut)) {
				new BigDecimal(mtBrut);
			}
		} catch(NumberFormatException nfe) {
			error.append("Le champ montant brut ne contient pas un montant valide\n");
			hasError=true;
		}
		try {
			if (indice!=null && !"".equals(indice)) {
				new BigDecimal(indice);
			}
		} catch(NumberFormatException nfe) {
			error.append("Le champ montant indice ne contient pas un nombre valide\n");
			hasError=true;
		}
		try {
			// All four fields share one try, so the first non-integer stops the loop and yields
			// one message for the group.
			for (String v : new String[] {year1, month1, year2, month2}) {
				if (v!=null && !"".equals(v)) {
					Integer.parseInt(v);
				}
			}
		} catch(NumberFormatException nfe) {
			error.append("Les champs année et mois doivent contenir des nombres valides\n");
			hasError=true;
		}
		// Each numeric operator must be one of the six symbols, optionally padded with spaces: "
		// >= " passes and "LIKE" fails. A null operator passes. The grade, emploi and service
		// operators are not checked here and go through convertOpString instead.
		for (String op : new String[] {op_mtNet, op_mtBrut, op_indice}) {
			if (op!=null && !op.matches("\\s*(<=|>=|<>|!=|=|<|>)\\s*")) {
				error.append("Opérateur invalide : "+op+"\n");
				hasError=true;
			}
		}
		if (hasError) {
			logger.error(error.toString());
			throw new Exception(error.toString());
		}
	}


	@Override
	public DataResultSet doInBackground() throws Exception {
		// This must run first, because the query below is built from the fields it fills. A
		// validation failure aborts before any connection is taken.
		computeParameters();
		// The cast requires the configured implementation to be a MySqlDataLayer; any other type
		// throws ClassCastException.
		MySqlDataLayer dl = (MySqlDataLayer)DataLayerManager.getImplementation();
		TDocument pc = dl.getPersistenceConfig(getEtatModel().getParent()).getLayer("mysql")
			.getDocument(getEtatModel().getParent().getId());
		TEtat sec = pc.getEtat(getEtatModel().getId());
		
		StringBuilder request = new StringBuilder();
		String tableName = sec.getIndexTable("T1").getBaseName();
		
		// Self-join: i1 is the agent's row in the first period and i2 the row in the second, with
		// matching collectivité and budget. DISTINCT keeps each matricule once.
		request.append("SELECT DISTINCT i1.AGENT_MATRICULE FROM ").append(tableName).append(" i1, ").append(tableName).append(" i2 ");
		request.append(" WHERE i1.COLLECTIVITE='").append(getCollectivite().key).append("' " +
				"AND i1.BUDGET='").append(getBudget().key).append("' " +
				"AND i2.COLLECTIVITE=i1.COLLECTIVITE AND i2.BUDGET=i1.BUDGET ");
		request.append("AND i1.ANNEE=").append(year1).append(" AND i1.MOIS='").append(month1).append("' ");
		request.append("AND i2.ANNEE=").append(year2).append(" AND i2.MOIS='").append(month2).append("' ");
		request.append("AND i1.AGENT_MATRICULE=i2.AGENT_MATRICULE ");
		request.append("AND i1.RIB<>i2.RIB");
		
		if (mtNet!=null && !"".equals(mtNet)) {
			// With op_mtNet ">=" and mtNet "1500", this appends " AND i1.MT_NET >=1500 ". Every
			// optional filter tests i1, meaning first-period values only.
			request.append(" AND i1.MT_NET ").append(op_mtNet).append(mtNet).append(" ");
		}
		if (mtBrut!=null && !"".equals(mtBrut)) {
			request.append(" AND i1.MT_BRUT ").append(op_mtBrut).append(mtBrut).append(" ");
		}
		if (grade!=null && !"".equals(grade)) {
			request.append(" AND i1.AGENT_GRADE ").append(convertOpString(op_grade,grade)).append(" ");
		}
		if (agenStatut!=null && !"".equals(agenStatut)) {
			request.append(" AND i1.AGENT_STATUT ").append(convertOpString(op_agenStatut,agenStatut)).append(" ");
		}
		if (emploi!=null && !"".equals(emploi)) {
			request.append(" AND i1.AGENT_METIER ").append(convertOpString(op_emploi,emploi)).append(" ");
		}
		
		if (service!=null && !"".equals(service)) {
			request.append(" AND i1.SERVICE ").append(convertOpString(op_service,service)).append(" ");
		}
		if (indice!=null && !"".equals(indice)) {
			request.append(" AND i1.AGENT_INDICE ").append(op_indice).append(indice).append(" ");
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
		
			// With no matricule the second query is not built, which also avoids an empty "IN ()"
			// list. Execution then falls through to the empty result set.
			if (matricules.size()>0) {
				request = new StringBuilder();
				// SQL_CALC_FOUND_ROWS is the MySQL modifier that lets FOUND_ROWS() report the row
				// count without a LIMIT.
				request.append("SELECT SQL_CALC_FOUND_ROWS DOC_ID, AGENT_MATRICULE FROM ").append(tableName);
				// Both periods are selected, so each matched agent contributes documents from each
				// month.
				request.append(" WHERE (( ANNEE=").append(year1).append(" AND MOIS='").append(month1).append("') OR (ANNEE=").append(year2).append(" AND MOIS='").append(month2).append("')) ");
				request.append("AND AGENT_MATRICULE IN (");
				for(String s: matricules) {
					request.append("'").append(s).append("',");
				}
				// Drops the comma left after the last quoted matricule, so 'A','B', becomes
				// 'A','B'.
				request.deleteCharAt(request.length()-1);
				request.append(") AND COLLECTIVITE='").append(getCollectivite().key).append("' AND BUDGET='").append(getBudget().key).append("' ");
				ListeResultatModel lrm = getListeResultat();
				// The XPath names the per-agent monthly pay element that the result set reads from
				// each document.
				return new MySqlDataResultSet(getElementModel(), getCollectivite(), getBudget(),
						"/n:DocumentPaye/n:DonneesIndiv/n:PayeIndivMensuel", request.toString(), 
						lrm, dl);
			}
		} catch(SQLException sqlEx) {
			// The SQL error is logged and rethrown unchanged to the caller.
			logger.error(sqlEx.getMessage(), sqlEx);
			throw sqlEx;
		} finally {
			// A failure while closing the statement is only logged, so it cannot replace an
			// exception already thrown. The connection is handed back through releaseConnection
			// rather than closed.
			if (ps!=null) {
				try {
					ps.close();
				} catch(SQLException closeEx) {
					logger.error(closeEx.getMessage(), closeEx);
				}
			}
			if (con!=null)
				dl.releaseConnection(con);
		}
		// Reached when the first query matched no agent.
		return DataLayerManager.getImplementation().getEmptyDataResultSet();
	}

	@Override
	public void done() {
		try {
			// Any Throwable from get() or from displaying results lands in the outer catch and is
			// shown in a dialog owned by getOwner().
			DataResultSet rs = get();
			Runnable code = new ResultDisplayerThread(rs,
					getListeResultat(), getStart(), getElementModel(),
					getSearchWindow());
			
			// Off the event thread, invokeAndWait blocks until display finishes, so COMPLETED
			// fires after the results are shown. Anything it throws is ignored and COMPLETED still
			// fires.
			if (SwingUtilities.isEventDispatchThread())
				code.run();
			else
				try {
				SwingUtilities.invokeAndWait(code);
			} catch(Throwable t2) {}
			firePropertyChange("COMPLETED", Boolean.FALSE, Boolean.TRUE);
		} catch(Throwable t) {
			DisplayExceptionDlg.displayException(getOwner(), t);
		} finally {
			// Runs on success and failure alike, so the progress indicator is always hidden.
			setProgressVisible(false);
			super.done();
		}
	}
	
	
}

/*
 * Reads delimited text files from an input directory, treats each line as an instruction to open
 * ("O") or close ("F") rights, applies it to the user, collectivity, document and profile tables,
 * and writes one acknowledgement file per line. Control runs from doProcess to run, which feeds
 * each line to parseLine. parseLine validates the line with checkLineFormat, turns columns 2 to 4
 * into UsersToSet, CollectivitesToSet and DocumentsToSet, then calls doGrants, which calls
 * grantsUser once per user. The inner classes resolve logins and CRC codes through
 * getUserIdFromLogin, getUsersFromCRC (LDAP) and getCollectivitesFromCRC, and every database step
 * borrows a pooled connection and releases it in a finally block.
 */
package fr.velsavan.obmevo.credentials;

import fr.quanenix.finances.dgfip.obmevo.batch.Batch;
import fr.quanenix.finances.dgfip.obmevo.data.impl.pool.PoolManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

/**
 * initialize sets every field that run and the grant methods read (directories, encoding,
 * separator, target, LDAP settings), so it has to complete before doProcess is called.
 */
public class CredentialSetter extends Batch {

	/**
	 * Keys looked up in the batch properties by initialize; each is read without a default.
	 */
	public static final String INPUT = "input";
	public static final String OUTPUT = "output";
	public static final String INPUT_ENCODING = "input.encoding";
	public static final String INPUT_SEPARATOR = "input.separator";
	/**
	 * Pattern for column 0 of each line; checkLineFormat parses it strictly, so a well-formed but
	 * impossible day such as 31/02/2020 is rejected.
	 */
	public static final String DATE_FORMAT = "dd/MM/yyyy";
	public static final String TARGET = "target";
	public static final String LDAP_CONFIG_FILE = "ldap.config.file";
	
	/**
	 * List item that means "every" in the user, collectivity or document column; it must match
	 * exactly, case included.
	 */
	public static final String TOUS = "Tous";

	/**
	 * SPL or ETAT; it decides the TID_CODE written with collectivity rights and whether a CRC code
	 * counts as a collectivity itself.
	 */
	private enum TARGETS { SPL, ETAT };
	
	private File inputDir;
	/**
	 * Directory that receives one acknowledgement file per processed input line.
	 */
	private File outputDir;
	private String encoding;
	private String separator;
	private TARGETS target;
	/**
	 * Loaded from the file named by ldap.config.file; getUsersFromCRC reads server, port,
	 * principal, credentials, filter, search.base, roles and attribute.for.login from it.
	 */
	private Properties ldapProperties;
	
	@Override
	protected void doProcess() throws Exception {
		run();
	}

	@Override
	public String getResumeTraitement() {
		return null;
	}

	@Override
	public String typeTraitementRefCode() {
		return "Gestion Droits";
	}

	@Override
	public String getInformations() {
		return null;
	}

	@Override
	protected String getBatchVersion() {
		return "1.0";
	}
	
	/**
	 * Written as the first field of each acknowledgement file.
	 */
	public static enum ACK_STATUS { OK, KO};

	private static final Logger logger = Logger.getLogger(CredentialSetter.class);
	/**
	 * Instance-level formatter reused for every line; checkLineFormat switches it to strict
	 * parsing before each use.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

	public CredentialSetter(String[] args) { super(args); }
	
	@Override
	protected void initialize() {
		inputDir = new File(getProps().getProperty(INPUT));
		outputDir = new File(getProps().getProperty(OUTPUT));
		// Creates the output directory up front so writeAck can create files in it directly.
		outputDir.mkdirs();
		separator = getProps().getProperty(INPUT_SEPARATOR);
		encoding = getProps().getProperty(INPUT_ENCODING);
		String t = getProps().getProperty(TARGET);
		// Any value other than exactly "SPL" selects ETAT; the property must be present, since
		// calling equals on a missing value throws NullPointerException.
		target = t.equals("SPL") ? TARGETS.SPL : TARGETS.ETAT;
		
		File fLdapConfig = new File(getProps().getProperty(LDAP_CONFIG_FILE));
		// A missing file leaves ldapProperties null, and so does a load failure through the catch,
		// so both end in the exception below and stop initialization.
		if(fLdapConfig.exists()) {
			try{
				ldapProperties = new Properties();
				FileInputStream fis = new FileInputStream(fLdapConfig);
				ldapProperties.load(fis);
				fis.close();
			} catch(Exception ex){
				ldapProperties = null;
				logger.error("while parsing " +fLdapConfig.getAbsolutePath());				
			}
		}
		if(ldapProperties == null) {
			throw new RuntimeException("Property "+LDAP_CONFIG_FILE+" not set !");
		}
		
	}
	
	/**
	 * Each file is read line by line, every line is handled by parseLine, and the file is deleted
	 * once all its lines are done.
	 */
	public void run() throws RuntimeException {
		
		final Set<File> undeletable = new HashSet<>();
		FileFilter ff = new FileFilter(){

			@Override
			public boolean accept(File pathname) {
				// Plain files only; the set lets files that resisted deletion drop out of later
				// listings instead of being read again.
				return !pathname.isDirectory() && !undeletable.contains(pathname);
			}
			
		};
		
		File [] inputFiles = inputDir.listFiles(ff);
		
		// The directory is listed again after every file, so files added during the run are
		// processed too. Files that could not be deleted are left out of later listings, so the
		// loop ends once no other plain file is left.
		while(inputFiles.length > 0) {
			try {
				// Only the first file of the current listing is handled per pass; the next pass
				// lists the directory again.
				String fileName = inputFiles[0].getName();
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(inputFiles[0]), encoding));
	
				String line = br.readLine();
				int numLine = 0;
				while(line != null) {
					// parseLine handles its own validation and grant errors and writes a KO ack,
					// so a bad line never stops the rest of the file.
					parseLine(line, numLine, fileName);
					line = br.readLine();
					numLine ++;
				}
				br.close();
				// Deleting marks the file as done; if that fails, the file is remembered so the
				// loop can still end.
				if(!inputFiles[0].delete()) {
					logger.error("impossible de supprimer "+ inputFiles[0].getAbsolutePath());
					undeletable.add(inputFiles[0]);
				}
			} catch(Exception ex) {
				ex.printStackTrace();
				// A read or open failure stops the whole run, leaving this file and any later ones
				// in the input directory.
				break;
			}
			inputFiles = inputDir.listFiles(ff);
		}

	}
	
	
	/**
	 * 0	date
	 * 1	action
	 * 2	liste login ou CRC
	 * 3	liste code collectivité ou CRC
	 * 4	liste document
	 * 5	profil
	 * @param line
	 * @param numLigne
	 * @param fileName
	 */
	protected void parseLine(String line, int numLigne, String fileName) {
		// The -1 limit keeps trailing empty fields, so "01/01/2020;O;u1;;;" splits into 6 fields
		// with the last three empty instead of 3.
		String [] rec = line.split(separator, -1);
			
		// Lines with a wrong field count get a KO ack naming the count found and no grant is
		// attempted.
		if(rec.length != 6) {
			writeAck(fileName, numLigne, ACK_STATUS.KO, rec.length+ " fields found, 6 expected", line);
			logger.error("parseLine:", new ParsingException(fileName + " - row "+ numLigne + " : incorrect number of fields :"+ rec.length+ " founds, 6 were expected"));
			return;
		}
		

		String checkMsg = checkLineFormat(rec);
		if(checkMsg != null) {
			writeAck(fileName, numLigne, ACK_STATUS.KO, checkMsg,  line);
			logger.error("parseLine:", new ParsingException(fileName + " - row "+ numLigne + " "+ checkMsg));
			return;
			
		}
		try {
		// Building the three specs already reaches the database and LDAP, and resolving an unknown
		// login inserts that user, so these side effects remain even when a later step fails and
		// the line is acked KO.
		UsersToSet users = (rec[2] !=null ? new UsersToSet(rec[2]) : null);

		CollectivitesToSet collectivites = (rec[3] != null ? new CollectivitesToSet(rec[3]) : null);

		DocumentsToSet documents = (rec[4] != null ? new DocumentsToSet(rec[4]) : null);
		
		// The profile (column 5) and the action (column 1) are passed in that order, the reverse
		// of their column order.
		doGrants(users, collectivites, documents, rec[5], rec[1]);
		} catch(RuntimeException rtEx) {
			writeAck(fileName, numLigne, ACK_STATUS.KO, "erreur lors de l'application des droits", line);
			logger.error("parseLine: " + fileName + " - row " + numLigne, rtEx);
			return;
		}
				
		// Database or LDAP errors met while applying the line give a KO ack above.
		writeAck(fileName, numLigne, ACK_STATUS.OK, null,  line);
		
	}

	/**
	 * Returns null when the line is acceptable, otherwise a message for the KO ack; checks run in
	 * order date, action, profile and stop at the first failure.
	 */
	public String checkLineFormat(String [] rec) {
		
		try{
			// Strict mode makes values such as 32/01/2020 fail instead of rolling into the next
			// month.
			sdf.setLenient(false);
			sdf.parse(rec[0]);
		} catch(ParseException pEx) {
			return rec[0] +" n'est pas une date valide au format "+DATE_FORMAT;
		}
		
		// O/F
		if(!"O".equals(rec[1]) && !"F".equals(rec[1])){
			return rec[1] + " n'est pas pas une action valide : attendu [O|F]";
		}
		Connection con = null;
		PreparedStatement ps = null;
		// check profil
		if(rec[5] != null && rec[5].length() > 0) {
			try{
				con = PoolManager.getInstance().getConnection();
				// An empty profile skips this lookup and passes; a non-empty one must exist in
				// AUTH_PROFIL, and a database error also rejects the line.
				ps = con.prepareStatement("SELECT PRF_CODE FROM AUTH_PROFIL WHERE PRF_CODE=?");
				ps.setString(1, rec[5]);
				ResultSet rs = ps.executeQuery();
				boolean found = rs.next();
				rs.close();
				if(found) {
					return null;
				}
				return rec[5] + " is not a known profil";
				
			} catch(SQLException sqlEx) {
				logger.error("checking if PROFIL exsists:", sqlEx);
				return "erreur lors de la verification du profil " + rec[5];
				
			} finally {
				if(ps != null) {
					try{ps.close();} catch(SQLException ignoreIt) {}
				}
				if(con != null) {
					// The connection goes back to the pool on every exit path, including the early
					// returns above.
					PoolManager.getInstance().releaseConnection(con);
					con = null;
				}
			}
		}
		return null;
	}

	/**
	 * Writes a file named after the input file and the zero-based line number, holding status,
	 * message and the original line separated by semicolons.
	 */
	protected void writeAck(String originalFileName, int numLigne, ACK_STATUS status, String message, String originalLine) throws RuntimeException {
		int lastDot = originalFileName.lastIndexOf(".");
		String baseFileName = null;
		String extension = null;
		if(lastDot>=0) {
			baseFileName = originalFileName.substring(0, lastDot);
			extension = originalFileName.substring(lastDot);
		} else {
			baseFileName = originalFileName;
			extension = "";
		}
		String newName = baseFileName+"-"+numLigne+extension;

		// An ack with the same name from an earlier run is replaced, since the stream opens
		// without append.
		File targetFile = new File(outputDir, newName);
		try {
			FileOutputStream fos = new FileOutputStream(targetFile);
			OutputStreamWriter fw = new OutputStreamWriter(fos, encoding);
			// A null message leaves the middle field empty, giving for example "OK;;" followed by
			// the original line.
			fw.write(status == ACK_STATUS.KO ? "KO" : "OK");
			fw.write(";");
			if(message != null) {
				fw.write(message);
			}
			fw.write(";");
			fw.write(originalLine);
			fw.flush();
			fw.close();
		} catch (IOException ioEx) {
			// Write failures are only logged, so the line still counts as processed and the input
			// file is still deleted.
			logger.error("writeAck:", ioEx);
		}
	}

	/**
	 * Looks up every member login of a CRC group in LDAP, once per configured role, then turns the
	 * logins into user ids, creating missing users along the way.
	 */
	protected List<Long> getUsersFromCRC(String crcCode) {
		TreeSet<String> ret = new TreeSet<>();

		Hashtable<String,String> ldapEnv = new Hashtable<String, String>();
		ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		ldapEnv.put(Context.PROVIDER_URL, "ldap://"+ldapProperties.getProperty("server")+":"+ldapProperties.getProperty("port"));
		ldapEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
		ldapEnv.put(Context.SECURITY_PRINCIPAL, ldapProperties.getProperty("principal"));
		ldapEnv.put(Context.SECURITY_CREDENTIALS,ldapProperties.getProperty("credentials"));

		try {
			String searchFilter = ldapProperties.getProperty("filter");
			// The search base is a template: <GROUP> is replaced by the CRC code here and <ROLE>
			// by each role inside the loop.
			String searchBase = ldapProperties.getProperty("search.base").replaceAll("<GROUP>", crcCode);
			// Roles come as one comma-separated entry, and each role gets its own search.
			String[] roles =  ldapProperties.getProperty("roles").split(",", 0);
			
			for(String role: roles) {
				// A fresh context is opened per role and closed in the finally block even when the
				// search fails.
				LdapContext ctx = new InitialLdapContext(ldapEnv, null);
				try {
				SearchControls searchCtls = new SearchControls();             
				searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				
				String localBase = searchBase.replaceAll("<ROLE>", role);
				NamingEnumeration<SearchResult> answer = ctx.search(localBase, searchFilter, searchCtls);
		        String[] returnedAtts = { "members" };		       
		        searchCtls.setReturningAttributes(returnedAtts);		        
		        while(answer.hasMore()) {
		        	SearchResult sr = answer.next();
		    		Attributes attrs = sr.getAttributes();
		    		if(attrs != null) {
		    			Attribute at = attrs.get(ldapProperties.getProperty("attribute.for.login"));
		    			// Only the first value of the configured login attribute is kept; the
		    			// TreeSet drops duplicates when one login appears under several roles.
		    			ret.add(at.getAll().next().toString());
		    		}
		        }
				} finally {
					ctx.close();
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			// Any LDAP failure becomes a RuntimeException, which parseLine turns into a KO ack for
			// the line.
			throw new RuntimeException(ex);
		}
		// Logins are resolved in sorted order, and getUserIdFromLogin inserts any login not yet in
		// AUTH_UTILISATEUR.
		ArrayList<Long> lst = new ArrayList<>();
		for(String string: ret) {
			lst.add(getUserIdFromLogin(string));
		}
		return lst;
	}

	/**
	 * Expands a CRC code into collectivity keys: the CRC code itself for ETAT, followed by every
	 * IDCOLL whose CODIC starts with one of the departments linked to that CRC.
	 */
	protected List<String> getCollectivitesFromCRC(String crcCode) {
		ArrayList<String> ret = new ArrayList<>();
		switch (target) {
		case SPL:
			// TODO SPL part
			break;
		case ETAT:
			// For SPL nothing is added at this step, so the result holds only what the queries
			// below find.
			ret.add(crcCode);
			break;

		default:
			break;
		}

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = PoolManager.getInstance().getConnection();
			// get rang base on CRC
			ps = con.prepareStatement("SELECT DISTINCT DEPT_CODE FROM CRC_REFERENTIEL WHERE CRC_MAIL=?");
			ps.setString(1, crcCode);
			rs = ps.executeQuery();
			// Departments are collected first so the second query can be built with one
			// placeholder per department.
			ArrayList<String> depts = new ArrayList<>();
			while(rs.next()) {
				depts.add(rs.getString(1));
			}
			rs.close(); rs = null;
			ps.close();ps = null;
			
			// Without departments the result stays as built above, so an ETAT target still yields
			// the CRC code alone.
			if(depts.isEmpty()) {
				return ret;
			}
			// With departments "13" and "84" the loop gives "CODIC LIKE ? OR CODIC LIKE ? OR " and
			// removing the last 4 characters strips the trailing " OR ", leaving "CODIC LIKE ? OR
			// CODIC LIKE ?".
			StringBuilder sb = new StringBuilder();
			for(int i=0; i<depts.size(); i++) {
				sb.append("CODIC LIKE ? OR ");
			}
			for(int i=0; i<4; i++) {
				sb.deleteCharAt(sb.length()-1);
			}
			ps = con.prepareStatement("SELECT DISTINCT IDCOLL FROM REF_COLL_SPL_COLLECTIVITESSPL_COLL_IX WHERE "+ sb.toString());
			for(int i=0; i<depts.size(); i++) {
				// Each department becomes a prefix pattern, so "13" matches every CODIC beginning
				// with 13.
				ps.setString(i+1, depts.get(i)+"%");
			}
			rs = ps.executeQuery();
			while(rs.next()) {
				ret.add(rs.getString(1));
			}
		} catch(SQLException sqlEx) {
			// Unlike the user lookups, a database error here is only logged and whatever was
			// gathered so far is returned.
			logger.error("getCollectivitesFromCRC:", sqlEx);
		} finally {
			if(rs != null) { try{rs.close();} catch(SQLException sqlEx) {} } 
			if(ps != null) { try{ps.close();} catch(SQLException sqlEx) {} } 
			if(con != null) { PoolManager.getInstance().releaseConnection(con); } 
		}
		return ret;
	}
	

	/**
	 * Applies one line to its users: with "Tous" every id in AUTH_UTILISATEUR is handled,
	 * otherwise only the ids collected in users.
	 */
	private void doGrants(UsersToSet users, CollectivitesToSet collectivites, DocumentsToSet documents, String profil, String action) {
			if(users.all) {
				Connection con = null;
				PreparedStatement ps = null;
				ResultSet rs = null;
				try {
					con = PoolManager.getInstance().getConnection();
					ps = con.prepareStatement("SELECT UTI_ID FROM AUTH_UTILISATEUR");
					rs = ps.executeQuery();
					while(rs.next()) {
						// This connection stays borrowed with its result set open while each
						// grantsUser call borrows a second one from the pool.
						grantsUser(rs.getLong(1), collectivites, documents, profil, action);
					}
				} catch(SQLException sqlEx) {
					logger.error("doGrants:", sqlEx);
					// Rethrown so parseLine writes a KO ack; users already handled before the
					// error keep their changes.
					throw new RuntimeException(sqlEx);
				} finally {
					if(rs != null) {
						try{ rs.close(); rs = null; }catch(SQLException sqlEx) {}
					}
					if(ps != null) {
						try{ ps.close(); ps = null; }catch(SQLException sqlEx) {}
					}
					if(con != null) {
						PoolManager.getInstance().releaseConnection(con); con = null;
					}
				}
				
			} else {
				for(Long user: users.users) {
					grantsUser(user, collectivites,documents, profil, action);
				}
			}

		
	}

	/**
	 * Runs the removals ("F") or additions (any other action, which checkLineFormat limits to "O")
	 * for one user, each statement executed on its own on one pooled connection.
	 */
	private void grantsUser(Long user, CollectivitesToSet collectivites, DocumentsToSet documents, String profil,
			String action) {
		Connection con = null;
		PreparedStatement ps = null, ps2 = null;
		ResultSet rs = null;
		try {
			con = PoolManager.getInstance().getConnection();
			if("F".equals(action)) {
				if(collectivites != null) {
					// suppression des habilitations sur les collectivités
					if(collectivites.all) {
						// Removing "Tous" collectivities deletes every AUTH_HAB_COL row of the
						// user and also clears the UTI_ALL_COL flag.
						ps = con.prepareStatement("DELETE FROM AUTH_HAB_COL WHERE UTI_ID=?");
						ps.setLong(1, user);
						ps.executeUpdate();
						ps.close();
						ps = con.prepareStatement("UPDATE AUTH_UTILISATEUR SET UTI_ALL_COL=0 WHERE UTI_ID=?");
						ps.setLong(1, user);
						ps.executeUpdate();
						ps.close(); ps=null;
					} else {						
						// One prepared delete is reused per listed collectivity; keys the user
						// does not hold simply delete nothing.
						ps = con.prepareStatement("DELETE FROM AUTH_HAB_COL WHERE UTI_ID=? AND COL_CLEF=?");
						ps.setLong(1, user);
						for(String coll: collectivites.collectivites) {
							ps.setString(2, coll);
							ps.executeUpdate();
						}
						ps.close(); ps=null;
					}
				}
				if(profil != null) {
					// The profile link is removed for the given code; an empty code matches a
					// PRF_CODE equal to the empty string only.
					ps=con.prepareStatement("DELETE FROM AUTH_UTI_PRF WHERE UTI_ID=? AND PRF_CODE=?");
					ps.setLong(1, user);
					ps.setString(2, profil);
					ps.executeUpdate();
					ps.close(); ps=null;
				}
				if(documents != null) {
					if(documents.all) {
						// Same pattern as collectivities: all AUTH_HAB_DOC rows go and the
						// UTI_ALL_DOC flag is cleared.
						ps = con.prepareStatement("DELETE FROM AUTH_HAB_DOC WHERE UTI_ID=?");
						ps.setLong(1, user);
						ps.executeUpdate();
						ps.close();
						ps = con.prepareStatement("UPDATE AUTH_UTILISATEUR SET UTI_ALL_DOC=0 WHERE UTI_ID=?");
						ps.setLong(1, user);
						ps.executeUpdate();
						ps.close(); ps=null;
					} else {						
						ps = con.prepareStatement("DELETE FROM AUTH_HAB_DOC WHERE UTI_ID=? AND DOC_CODE=?");
						ps.setLong(1, user);
						for(String docId: documents.documents) {
							ps.setString(2, docId);
							ps.executeUpdate();
						}
						ps.close(); ps=null;
					}
				}

			} else {
				// creation de droits				
				if(collectivites.all) {
					// Granting "Tous" only sets the UTI_ALL_COL flag; existing AUTH_HAB_COL rows
					// are left as they are.
					ps = con.prepareStatement("UPDATE AUTH_UTILISATEUR SET UTI_ALL_COL=1 WHERE UTI_ID=?");
					ps.setLong(1, user);
					ps.executeUpdate();
					ps.close(); ps=null;
				} else {					
					// Each key is checked with ps2 before inserting with ps, so repeating a line
					// does not add duplicate rows.
					ps2=con.prepareStatement("SELECT 1 FROM AUTH_HAB_COL WHERE UTI_ID=? AND COL_CLEF=?");
					ps = con.prepareStatement("INSERT INTO AUTH_HAB_COL (UTI_ID, TID_CODE, COL_CLEF) VALUES (?,?,?)");
					ps2.setLong(1, user);
					ps.setLong(1, user);
					// The key type depends on the target: CODIC for ETAT and SIRET for SPL.
					ps.setString(2, target == TARGETS.ETAT ? "CODIC": "SIRET");
					for(String coll: collectivites.collectivites) {
						ps2.setString(2, coll);
						rs = ps2.executeQuery();
						if(!rs.next()) {
							ps.setString(3, coll);
							ps.executeUpdate();
						}
						rs.close(); rs = null;
					}
					ps2.close(); ps2 = null;
					ps.close(); ps = null;
				}
				
				// The profile is added only when UTI_ALL_FONC is 0 and a profile is given. A user with
				// that flag set, or with no row, gets no AUTH_UTI_PRF entry.
				ps = con.prepareStatement("SELECT UTI_ALL_FONC FROM AUTH_UTILISATEUR WHERE UTI_ID=?");
				ps.setLong(1, user);
				rs = ps.executeQuery();
				if(rs.next()) {
					if(rs.getInt(1) == 0 && profil.length() > 0) {
						rs.close(); rs = null;
						ps.close(); ps = null;

						ps = con.prepareStatement("SELECT 1 FROM AUTH_UTI_PRF WHERE UTI_ID=? AND PRF_CODE=?");
						ps.setLong(1, user);
						ps.setString(2, profil);
						rs  = ps.executeQuery();
						if(!rs.next()) {
							rs.close(); rs = null;
							ps.close(); ps = null;
							
							ps = con.prepareStatement("INSERT INTO AUTH_UTI_PRF (UTI_ID, PRF_CODE) VALUES (?,?)");
							ps.setLong(1, user);
							ps.setString(2, profil);
							ps.executeUpdate();
						} else {
							rs.close(); rs = null;
						}
					}
				} else {
					rs.close(); rs = null;
				}
				ps.close(); ps = null;
				
				// Documents follow the same pattern: the UTI_ALL_DOC flag for "Tous", otherwise an
				// insert for each code not yet present.
				if(documents.all) {
					ps = con.prepareStatement("UPDATE AUTH_UTILISATEUR SET UTI_ALL_DOC=1 WHERE UTI_ID=?");
					ps.setLong(1, user);
					ps.executeUpdate();
					ps.close(); ps=null;
				} else {					
					ps2=con.prepareStatement("SELECT 1 FROM AUTH_HAB_DOC WHERE UTI_ID=? AND DOC_CODE=?");
					ps = con.prepareStatement("INSERT INTO AUTH_HAB_DOC (UTI_ID, DOC_CODE) VALUES (?,?)");
					ps2.setLong(1, user);
					ps.setLong(1, user);
					for(String docId: documents.documents) {
						ps2.setString(2, docId);
						rs = ps2.executeQuery();
						if(!rs.next()) {
							ps.setString(2, docId);
							ps.executeUpdate();
						}
						rs.close(); rs = null;
					}
					ps2.close(); ps2 = null;
					ps.close(); ps = null;
				}
			}
			
		} catch(SQLException sqlEx) {
			logger.error("grantsUser:", sqlEx);
			// Rethrown as a RuntimeException so that doGrants stops and parseLine acknowledges the
			// line as KO.
			throw new RuntimeException(sqlEx);
		} finally {
			if(rs != null) { try{rs.close(); rs = null; }catch(SQLException sqlEx) {}  }
			if(ps2 != null) { try{ps2.close(); ps2 = null; }catch(SQLException sqlEx) { } }
			if(ps != null) { try{ps.close(); ps = null; }catch(SQLException sqlEx) {} }
			if(con != null) { PoolManager.getInstance().releaseConnection(con); con = null; }
		}
	}

	/**
	 * Returns the id of the user with this login, creating the user when no row exists yet.
	 */
	private Long getUserIdFromLogin(String login) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = PoolManager.getInstance().getConnection();
			ps = con.prepareStatement("SELECT UTI_ID FROM AUTH_UTILISATEUR WHERE UTI_LOGIN=?");
			ps.setString(1, login);
			rs = ps.executeQuery();
			if(rs.next()) {
				// The finally block still runs on this return, closing the result set and
				// statement and releasing the connection.
				return rs.getLong(1);
			} else {
				rs.close();
				ps.close();
				// A new user starts active with no global function, document or collectivity flags
				// set.
				ps = con.prepareStatement("INSERT INTO AUTH_UTILISATEUR (UTI_LOGIN, UTI_ACTIF, UTI_ALL_FONC, UTI_ALL_DOC, UTI_ALL_COL) VALUES (?,1,0,0,0)");
				ps.setString(1, login);
				ps.executeUpdate();
				ps.close();
				
				// The id is read back as the highest UTI_ID for this login, which the row inserted
				// just above ensures exists.
				ps = con.prepareStatement("SELECT MAX(UTI_ID) FROM AUTH_UTILISATEUR WHERE UTI_LOGIN=?");
				ps.setString(1, login);
				rs = ps.executeQuery();
				long userId = 0L;
				if(rs.next()) {
					userId = rs.getLong(1);
				}
				rs.close();
				ps.close();
				// Each user created here also gets the CONNECT profile.
				ps = con.prepareStatement("INSERT INTO AUTH_UTI_PRF (UTI_ID,PRF_CODE) VALUES (?,'CONNECT')");
				ps.setLong(1, userId);
				ps.executeUpdate();
				ps.close();
				
				return userId;
			}
		} catch(SQLException sqlEx) {
			logger.error("grantsUser:", sqlEx);
		} finally {
			if(rs != null) { try{rs.close(); rs = null; }catch(SQLException sqlEx) { } }
			if(ps != null) { try{ps.close(); ps = null; }catch(SQLException sqlEx) { } }
			if(con != null) { PoolManager.getInstance().releaseConnection(con);   con = null; }
		}
		
		// Reached only after a database error, which is reported to the caller.
		throw new RuntimeException("getUserIdFromLogin: " + login);
	}

	/**
	 * Parses column 2: a comma-separated list of logins, CRC codes prefixed with "@", or "Tous".
	 */
	private class UsersToSet {
		boolean all = false;
		ArrayList<Long> users = null;
		public UsersToSet(String spec){
			users = new ArrayList<>();
			String [] items = spec.split(",");
			for(String item: items) {
				// "Tous" anywhere wins: "u1,Tous,u2" gives all=true and an empty list, though
				// users resolved before it, such as u1, may already have been created.
				if(TOUS.equals(item)) {
					all = true;
					users.clear();
					return;
				}
				// A leading "@" marks a CRC code expanded through LDAP; any other non-empty item is a login.
				if(item.startsWith("@")) {
					users.addAll(getUsersFromCRC(item.substring(1)));
				} else if(item.length() > 0) {
					users.add(getUserIdFromLogin(item));
				}
			}
		}
	}
	/**
	 * Parses column 3 the same way as users, except that plain items are kept as keys without any
	 * lookup.
	 */
	private class CollectivitesToSet {
		private boolean all;
		private ArrayList<String> collectivites = new ArrayList<>();
		public CollectivitesToSet(String spec) {
			String [] items = spec.split(",");
			for(String item: items) {
				if(TOUS.equals(item)) {
					all = true;
					collectivites.clear();;
					return ;
				}
				if(item.indexOf('@') ==0) {
					// A CRC item expands to the keys found by getCollectivitesFromCRC; a database
					// error there only shrinks the list.
					collectivites.addAll(getCollectivitesFromCRC(item.substring(1)));
				} else if(item.length() > 0) {					
					collectivites.add(item);
				}
			}
		}
		
		
	}
	
	/**
	 * Parses column 4 into a sorted set of document codes.
	 */
	private class DocumentsToSet {
		private boolean all = false;
		private TreeSet<String> documents  = null;
		public DocumentsToSet(String spec) {
			documents = new TreeSet<>();
			String [] items = spec.split(",");
			for(String item: items) {
				if(TOUS.equals(item)) {
					all = true;
					documents.clear();
					return ;
				}
				// Some known names expand to two codes, for example "compteGestion" adds both
				// "compteGestion" and "cg-colloc"; the set keeps each code once even when names
				// repeat.
				if("compteGestion".equals(item)) {
					documents.add("compteGestion");
					documents.add("cg-colloc");
				} else if("documentPaye".equals(item)) {
					documents.add("documentPaye");
					documents.add("cfg-paye");
				} else if("compteGestionEtat".equals(item)) {
					documents.add("compteGestionEtat");
					documents.add("cg-etat");
				} else if("DocumentRapport".equals(item)) {
					documents.add("DocumentRapport");
					documents.add("rapport");
				}else if("PES_Aller".equals(item)) {
					documents.add("PES_Aller");
					documents.add("pes-aller");
				}
				else if(item.length() > 0) {					
					// Any other non-empty item is kept as given, so an unknown name becomes a
					// document code as is.
					documents.add(item);
				}
			}
		}
		
		
	}

}

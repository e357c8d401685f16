package fr.quanenix.finances.dgfip.obmevo.batch.chaineimport.impdroit;

import fr.quanenix.finances.dgfip.utils.QueryProvider;
import fr.quanenix.finances.dgfip.obmevo.batch.Batch;
import fr.quanenix.finances.dgfip.obmevo.batch.suivi.Traitement;
import fr.quanenix.finances.dgfip.obmevo.common.Scramble;
import fr.quanenix.finances.dgfip.obmevo.data.DataConfigurationException;
import fr.quanenix.finances.dgfip.obmevo.data.DataImpl;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.data.impl.pool.PoolManager;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.JdbcUtils;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.PStmtBinder;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.RowMapper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Batch de synchronisation du référentiel utilisateur Obmevo avec AD
 */
public class ActiveDirectorySynchronizer extends Batch {
	
	/** Logger */
	private static final Logger logger = Logger.getLogger(ActiveDirectorySynchronizer.class);
	/** Nom du batch */
	private static final String BATCH_NAME = "ActiveDirectorySynchronizer";
	
	// Constantes LDAP
	private static final String AD_LDAP_SECURITY_AUTHENTICATION = "simple";
	private static final String AD_LDAP_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
	
	// PROPERTIES
	private static final String AD_URL_PROP = "ad.url"; 
	private static final String AD_USERNAME_PROP = "ad.user";
	private static final String AD_PASSWORD_PROP = "ad.password";
	private static final String AD_BASE_DN_PROP = "ad.baseDn";
	private static final String AD_RESULT_PAGE_SIZE_PROP = "ad.resultPageSize";
	private static final String SYNC_FULL_PROP = "sync.full";
	
	// AD FILTERS
	private static final String LDAP_FILTER_USER_NOT_OBMEVO  = "(&(objectClass=user)(!(|(memberOf={:mainAdminDN})"
																		+ "(memberOf={:delegatedAdminDN})"
																		+ "(memberOf={:userDN}))))";
	private static final String LDAP_FILTER_ALL_USER = "(&(objectClass=user)(|(memberOf={:mainAdminDN})"
																		+ "(memberOf={:delegatedAdminDN})"
																		+ "(memberOf={:userDN})))";
	private static final String LDAP_FILTER_USER_FROM_LAST_SYNC = "(&(objectClass=user)(whenChanged>={:lastSync})(|(memberOf={:mainAdminDN})"
																		+ "(memberOf={:delegatedAdminDN})"
																		+ "(memberOf={:userDN})))";
	
	// LDAP TOKENS
	private static final String LDAP_LAST_SYNC_TOKEN = "{:lastSync}";
	private static final String LDAP_MAIN_ADMIN_DN_TOKEN = "{:mainAdminDN}";
	private static final String LDAP_DELEGATED_ADMIN_DN_TOKEN = "{:delegatedAdminDN}";
	private static final String LDAP_USER_DN_TOKEN = "{:userDN}";
	
	// PARAMETRAGE OBMEVO
	private static final String PARAMETER_AD_LAST_SYNC = "AD_LAST_SYNC";
	private static final String PARAMETER_AD_MAIN_ADMIN_DN = "AD_ADMIN_CENTRAL_DN";
	private static final String PARAMETER_AD_DELEGATED_ADMIN_DN = "AD_ADMIN_DELEG_DN";
	private static final String PARAMETER_AD_USER_DN = "AD_UTILISATEUR_DN";
	private static final String XEM_MAIN_ADMIN_PROFILE = "AdminCentral";
	private static final String XEM_DELEGATED_ADMIN_PROFILE = "AdminDelegue";
	private static final String XEM_USER_PROFILE = "Utilisateur";
	
	/** Traitement pour le suivi */
	private final Traitement traitement = new Traitement(ActiveDirectorySynchronizer.class, BATCH_NAME);
	
	// Informations de connexion AD
	private Hashtable adEnvConf;
	/** QueryProvider pour les requêtes SQL multi-plateformes */
	private QueryProvider queryProvider;
	// LDAP
	/** Filtre pour ignorer les utilisateurs non-xémélios */
	private String ldapFilterUserNotObmevo;
	/** Filtre pour tout synchroniser */
	private String ldapFilterAllUser;
	/** Filtre pour synchroniser les utilisateurs modifiés depuis la dernière synchronisation */
	private String ldapFilterAllUserFromLastSync;
	/** Base DN de l'annuaire AD */
	private String adBaseDn;
	// Profils Obmevo
	private String mainAdminDn;
	private String delegAdminDn;
	private String userDn;
	/** Taille des pages résultat AD */
	private Integer resultPageSize;
	/** Indique si la synchronisation doit être complète ou pas */
	private Boolean fullSync;
	
	/**
	 * Constructeur
	 * @param args arguments
	 */
	public ActiveDirectorySynchronizer(String[] args) {
		super(args);
	}
	
	/** {@inheritDoc} */
	protected void initialize() throws Exception {
		String adURL = getProps().getProperty(AD_URL_PROP);
		String adUser = getProps().getProperty(AD_USERNAME_PROP);
		String adPassword = Scramble.unScramblePassword(getProps().getProperty(AD_PASSWORD_PROP));
		String adResultPageSize = getProps().getProperty(AD_RESULT_PAGE_SIZE_PROP);
		String adFullSync = getProps().getProperty(SYNC_FULL_PROP);
		adBaseDn = getProps().getProperty(AD_BASE_DN_PROP);
		// The page size defaults to 100 when the property is missing or empty. A non-numeric value
		// throws NumberFormatException and stops initialization.
		resultPageSize = StringUtils.isEmpty(adResultPageSize) ? 100 : Integer.parseInt(adResultPageSize);
		// Boolean.valueOf gives true only for "true", ignoring case. Any other value means
		// incremental sync.
		fullSync = StringUtils.isEmpty(adFullSync) ? false : Boolean.valueOf(adFullSync);
		
		logger.debug("LDAP - url=" + adURL + " - user=" + adUser);
		
		// Environnement de connexion AD
		adEnvConf = new Hashtable();
		adEnvConf.put(Context.INITIAL_CONTEXT_FACTORY, AD_LDAP_CONTEXT_FACTORY);
		adEnvConf.put(Context.PROVIDER_URL, adURL);
		adEnvConf.put(Context.SECURITY_AUTHENTICATION, AD_LDAP_SECURITY_AUTHENTICATION);
		adEnvConf.put(Context.SECURITY_PRINCIPAL, adUser);
		adEnvConf.put(Context.SECURITY_CREDENTIALS, adPassword);
		adEnvConf.put(Context.REFERRAL, "follow");
		adEnvConf.put("java.naming.ldap.attributes.binary", "objectGUID");
		
		// TEST d'initialisation : on verifie que l'URL est bonne et on ne fait rien d'autre si l'environnement n'est pas bon 
		logger.debug("Test d'initialisation du DirContext AD");
		// Opening and closing a context here makes a bad URL or bad credentials fail during
		// initialization, before any database work.
		InitialLdapContext adContext = new InitialLdapContext(adEnvConf, null);
		adContext.close();
		
		// Construction des filtres
		logger.debug("Construction des filtres");
		DataImpl dataLayer = DataLayerManager.getImplementation();
		mainAdminDn = dataLayer.getParameterValue(PARAMETER_AD_MAIN_ADMIN_DN);
		delegAdminDn = dataLayer.getParameterValue(PARAMETER_AD_DELEGATED_ADMIN_DN); 
		userDn = dataLayer.getParameterValue(PARAMETER_AD_USER_DN);
		ldapFilterAllUser = buildFilter(LDAP_FILTER_ALL_USER, mainAdminDn, delegAdminDn, userDn);
		ldapFilterAllUserFromLastSync = buildFilter(LDAP_FILTER_USER_FROM_LAST_SYNC, mainAdminDn, delegAdminDn, userDn);
		ldapFilterUserNotObmevo = buildFilter(LDAP_FILTER_USER_NOT_OBMEVO, mainAdminDn, delegAdminDn, userDn);
		
		// Query provider
		logger.debug("Inistialisation du QueryProvider");
		String queryFileName = dataLayer.getLayerName() + "-queries.properties";
		// The query file is chosen by data layer name and resolved next to this class. A layer
		// named "abc" reads "abc-queries.properties".
		queryProvider = new QueryProvider(getClass().getResource(queryFileName));
	}
	
	@Override
	protected void doProcess() throws Exception {
		// A second concurrent run does nothing except record a summary.
		if(checkNotRunning()) {
			// Ouverture des connexions base et AD
			PoolManager pool = PoolManager.getInstance();
			Connection connection = null;
			LdapContext adContext = null;
			long newUserSyncCount =  0;
			long updatedUserSyncCount = 0;
			long noneUserSyncCount = 0;
			long deletedUserSyncCount = 0;
			
			try {
				connection = pool.getConnection();
				adContext = new InitialLdapContext(adEnvConf, null);
				NamingEnumeration usersToSynchronize;
				DataImpl dataLayer = DataLayerManager.getImplementation();
				
				String lastSyncDtFmt = dataLayer.getParameterValue(PARAMETER_AD_LAST_SYNC);
				// With no recorded last sync, or when sync.full is true, every member of the three
				// groups is read. Otherwise only entries whose whenChanged is at or after the
				// stored time are read.
				String filter = lastSyncDtFmt == null || fullSync ? ldapFilterAllUser : ldapFilterAllUserFromLastSync;
				// The directory's own clock is read before any user is processed, and that value
				// is stored as the next last sync time. Entries changed while this run is going on
				// are therefore picked up again next time. It is read before the paging control is
				// set on the context.
				String adCurrentTime = getActiveDirectoryCurrentTime(adContext);
	
				logger.info("Dernière synchronisation LDAP effectuée le : " + lastSyncDtFmt);
				
				// Synchronisation des utilisateurs depuis AD
				connection.setAutoCommit(false);
				// Envoi de la requête de pagination à AD
				adContext.setRequestControls(new Control[]{ new PagedResultsControl(resultPageSize, true) }); 
				
				long startTime = System.currentTimeMillis();
				// One getAdUsers call returns one page. ldapNextPage must run after the page's
				// enumeration is fully read and closed, because the response cookie is only
				// available then.
				do {
					usersToSynchronize = getAdUsers(adContext, filter, lastSyncDtFmt);
					
					try {
						// Entries are read lazily, so hasMore can throw while a page is being
						// read. The finally block still closes the enumeration.
						while (usersToSynchronize != null && usersToSynchronize.hasMore()) {
							SearchResult adData = (SearchResult)usersToSynchronize.next();
							Attributes attributes = adData.getAttributes();
							
							// Si l'utilisateur ne possède pas de login, il est ignoré [sync]
							if(attributes.get("userPrincipalName") == null) {
								logger.warn("Utilisateur sans login ignoré [sync] : " + attributes.toString());
								continue;
							}
							
							// Synchronisation utilisateur
							ActiveDirectoryUser adUser = new ActiveDirectoryUser(attributes);
							logger.debug("Synchronisation utilisateur : " + adUser.getLogin());
							
							// Profiles are rebuilt only when the user row was actually written.
							switch(synchronizeUser(connection, adUser)) {
								case INSERT:
									updateUserProfiles(connection, adUser);
									newUserSyncCount++;
								break;
								
								case UPDATE:
									updateUserProfiles(connection, adUser);
									updatedUserSyncCount++;
								break;
								
								case NONE:
									logger.warn("'" + adUser.getLogin() + "' non-synchronisé");
									noneUserSyncCount++;
								break;
							}
						}
						
					} finally {
						if(usersToSynchronize != null) {
							usersToSynchronize.close();
						}
					}
				} while(ldapNextPage(adContext));
				
				// Suppression des utilisateurs qui n'appartiennent plus aux groupes Xémélios
				do {
					// The filter has no lastSync token, so null leaves it unchanged.
					usersToSynchronize = getAdUsers(adContext, ldapFilterUserNotObmevo, null);
					
					try {
						while(usersToSynchronize != null && usersToSynchronize.hasMore()) {
							SearchResult adData = (SearchResult)usersToSynchronize.next();
							Attributes attributes = adData.getAttributes();
							
							// Si l'utilisateur ne possède pas de login, il est ignoré [unsync]
							if(attributes.get("userPrincipalName") == null) {
								logger.warn("Utilisateur sans login ignoré [unsync] : " + attributes.toString());
								continue;
							}

							ActiveDirectoryUser adUser = new ActiveDirectoryUser(attributes);
							Long userId = getUserIdFromGuid(connection, adUser.getGuid());
							
							// Only accounts already known by GUID are removed. Non-members that
							// were never imported are skipped silently.
							if(userId != null) {
								unsynchronizeUser(connection, userId);
								deletedUserSyncCount++;
							}
						}
					} finally {
						if(usersToSynchronize != null) {
							usersToSynchronize.close();
						}
					}
				} while(ldapNextPage(adContext));
				
				// Mise à jour de la date de dernière synchronisation
				updateLastSyncParameter(adCurrentTime);
				connection.commit();
				
				long endTime = System.currentTimeMillis();
				// "%.2g" keeps two significant digits. 12.345 s prints "12", and 1234.5 s prints
				// "1.2e+03".
				logger.info("Synchronisation AD : " + String.format("%.2g", (endTime - startTime) / 1000.0) + " s");
				
				// Calcul du périmètre des utilisateurs (une transaction par utilisateur)
				startTime = System.currentTimeMillis();
				buildUserScopes(connection);
				connection.commit();
				
				
				endTime = System.currentTimeMillis();
				logger.info("Calcul des périmètres utilisateurs : " + String.format("%.2g", (endTime-startTime) / 1000.0) + " s");
				
			} catch(Throwable t) {
				logger.error("Synchonisation LDAP", t);
				throw (t instanceof Exception) ? (Exception) t : new Exception(t);
			} finally {
				logger.info("Fin de la synchronisation LDAP : " 
											+ newUserSyncCount + " utilisateurs créés, "
											+ updatedUserSyncCount + " mis à jour, "
											+ noneUserSyncCount + " non-synchronisés, "
											+ deletedUserSyncCount + " supprimés");
				// The lock is released before rollback, so an exception from rollback cannot leave
				// the batch locked.
				clearLock();
				// After a successful run everything is already committed and nothing is undone.
				// After a failure, which is logged and rethrown, this drops the uncommitted user changes.
				try {
					if(connection != null && !connection.getAutoCommit()) connection.rollback();
				} finally {
					try {
						pool.releaseConnection(connection);
					} finally {
						if(adContext != null) adContext.close();
					}
				}
			}
		} else {
			traitement.setResume("Dejà en cours d'execution");
		}
		
		// The end time is recorded whether the run went ahead or was refused.
		traitement.setEnd(System.currentTimeMillis());
	}
	
	/**
	 * Récupère les utilisateurs AD
	 * @param adContext {@link DirContext} AD
	 * @param filter {@link String} filtre
	 * @param syncDate {@link String} date de dernière synchronisation 
	 * @return {@link NamingEnumeration} utilisateurs
	 * @throws NamingException
	 */
	protected NamingEnumeration<?> getAdUsers(DirContext adContext, String filter, String syncDate) throws NamingException {
		SearchControls searchCtrl = new SearchControls();
		searchCtrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
		return adContext.search(adBaseDn, buildLastSyncFilter(filter, syncDate), searchCtrl);
	}
	
	/**
	 * Récupère les éléments de la page LDAP suivante s'il y en a une
	 * @param adContext {@link LdapContext}
	 * @return {@link boolean} <code>true</code> si d'autres page sont disponibles, false sinon
	 * @throws NamingException
	 * @throws IOException
	 */
	protected boolean ldapNextPage(LdapContext adContext) throws NamingException, IOException {
		// Starts as null, so a response without a paging control ends the loop.
		byte[] cookie = null;
		
		// Parcours de controles de la réponse
	    Control[] controls = adContext.getResponseControls();
	    
	    if (controls != null) {
	    	for (int i = 0; i < controls.length; i++) {
	    		if (controls[i] instanceof PagedResultsResponseControl) {
	    			PagedResultsResponseControl prrc = (PagedResultsResponseControl)controls[i];
	    			cookie = prrc.getCookie();
	    		}
	    	}
	    }

	    // Préparation de la requête de la page suivante
	    adContext.setRequestControls(new Control[]{new PagedResultsControl(resultPageSize, cookie, true)});
	    
	    // JNDI returns a null cookie once the server has no more entries.
	    return (cookie != null);
	}
	
	/**
	 * Synchronise un utilisateur avec la base de données
	 * 
	 * @param connection {@link Connection} base de données
	 * @param adUser {@link ActiveDirectoryUser} utilisateur AD
	 * @return {@link SyncType} type de synchronisation
	 * @throws SQLException
	 */
	protected SyncType synchronizeUser(Connection connection, ActiveDirectoryUser adUser) throws SQLException {
		Long userId = getUserIdFromGuid(connection, adUser.getGuid());
		// Users are matched by GUID, not by login, so a login renamed in AD updates the same row.
		// NONE means the insert did not touch exactly one row, or the update touched none.
		return userId == null ? (insertObmevoUser(connection, adUser) ? SyncType.INSERT : SyncType.NONE)
												: (updateObmevoUser(connection, adUser)  ? SyncType.UPDATE : SyncType.NONE);
	}
	
	/**
	 * Supprime toutes les dépendances utilisateur Xémélios<br/>
	 * Profils ---- documents ---- collectivités ---- utilisateur
	 * @param connection {@link Connection} base de données
	 * @param userId {@link Long} identifiant utilisateur
	 * @throws SQLException
	 */
	protected void unsynchronizeUser(Connection connection, Long userId) throws SQLException {
		String cleanProfiles = queryProvider.getQuery("unsynchronizeUser.cleanProfiles");
		String cleanDocuments = queryProvider.getQuery("unsynchronizeUser.cleanDocuments");
		String cleanCollectivites = queryProvider.getQuery("unsynchronizeUser.cleanCollectivites");
		String deleteUser = queryProvider.getQuery("unsynchronizeUser.deleteUser");
		
		PStmtBinder.SimplePStmtBinderBuilder binder = new PStmtBinder.SimplePStmtBinderBuilder();
		binder.add(userId);
		JdbcUtils.executeUpdate(connection, cleanProfiles, binder.toPStmtBinder());
		JdbcUtils.executeUpdate(connection, cleanDocuments, binder.toPStmtBinder());
		// Dependent rows are deleted before the user row; keep this order. All four statements
		// bind only the user id.
		JdbcUtils.executeUpdate(connection, cleanCollectivites, binder.toPStmtBinder());
		JdbcUtils.executeUpdate(connection, deleteUser, binder.toPStmtBinder());
	}
	
	/**
	 * Retourne l'identifiant d'un utilisateur
	 * @param connection {@link Connection} base de données
	 * @param login login de l'utilisateur
	 * @return {@link Long} identifiant utilisateur
	 * @throws SQLException
	 */
	protected Long getUserIdFromLogin(Connection connection, String login) throws SQLException {
		String getUserIdQuery = queryProvider.getQuery("getUserIdFromLogin");
		PStmtBinder.SimplePStmtBinderBuilder binder = new PStmtBinder.SimplePStmtBinderBuilder();
		binder.add(login);
		return (Long)JdbcUtils.queryObject(connection, getUserIdQuery, new RowMapper.ColToLongRowMapper(), binder.toPStmtBinder());
	}
	
	/**
	 * Retourne l'identifiant d'un utilisateur
	 * @param connection {@link Connection} base de données
	 * @param guid Identifiant GUID Active Directory
	 * @return {@link Long} identifiant utilisateur
	 * @throws SQLException
	 */
	protected Long getUserIdFromGuid(Connection connection, String guid) throws SQLException {
		String getUserIdQuery = queryProvider.getQuery("getUserIdFromGuid");
		PStmtBinder.SimplePStmtBinderBuilder binder = new PStmtBinder.SimplePStmtBinderBuilder();
		binder.add(guid);
		return (Long)JdbcUtils.queryObject(connection, getUserIdQuery, new RowMapper.ColToLongRowMapper(), binder.toPStmtBinder());
	}
	
	/**
	 * Insère un utilisateur Active Directory dans la base de données Xémélios
	 * @param connection {@link Connection} base de données
	 * @param adUser {@link ActiveDirectoryUser}
	 * @return {@link boolean} <code>true</code> si l'insertion fonctionne, false sinon
	 * @throws SQLException
	 */
	protected boolean insertObmevoUser(Connection connection, ActiveDirectoryUser adUser) throws SQLException {
		String query = queryProvider.getQuery("insertObmevoUser");
		PStmtBinder.SimplePStmtBinderBuilder binder = new PStmtBinder.SimplePStmtBinderBuilder();
		binder.add(adUser.getGuid());
		binder.add(adUser.getLogin());
		binder.add(adUser.getFirstName());
		binder.add(adUser.getName());
		// Stored as 1 or 0.
		binder.add(adUser.isEnabled() ? 1 : 0);
		binder.add(adUser.getCompany());
	
		// An insert succeeds only when exactly one row is affected, while an update accepts any
		// positive count.
		return JdbcUtils.executeUpdate(connection, query, binder.toPStmtBinder()).getCountUpdated() == 1;
	}
	
	/**
	 * Met à jour un utilisateur dans la base de données
	 * @param connection {@link Connection} base de données
	 * @param adUser {@link ActiveDirectoryUser}
	 * @return {@link boolean} <code>true</code> si la mise à jour fonctionne, false sinon
	 * @throws SQLException
	 */
	protected boolean updateObmevoUser(Connection connection, ActiveDirectoryUser adUser) throws SQLException {
		String query = queryProvider.getQuery("updateObmevoUser");
		PStmtBinder.SimplePStmtBinderBuilder binder = new PStmtBinder.SimplePStmtBinderBuilder();
		binder.add(adUser.getLogin());
		binder.add(adUser.getFirstName());
		binder.add(adUser.getName());
		binder.add(adUser.isEnabled() ? 1 : 0);
		binder.add(adUser.getCompany());
		// The GUID is bound last; binding order must match the placeholders in updateObmevoUser
		// in the query file.
		binder.add(adUser.getGuid());
		
		return JdbcUtils.executeUpdate(connection, query, binder.toPStmtBinder()).getCountUpdated() > 0;
	}
	
	/**
	 * Met à jour les profils Xémélios en fonction des groupes Active Directory auxquels
	 * appartient un utilisateur
	 * @param connection {@link Connection} base de données
	 * @param adUser {@link ActiveDirectoryUser}
	 * @throws SQLException
	 */
	protected void updateUserProfiles(Connection connection, ActiveDirectoryUser adUser) throws SQLException {
		String mainAdminAllPower = queryProvider.getQuery("updateUserProfiles.allPower");
		String cleanQuery = queryProvider.getQuery("updateUserProfiles.clean");
		String fillQuery = queryProvider.getQuery("updateUserProfiles.insertProfiles");
		// The id is looked up again so that a row just inserted in this same uncommitted
		// transaction is found.
		Long userId = getUserIdFromGuid(connection, adUser.getGuid());
		PStmtBinder.SimplePStmtBinderBuilder binder = new PStmtBinder.SimplePStmtBinderBuilder();
		binder.add(userId);
		
		// Suppression des profils existants
		JdbcUtils.executeUpdate(connection, cleanQuery, binder.toPStmtBinder());
		
		// Ajout des profils issus de l'Active Directory
		for(String adGroupDN : adUser.getMemberOf()) {
			binder = new PStmtBinder.SimplePStmtBinderBuilder();
			binder.add(userId);
			
			// Si le DN du groupe Active Directory est Main Admin
			if(adGroupDN.equals(mainAdminDn)) {
				// On donne tous les pouvoirs, puis on insère également le profil AdminCentral
				JdbcUtils.executeUpdate(connection, mainAdminAllPower, binder.toPStmtBinder()); 
				binder.add(XEM_MAIN_ADMIN_PROFILE);
				JdbcUtils.executeUpdate(connection, fillQuery, binder.toPStmtBinder());
			} else if(adGroupDN.equals(delegAdminDn)) {
				binder.add(XEM_DELEGATED_ADMIN_PROFILE);
				JdbcUtils.executeUpdate(connection, fillQuery, binder.toPStmtBinder());
			} else if(adGroupDN.equals(userDn)) {
				binder.add(XEM_USER_PROFILE);
				JdbcUtils.executeUpdate(connection, fillQuery, binder.toPStmtBinder());
			} else {
				logger.info("Le profil AD '" + adGroupDN + "' est ignoré");
			}
		}
	}
	
	/**
	 * Calcule les périmètres utilisateurs
	 * @param connection {@link Connection} base de données
	 * @throws SQLException
	 */
	protected void buildUserScopes(Connection connection) throws SQLException {
		String cleanQuery = queryProvider.getQuery("buildUserScopes.clean");
		String getUsers = queryProvider.getQuery("buildUserScopes.getUsers");
		String insertUserScope = queryProvider.getQuery("buildUserScopes.insertUserScope");
		
		// Suppression des périmètres précédents
		JdbcUtils.executeUpdate(connection, cleanQuery);
		// Old scopes are committed as deleted before any rebuild. A failure later in the loop
		// leaves only the scopes inserted so far.
		connection.commit();
		
		// Récupération des départements par utilisateur
		List<BuildScopeUser> users = JdbcUtils.queryObjects(connection, getUsers, new RowMapper.ClassRowMapper(BuildScopeUser.class));
		
		for(BuildScopeUser u : users) {
			logger.debug("Build user scope : " + u.getUtiId() + " (dep:" + u.getDepCode() + ")");
			JdbcUtils.executeUpdate(connection, insertUserScope, new PStmtBinder.SimplePStmtBinder(new Object[] {u.getUtiId(), u.getDepCode()}));
			// One commit per row, so each inserted scope survives a later failure.
			connection.commit();
		}
	}
	
	/**
	 * Retourne l'heure courante de l'Active Directory (attribut currentTime du RootDSE)
	 * @param adContext contexte Active Directory
	 * @return {@link String} heure courante de l'Active Directory
	 * @throws NamingException
	 * @throws ParseException
	 */
	protected String getActiveDirectoryCurrentTime(DirContext adContext) throws NamingException, ParseException {
		String result = null;
		SearchControls searchCtrl = new SearchControls();
		searchCtrl.setSearchScope(SearchControls.OBJECT_SCOPE);
		// An empty base with OBJECT_SCOPE reads the RootDSE entry only.
		NamingEnumeration<SearchResult> adRootDSEResult = adContext.search("", "(&(objectClass=*))", searchCtrl);
		
		try {
			while (adRootDSEResult.hasMoreElements()) {
				SearchResult sr = adRootDSEResult.next();
				Attributes attributes = sr.getAttributes();
				// currentTime is in LDAP generalized time, the same form whenChanged is compared
				// against. If no entry comes back, null is returned and the next run does a full
				// sync.
				result = attributes.get("currentTime").get().toString();
			}
		} finally {
			adRootDSEResult.close();
		}
		
		return result;
	}

	/**
	 * Met à jour la date de dernière synchronisation
	 * @param syncDate date de synchronisation
	 * @throws DataConfigurationException
	 */
	protected void updateLastSyncParameter(String syncDate) throws DataConfigurationException {
		DataImpl dataLayer = DataLayerManager.getImplementation();
		dataLayer.setParameterValue(PARAMETER_AD_LAST_SYNC, syncDate);
	}
	
	/**
	 * Remplace le filtre Xémélios par une date de dernière synchronisation
	 * @param originalFilter {@link String} filtre original
	 * @param syncDate {@link String} date de dernière synchronisation
	 * @return {@link String} filtre valide
	 */
	protected String buildLastSyncFilter(String originalFilter, String syncDate) {
		// With a null date the filter is returned unchanged. Callers only pass null with filters
		// that have no lastSync token.
		if(syncDate == null) {
			return originalFilter;
		}
		
		return originalFilter.replace(LDAP_LAST_SYNC_TOKEN, syncDate);
	}

	/** {@inheritDoc} */
	@Override
	public String getResumeTraitement() {
		return "En cours d'execution";
	}

	/** {@inheritDoc} */
	@Override
	public String typeTraitementRefCode() {
		return BATCH_NAME;
	}

	/** {@inheritDoc} */
	@Override
	public String getInformations() {
		return "Running";
	}

	/** Compteur d'instances */
	private static int instanceCount = 0;
	/** Instance du batch */
	private static Object instance = null;
	
	/** Objet de synchronisation */
	private static final Object locker = new Object();
	
	/** {@inheritDoc} */
	@Override
	protected String getBatchVersion() {
		return "1.0.0";
	}
	
	/**
	 * Indique si une autre instance n'est pas lancée ou pas
	 * Le cas échéant, cette instance est lancée
	 * @return {@link boolean} <code>true</code> si cette instance peut s'executer, <code>false</code> sinon
	 */
	private boolean checkNotRunning() {
		synchronized(locker) {
			// instanceCount only ever holds 0 or 1, and it is static, so at most one run per JVM
			// proceeds at a time.
			if(instanceCount == 0) {
				instanceCount++;
				instance = this;
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Supprime l'instance en cours du verrou
	 */
	private void clearLock() {
		synchronized(locker) {
			// Only the instance that took the lock can release it, so a refused instance calling
			// this changes nothing.
			if(instance == this) {
				instanceCount--;
				instance = null;
			}
		}
	}
	
	/**
	 * Construit le filtre AD à partir des clés intelligentes Xémélios
	 * @param filterTemplate filtre contenant les clés à remplacer
	 * @return {@link String} filtre avec les DN des groupes
	 */
	private String buildFilter(String filterTemplate, String mainAdminDn, String delegatedAdminDn, String userDn) {
		// String.replace throws NullPointerException on a null replacement, so all three DN
		// parameters must be set before initialize runs.
		String result = filterTemplate.replace(LDAP_MAIN_ADMIN_DN_TOKEN, mainAdminDn);
		result = result.replace(LDAP_DELEGATED_ADMIN_DN_TOKEN, delegatedAdminDn);
		result = result.replace(LDAP_USER_DN_TOKEN, userDn);
		
		return result;
	}
	
	/** 
	 * Type de synchronisation
	 */
	private static enum SyncType {
		/** Mise à jour */
		UPDATE,
		/** Insertion */
		INSERT,
		/** Aucune */
		NONE
	}
	
	/**
	 * Utilisateur Active Directory servant à synchroniser
	 * les utilisateurs du LDAP vers Xémélios
	 */
	private static class ActiveDirectoryUser {
		/** Flag de compte désactivé (ACCOUNTDISABLE) de l'attribut userAccountControl */
		private static final int AD_ACCOUNT_DISABLED = 2;
		/** {@link String} identifiant GUID du compte */
		private final String guid;
		/** {@link String} login du compte */
		private final String login;
		/** {@link String} nom de l'utilisateur Active Directory */
		private final String name;
		/** {@link String} prénom l'utilisateur Active Directory */
		private final String firstName;
		/** {@link List} de {@link String} correspond à l'attribut memberOf du compte AD */
		private List<String> memberOf;
		/** {@link boolean} indique si le compte de l'utilisateur est activé */
		private boolean enabled;
		/** {@link String} service de l'utilisateur dans Active Directory */
		private final String company;
		
		/**
		 * Constructeur
		 * @param attributes attributs de l'utilisateur Active Directory
		 * @throws NamingException
		 */
		public ActiveDirectoryUser(Attributes attributes) throws NamingException {
			// objectGUID and userPrincipalName are required; a missing one throws
			// NullPointerException. Callers skip entries without userPrincipalName beforehand.
			guid = Hex.encodeHexString((byte[])attributes.get("objectGUID").get());
			login = (String)attributes.get("userPrincipalName").get();
			name = attributes.get("sn") == null ? null : (String)attributes.get("sn").get();
			firstName = attributes.get("givenName") == null ? null : (String)attributes.get("givenName").get();
			
			// Récuperation des groupes auxquels l'utilisateur appartient
			
			if(attributes.get("memberOf") == null) {
				// Immutable empty list; nothing may be added to it.
				memberOf = Collections.emptyList();
			} else {
				memberOf = new LinkedList<String>();
				NamingEnumeration<?> allGrps = attributes.get("memberOf").getAll();
				try {
					while (allGrps.hasMoreElements()) {
						String groupDN = allGrps.next().toString();
						memberOf.add(groupDN);
					}
				} finally {
					allGrps.close();
				}
			}
			
			// Détection de l'activation du compte
			if(attributes.get("userAccountControl") != null) {
				String uAccCtrl = attributes.get("userAccountControl").get().toString();
				Integer uAccCtrlInt = Integer.parseInt(uAccCtrl);
				// This is a bit test on the flag. For example, 512 & 2 = 0 gives enabled, and
				// 514 & 2 = 2 gives disabled.
				enabled = (uAccCtrlInt & AD_ACCOUNT_DISABLED) == 0;
			} else {
				enabled = false;
			}
			
			company = attributes.get("company") == null ? null : (String)attributes.get("company").get();
		}
		
		/**
		 * Retourne l'identifiant GUID utilisateur de l'Active Directory
		 * @return {@link String} identifiant GUID
		 */
		public String getGuid() {
			return guid;
		}
		
		/**
		 * Retourne le service de l'utilisateur
		 * @return {@link String} service
		 */
		public String getCompany() {
			return company;
		}
		
		/**
		 * Retourne le login de l'utilisateur
		 * @return {@link String} login
		 */
		public String getLogin() {
			return login;
		}
		
		/**
		 * Retourne le nom de l'utilisateur
		 * @return {@link String} nom de l'utilisateur
		 */
		public String getName() {
			return name;
		}
		
		/**
		 * Retourne le prénom de l'utilisateur
		 * @return {@link String} prénom
		 */
		public String getFirstName() {
			return firstName;
		}
		
		/**
		 * Retourne la liste des groupes auxquels l'utilisateur appartient
		 * @return {@link List} de {@link String} groupes AD
		 */
		public List<String> getMemberOf() {
			return memberOf;
		}
		
		/**
		 * Retourne true si le compte est activé
		 * @return {@link boolean} <code>true</code> si le compte est actif, false sinon
		 */
		public boolean isEnabled() {
			return enabled;
		}
	}
	
	/**
	 * Utilisateur servant à construire le périmètre utilisateur
	 */
	public static class BuildScopeUser {
		/** {@link Long} identifiant utilisateur */
		private final Long utiId;
		/** {@link String} code département */
		private final String depCode;
		
		/**
		 * Constructeur
		 * @param rs ligne de résultat (identifiant utilisateur, code département)
		 */
		public BuildScopeUser(ResultSet rs) throws SQLException {
			// getLong returns 0 for SQL NULL, so utiId is never null.
			utiId = rs.getLong(1);
			depCode = rs.getString(2);
		}
		
		/**
		 * Retourne l'identifiant utilisateur
		 * @return {@link Long} identifiant utilisateur
		 */
		public Long getUtiId() {
			return utiId;
		}
		
		/**
		 * Retourne le code département
		 * @return {@link String} code département
		 */
		public String getDepCode() {
			return depCode;
		}
	}
	
	
}

package fr.quanenix.finances.dgfip.obmevo.data;

import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.auth.UnauthorizedException;
import fr.quanenix.finances.dgfip.obmevo.common.PJRef;
import fr.quanenix.finances.dgfip.obmevo.common.config.CritereModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.EtatModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ListeResultatModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.RechercheModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.RecherchePaireModel;
import fr.quanenix.finances.dgfip.obmevo.export.ConfigModel;
import fr.quanenix.finances.dgfip.obmevo.export.ExportJob;
import fr.quanenix.finances.dgfip.utils.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * Couche de données : ce que le programme stocke et relit, quelle que soit la base. Les méthodes
 * qui reçoivent un utilisateur ne lui rendent que les types de documents et les collectivités
 * qu'il a le droit de voir (un utilisateur null voit tout).
 */
public interface DataImpl {

	/** le nom de la couche ("mysql") */
	public String getLayerName();

	/** la valeur d'un paramètre de la table PARAMETERS, null s'il n'y est pas */
	public String getParameterValue(String name);

	public void setParameterValue(String name, String value);

	// ---- documents

	/**
	 * Stocke un document d'un état (le texte XML dans son codage) et l'indexe : collectivité,
	 * budget, clés spéciales, tables d'index. Collectivité et budget sont lus dans le document
	 * quand ils ne sont pas donnés. Le référentiel que le document porte (referentiel de sa
	 * définition) devient celui de la collectivité, et ses pièces jointes vont dans la table PJ.
	 * 
	 * @return l'identifiant du document stocké
	 */
	public String storeDocument(EtatModel etat, Pair collectivite, Pair budget, byte[] xml, String encoding) throws DataAccessException, DataConfigurationException;

	/**
	 * Stocke un même document dans plusieurs états de son type, dans leur ordre, comme autant
	 * d'appels de {@link #storeDocument(EtatModel, Pair, Pair, byte[], String)}, en ne lisant et ne
	 * stockant qu'une fois ce qui ne dépend pas de l'état (collectivité, budget, référentiel, pièces
	 * jointes).
	 * 
	 * @return les identifiants des documents stockés, dans l'ordre des états
	 */
	public List<String> storeDocument(List<EtatModel> etats, Pair collectivite, Pair budget, byte[] xml, String encoding) throws DataAccessException, DataConfigurationException;

	public Document getDocumentAsDom(EtatModel etat, Pair collectivite, Pair budget, String docId, ObmevoUser user) throws DataAccessException;

	/** les documents d'un élément pour ces clés spéciales (une clé null ne filtre pas) */
	public ArrayList<String> getDocumentListFromSpecialKeys(ElementModel element, String collectivite, String budget, String sp1, String sp2, String sp3, ObmevoUser user) throws DataAccessException;

	/** parmi ceux-là, les documents où le chemin XPath désigne au moins un noeud */
	public ArrayList<String> getDocumentListFromXPath(ElementModel element, String collectivite, String budget, String sp1, String sp2, String sp3, String xpath, ObmevoUser user) throws DataAccessException;

	// ---- référentiels (nomenclatures)

	/** le référentiel d'une collectivité : celui de cet identifiant, le dernier stocké si null */
	public Document getRepositoryAsDom(DocumentModel dm, Pair collectivite, String idRepository, ObmevoUser user) throws DataAccessException;

	public Vector<Document> getRepositorysAsDom(DocumentModel dm, Pair collectivite, ObmevoUser user) throws DataAccessException;

	/** les couples (code, libellé) que la recherche désigne dans les référentiels de la collectivité */
	public Collection<Pair> queryRepository(DocumentModel dm, Pair collectivite, RecherchePaireModel rpm, ObmevoUser user) throws DataAccessException;

	// ---- collectivités, budgets, clés spéciales

	public int getCollectivitesCount(DocumentModel dm, ObmevoUser user) throws DataAccessException;

	/** les collectivités du type de document ; parents (null permis) filtre par niveau de regroupement */
	public Vector<Pair> getCollectivites(DocumentModel dm, Pair[] parents, ObmevoUser user) throws DataAccessException;

	/** les regroupements du niveau donné, sous les regroupements donnés pour les autres niveaux */
	public Vector<Pair> getParentCollectivites(DocumentModel dm, int level, Pair[] parents, ObmevoUser user) throws DataAccessException;

	public Vector<Pair> getBudgets(DocumentModel dm, Pair collectivite, ObmevoUser user) throws DataAccessException;

	public Vector<Pair> getSpecialKeys1(DocumentModel dm, Pair collectivite, Pair budget, boolean distinct, ObmevoUser user) throws UnauthorizedException, DataAccessException;

	public Vector<Pair> getSpecialKeys2(DocumentModel dm, Pair collectivite, Pair budget, Pair specialKey1, boolean distinct, ObmevoUser user) throws UnauthorizedException, DataAccessException;

	// ---- recherche

	/** un résultat vide */
	public DataResultSet getEmptyDataResultSet();

	/**
	 * Les éléments que le chemin XPath (chemin de l'élément suivi des prédicats des critères)
	 * désigne dans les documents de la collectivité et du budget.
	 */
	public DataResultSet search(ElementModel element, Pair collectivite, Pair budget, String xpath, ListeResultatModel lrm, Vector<CritereModel> criteres, ObmevoUser user) throws DataAccessException, DataConfigurationException;

	/** les valeurs différentes que prend le chemin (relatif à l'élément) dans ces documents */
	public Collection<String> getDistinctValues(ElementModel element, Pair collectivite, Pair budget, String path, ObmevoUser user) throws DataAccessException;

	/** les opérateurs proposés pour un type de saisie (code pour le XPath, libellé) */
	public Pair[] getOperators(String datatype);

	public String getLastInputValue(String key, ObmevoUser user) throws DataAccessException;

	public void setLastInputValue(String key, String value, ObmevoUser user) throws DataAccessException;

	// ---- recherches enregistrées

	public void saveRequest(ElementModel element, RechercheModel rm, ObmevoUser user) throws DataConfigurationException;

	public RechercheModel getSavedRequest(ElementModel element, ObmevoUser user, String id) throws DataAccessException;

	/** celles de l'utilisateur ; avec allUsers, celles de tous */
	public Collection<RechercheModel> getSavedRequests(ElementModel element, ObmevoUser user, boolean allUsers) throws DataAccessException;

	// ---- pièces jointes

	public boolean isPjAvailable(Pair collectivite, String pjNom, ObmevoUser user) throws DataAccessException;

	/** la pièce jointe, null si elle n'est pas en base */
	public PJRef getPjByUniqueId(Pair collectivite, String pjId, ObmevoUser user) throws DataAccessException, UnauthorizedException;

	/** la pièce jointe de ce nom de fichier, null si elle n'est pas en base */
	public PJRef getPjByNom(Pair collectivite, String pjNom, ObmevoUser user) throws DataAccessException, UnauthorizedException;

	// ---- configurations d'export

	public Vector<ConfigModel> getListeConfigsExport(String docId, String etatId, ObmevoUser user) throws DataAccessException;

	public ConfigModel getConfigExport(String docId, String etatId, String id, ObmevoUser user) throws DataAccessException;

	/** enregistre une nouvelle configuration (propriétaire : l'utilisateur) ; son identifiant lui est donné */
	public void insertConfigExport(ConfigModel cm, ObmevoUser user) throws DataAccessException;

	/** enregistre une nouvelle configuration, propriétaire déjà renseigné */
	public void insertConfigExport(ConfigModel cm) throws DataAccessException;

	public void updateConfigExport(ConfigModel cm, ObmevoUser user) throws DataAccessException;

	public void updateConfigExport(ConfigModel cm) throws DataAccessException;

	public void deleteConfigExport(ConfigModel cm, ObmevoUser user) throws DataAccessException;

	// ---- demandes d'export

	/** met la demande dans la file (statut 1, en attente) ; son identifiant lui est donné */
	public void createExportJob(ExportJob job, ObmevoUser user) throws DataAccessException;

	/** la demande, avec le résultat de recherche à exporter ; null si elle n'existe pas */
	public ExportJob getExportJob(Long exportId) throws DataAccessException;

	/** la demande de cet utilisateur, null si elle n'existe pas */
	public ExportJob getExportJob(Long exportId, String user) throws DataAccessException;
}

/*
 * Declares the synchronous GWT RPC contract between the browser client and the server. GWT builds
 * the client proxy from it together with ObmevoServiceAsync, and the relative path "service" is
 * resolved against the module base URL. Calls that take a searchSessionId work on state the server
 * keeps for that session, which is why loadPage needs only the session id and a page number. Every
 * parameter and return type crosses the wire, so each one must be serializable by GWT RPC.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.service;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.CollectiviteTreeDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.ConfigExportDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.CritereItemDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.DocumentsDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.InitParametersDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.LabelValueDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.ListResultatDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.SearchInitParametersDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.SearchParameterDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.SearchResultDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.SearchSessionDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.SelectOneCritereItemDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.StoredSearchDTO;

import java.util.List;
import java.util.Map;

/**
 * Service RPC de l'application web, implemente par ObmevoServiceImpl.
 * Le servlet est attendu sous le repertoire du module compile : &lt;contexte&gt;/obmevo/service.
 */
@RemoteServiceRelativePath("service")
public interface ObmevoService extends RemoteService {

	/**
	 * Takes no session id, only the document, etat and element that the window is opened on.
	 */
	InitParametersDTO initSearchWindow(String documentId, String etatId, String elementId);

	void destroySearchSession(String searchSessionId);

	List<LabelValueDTO> getBudgets(String searchSessionId, String collectiviteId);

	/**
	 * Same lookup as getBudgets, but keyed by a document id instead of a search session.
	 */
	List<LabelValueDTO> getBudgetsFromDocument(String documentId, String collectiviteId);

	/**
	 * inputValuesById carries the current values of the line's inputs, keyed by input id, so the
	 * select that comes back can depend on what the user has already entered.
	 */
	SelectOneCritereItemDTO getUpdatedSelectOneCritereItemDTO(String searchSessionId, String collectiviteId, String budgetId, String critereId, String selectId, Map<String, String> inputValuesById, String pluginId);

	/**
	 * Returns the items of one criterion, in the context of the chosen collectivite, budget and
	 * optional plugin.
	 */
	List<CritereItemDTO> getCritereItems(String searchSessionId, String collectiviteId, String budgetId, String critereId, String pluginId);

	SearchResultDTO search(String searchSessionId, String collectiviteId, String budgetId, List<SearchParameterDTO> searchParams, String pluginId);

	/**
	 * Sends no criteria: the page is taken from the search already run in this session.
	 */
	SearchResultDTO loadPage(String searchSessionId, int pageNumber);

	SearchInitParametersDTO getSearchInitParameters(String searchSessionId, String pluginId);

	SearchInitParametersDTO getSearchInitParametersForSavedSearch(String searchSessionId, String searchId);

	List<StoredSearchDTO> getStoredSearchs(String searchSessionId);

	List<StoredSearchDTO> getSavedPrivateSearchs(String searchSessionId);

	boolean isPjAvailable(String collectivite, String pjNom);

	/**
	 * The two saveRequest overloads differ only by requestId; each has an async twin with the
	 * callback appended.
	 */
	String saveRequest(String searchSessionId, List<SearchParameterDTO> searchParams, String requestName);

	String saveRequest(String searchSessionId, List<SearchParameterDTO> searchParams, String requestName, String requestId);

	String processPluginExport(String searchSessionId, String collectiviteId, String budgetId, String pluginId, List<SearchParameterDTO> searchParams);

	/**
	 * The get/set pair lets a caller read the session's field and sort settings, edit them, and
	 * send the whole object back.
	 */
	ListResultatDTO getListResultatDTO(String searchSessionId);

	/**
	 * DlgChampsEtTris treats a null answer as success and shows any other string as an error
	 * message.
	 */
	String setListResultatDTO(String searchSessionId, ListResultatDTO lr);

	List<String> getDistinctValues(String searchSessionId, String collectivite, String budget, String path);

	/**
	 * Returns every document with its etats; DlgSelectExport keeps this list to fill its etat list
	 * locally.
	 */
	DocumentsDTO getDocuments();

	List<ConfigExportDTO> getListeConfigExport(String docId, String etatId);

	ConfigExportDTO getExportModel(String docId, String etatId, String id);

	ConfigExportDTO createExportModel(String docId, String etatId);

	String saveExportModel(ConfigExportDTO config);

	/**
	 * DlgSelectExport treats the answer "OK" as success and shows any other string.
	 */
	String deleteExportModel(String docId, String etatId, String id);

	SearchSessionDTO getSearchSessionInformations(String searchSessionId);

	/**
	 * DlgSelectExport treats "OK" as an accepted request and reports any other answer as a
	 * failure.
	 */
	String createExportRequest(String searchSessionId, String exportConfigId, String fileName, String exportName);

	String getDocumentType(String searchSessionId);

	/**
	 * includeBudgetSK asks for budgets and special keys to be included in the tree.
	 */
	CollectiviteTreeDTO getCollectiviteTree(String documentId, boolean includeBudgetSK);

	List<LabelValueDTO> getCollectivites(String documentId, String[] parents);

	List<LabelValueDTO> getParentCollectivites(String documentId, int level, String[] parents);

	List<LabelValueDTO> getSpecialKeys1(String documentId, String collectivite, String budget);

	/**
	 * sk1 is the chosen first key, so the list of second keys depends on it; getSpecialKeys1 gives
	 * the values to choose from.
	 */
	List<LabelValueDTO> getSpecialKeys2(String documentId, String collectivite, String budget, String sk1);

	String getDefaultBrowsableEtat(String documentId);

	/**
	 * Needs an etat id, for instance the one returned by getDefaultBrowsableEtat for the same
	 * document.
	 */
	String getDefaultBrowsableElement(String documentId, String etatId);
}

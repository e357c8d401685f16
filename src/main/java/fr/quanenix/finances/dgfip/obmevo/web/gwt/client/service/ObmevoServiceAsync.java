/*
 * Callback-based twin of ObmevoService, used by the browser code. Each method mirrors a
 * synchronous one with the same parameters plus a trailing AsyncCallback, whose type argument is
 * the synchronous return type, boxed where it is primitive. GWT pairs the two interfaces by name
 * and signature, so any change to one must be repeated in the other or the GWT compiler rejects
 * the pair. Each call returns at once, and the result arrives later in onSuccess or onFailure, so
 * code placed after a call cannot rely on its result.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.service;

import com.google.gwt.user.client.rpc.AsyncCallback;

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
 * Version asynchrone de ObmevoService (cote client).
 */
public interface ObmevoServiceAsync {

	/**
	 * The result reaches the caller only through the callback; nothing is returned here.
	 */
	void initSearchWindow(String documentId, String etatId, String elementId, AsyncCallback<InitParametersDTO> callback);

	/**
	 * Void callback: onSuccess receives null once the session has been ended.
	 */
	void destroySearchSession(String searchSessionId, AsyncCallback<Void> callback);

	void getBudgets(String searchSessionId, String collectiviteId, AsyncCallback<List<LabelValueDTO>> callback);

	void getBudgetsFromDocument(String documentId, String collectiviteId, AsyncCallback<List<LabelValueDTO>> callback);

	void getUpdatedSelectOneCritereItemDTO(String searchSessionId, String collectiviteId, String budgetId, String critereId, String selectId, Map<String, String> inputValuesById, String pluginId, AsyncCallback<SelectOneCritereItemDTO> callback);

	void getCritereItems(String searchSessionId, String collectiviteId, String budgetId, String critereId, String pluginId, AsyncCallback<List<CritereItemDTO>> callback);

	void search(String searchSessionId, String collectiviteId, String budgetId, List<SearchParameterDTO> searchParams, String pluginId, AsyncCallback<SearchResultDTO> callback);

	/**
	 * Relies on a search already run in the session, since no criteria are passed.
	 */
	void loadPage(String searchSessionId, int pageNumber, AsyncCallback<SearchResultDTO> callback);

	void getSearchInitParameters(String searchSessionId, String pluginId, AsyncCallback<SearchInitParametersDTO> callback);

	void getSearchInitParametersForSavedSearch(String searchSessionId, String searchId, AsyncCallback<SearchInitParametersDTO> callback);

	void getStoredSearchs(String searchSessionId, AsyncCallback<List<StoredSearchDTO>> callback);

	void getSavedPrivateSearchs(String searchSessionId, AsyncCallback<List<StoredSearchDTO>> callback);

	/**
	 * Boolean, not boolean, because generic callbacks take only object types.
	 */
	void isPjAvailable(String collectivite, String pjNom, AsyncCallback<Boolean> callback);

	/**
	 * Overloaded like the synchronous method; GWT tells the two apart by their full parameter
	 * lists.
	 */
	void saveRequest(String searchSessionId, List<SearchParameterDTO> searchParams, String requestName, AsyncCallback<String> callback);

	void saveRequest(String searchSessionId, List<SearchParameterDTO> searchParams, String requestName, String requestId, AsyncCallback<String> callback);

	void processPluginExport(String searchSessionId, String collectiviteId, String budgetId, String pluginId, List<SearchParameterDTO> searchParams, AsyncCallback<String> callback);

	void getListResultatDTO(String searchSessionId, AsyncCallback<ListResultatDTO> callback);

	/**
	 * DlgChampsEtTris sends the whole edited object here and reads a null answer as success.
	 */
	void setListResultatDTO(String searchSessionId, ListResultatDTO lr, AsyncCallback<String> callback);

	/**
	 * Called by DlgSelectFromDistinctValues, which adds each returned string to its list as both
	 * text and value.
	 */
	void getDistinctValues(String searchSessionId, String collectivite, String budget, String path, AsyncCallback<List<String>> callback);

	/**
	 * DlgSelectExport stores the returned documents and lists only those that have at least one
	 * etat.
	 */
	void getDocuments(AsyncCallback<DocumentsDTO> callback);

	/**
	 * Answers can arrive after the user has moved on, so DlgSelectExport clears its list before
	 * filling it.
	 */
	void getListeConfigExport(String docId, String etatId, AsyncCallback<List<ConfigExportDTO>> callback);

	void getExportModel(String docId, String etatId, String id, AsyncCallback<ConfigExportDTO> callback);

	void createExportModel(String docId, String etatId, AsyncCallback<ConfigExportDTO> callback);

	void saveExportModel(ConfigExportDTO config, AsyncCallback<String> callback);

	/**
	 * The callback receives "OK" on success; DlgSelectExport shows any other text and then reloads
	 * its list.
	 */
	void deleteExportModel(String docId, String etatId, String id, AsyncCallback<String> callback);

	/**
	 * Gives DlgSelectExport the document and etat ids it preselects when opened on a search.
	 */
	void getSearchSessionInformations(String searchSessionId, AsyncCallback<SearchSessionDTO> callback);

	/**
	 * Called from DlgSelectExport.runExport with the configuration selected at the moment of the
	 * call.
	 */
	void createExportRequest(String searchSessionId, String exportConfigId, String fileName, String exportName, AsyncCallback<String> callback);

	void getDocumentType(String searchSessionId, AsyncCallback<String> callback);

	void getCollectiviteTree(String documentId, boolean includeBudgetSK, AsyncCallback<CollectiviteTreeDTO> callback);

	void getCollectivites(String documentId, String[] parents, AsyncCallback<List<LabelValueDTO>> callback);

	void getParentCollectivites(String documentId, int level, String[] parents, AsyncCallback<List<LabelValueDTO>> callback);

	void getSpecialKeys1(String documentId, String collectivite, String budget, AsyncCallback<List<LabelValueDTO>> callback);

	void getSpecialKeys2(String documentId, String collectivite, String budget, String sk1, AsyncCallback<List<LabelValueDTO>> callback);

	void getDefaultBrowsableEtat(String documentId, AsyncCallback<String> callback);

	void getDefaultBrowsableElement(String documentId, String etatId, AsyncCallback<String> callback);
}

/*
 * Keeps, for each HTTP session, a map of numbered search sessions, each naming a document, an etat
 * and an element and holding the results, list model, collectivite and budget chosen during one
 * search.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.server.service;

import fr.quanenix.finances.dgfip.utils.Pair;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.EtatModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ListeResultatModel;
import fr.quanenix.finances.dgfip.obmevo.data.DataResultSet;
import fr.quanenix.finances.dgfip.obmevo.services.ObmevoHelper;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.SearchSessionDTO;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class SearchSessionContainer {
	/**
	 * Id counter for this container; ids go "1", "2", and so on, and are not reused after a
	 * removal.
	 */
	private int lastId = 0;

	private Map<String, SearchSession> map;

	private SearchSessionContainer(){
		map = new HashMap<String, SearchSession>();
	}

	/**
	 * Static synchronized so two concurrent requests of one session cannot each create and store
	 * their own container.
	 */
	public static synchronized SearchSessionContainer getInstance(HttpSession session){
		SearchSessionContainer searchSessionContainer = (SearchSessionContainer) session.getAttribute("searchSessionContainer");
		if (searchSessionContainer == null){
			searchSessionContainer = new SearchSessionContainer();
			session.setAttribute("searchSessionContainer", searchSessionContainer);
		}
		return searchSessionContainer;
	}

	/**
	 * Increments the counter first, so the first search session created gets id "1" and is stored
	 * under that key.
	 */
	public synchronized SearchSession createSearchSession(String documentId, String etatId, String elementId){
		lastId++;
		SearchSession searchSession = new SearchSession(""+lastId, documentId, etatId, elementId);
		map.put(""+lastId, searchSession);
		return searchSession;
	}

	/**
	 * Removing an unknown id does nothing.
	 */
	public synchronized void destroySearchSession(String id){
		map.remove(id);
	}

	public synchronized SearchSession getSearchSession(String id){
		return map.get(id);
	}

	/**
	 * Only the three ids are fixed at creation; results, list model, collectivite and budget are
	 * set later through the setters.
	 */
	public static class SearchSession {
		private String id;
		private String documentId;
		private String etatId;
		private String elementId;

		private DataResultSet dataResultSet;
		private ListeResultatModel lrm;
		private Pair collectivite;
		private Pair budget;

		SearchSession(String id, String documentId, String etatId, String elementId){
			this.id = id;
			this.documentId = documentId;
			this.etatId = etatId;
			this.elementId = elementId;
		}

		public String getId() {
			return id;
		}

		public String getDocumentId() {
			return documentId;
		}

		public String getElementId() {
			return elementId;
		}

		public String getEtatId() {
			return etatId;
		}

		/**
		 * The models are looked up again on each call from the stored ids rather than kept as
		 * fields.
		 */
		public DocumentModel getDocumentModel() {
			return ObmevoHelper.getDocumentsModel(documentId);
		}

		public EtatModel getEtatModel() {
			return  getDocumentModel().getEtatById(etatId);
		}

		public ElementModel getElementModel() {
			return getEtatModel().getElementById(elementId);
		}

		public DataResultSet getDataResultSet() {
			return dataResultSet;
		}

		public void setDataResultSet(DataResultSet dataResultSet) {
			this.dataResultSet = dataResultSet;
		}

		public ListeResultatModel getLrm() {
			return lrm;
		}

		public void setLrm(ListeResultatModel lrm) {
			this.lrm = lrm;
		}

		public Pair getBudget() {
			return budget;
		}

		public void setBudget(Pair budget) {
			this.budget = budget;
		}

		public Pair getCollectivite() {
			return collectivite;
		}

		public void setCollectivite(Pair collectivite) {
			this.collectivite = collectivite;
		}

		/**
		 * Collectivite and budget must both be set before this is called, because their key fields
		 * are read.
		 */
		public SearchSessionDTO getSearchSessionDTO() {
			return new SearchSessionDTO(id, documentId, etatId, elementId, collectivite.key, budget.key);
		}
	}
}

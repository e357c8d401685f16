/*
 * Serves the browser client's search screens over RPC, from building criteria widgets out of the
 * configuration models to rendering result pages as XML, and also handles saved requests, export
 * configurations, plugin exports and collectivite navigation. Per-search state lives in a
 * SearchSession held by a SearchSessionContainer bound to the HTTP session: initSearchWindow
 * creates it and gives it its own ListeResultatModel, search/simpleSearch/pluginSearch store the
 * DataResultSet, collectivite and budget in it, and loadPage, createExportRequest and
 * setListResultatDTO read them back. Submitted criteria are turned into one XPath string by
 * processSearchParameter, which also records each typed value as the user's last input. Most
 * data-layer failures are rethrown as RuntimeException, while several navigation and
 * export-configuration methods log them and return an empty, partial or "ERROR" result instead.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.server.service;

import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;
import fr.quanenix.finances.dgfip.utils.Pair;
import fr.quanenix.finances.dgfip.utils.xml.SAXWriter;
import fr.quanenix.finances.dgfip.obmevo.auth.UnauthorizedException;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.config.ChampModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.CritereModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.CritereRefModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentsModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.EtatModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.HiddenModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.InputModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ListeResultatModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;
import fr.quanenix.finances.dgfip.obmevo.common.config.OptionModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.PJRefInfo;
import fr.quanenix.finances.dgfip.obmevo.common.config.ParentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.PjRefHandler;
import fr.quanenix.finances.dgfip.obmevo.common.config.PluginModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.PropertyModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.RechercheModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.RecherchePaireModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ResourceRefModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.SelectModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.SpecialKeyEntryModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.SpecialKeyModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.XPathModel;
import fr.quanenix.finances.dgfip.obmevo.data.DataAccessException;
import fr.quanenix.finances.dgfip.obmevo.data.DataConfigurationException;
import fr.quanenix.finances.dgfip.obmevo.data.DataHandler;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.data.DataResultSet;
import fr.quanenix.finances.dgfip.obmevo.export.ConfigModel;
import fr.quanenix.finances.dgfip.obmevo.export.ExportChampModel;
import fr.quanenix.finances.dgfip.obmevo.export.ExportElementModel;
import fr.quanenix.finances.dgfip.obmevo.export.ExportJob;
import fr.quanenix.finances.dgfip.obmevo.export.ExportModel;
import fr.quanenix.finances.dgfip.obmevo.plugins.ExportPlugin;
import fr.quanenix.finances.dgfip.obmevo.plugins.SearchPlugin;
import fr.quanenix.finances.dgfip.obmevo.services.ObmevoHelper;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.CollectiviteTreeDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.ConfigExportDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.CritereItemDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.CritereTypeDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.DateCritereItemDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.DisplayableFieldDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.DocumentDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.DocumentsDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.EtatDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.ExportChampDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.ExportElementDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.ExportModelDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.InitParametersDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.InputCritereItemDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.LabelCritereItemDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.LabelValueDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.ListResultatDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.NumericCritereItemDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.PaginationInfoDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.ParentCollectiviteDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.SearchInitParametersDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.SearchParameterDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.SearchResultDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.SearchSessionDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.SelectOneCritereItemDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.SpecialKeyDefDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.StoredSearchDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.TextCritereItemDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.service.ObmevoService;
import fr.quanenix.finances.dgfip.obmevo.web.navigate.ViewAttachmentAction;
import fr.quanenix.finances.dgfip.obmevo.web.utils.ParametreManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The server side implementation of the RPC service.
 */
public class ObmevoServiceImpl extends AbstractObmevoService implements ObmevoService {
	public static final long serialVersionUID = 1230557266433L;
	
	private static Logger logger = Logger.getLogger(ObmevoServiceImpl.class);

	/**
	 * @param searchSessionId the search session id
	 * @return the search session of the current HTTP session having the given id.
	 */
	private SearchSessionContainer.SearchSession getSearchSession(String searchSessionId) {
		// Search session ids are scoped to the HTTP session of the current request, because the
		// container is obtained from that session; an id created under another HTTP session is
		// looked up in a different container.
		return SearchSessionContainer.getInstance(getThreadLocalRequest().getSession()).getSearchSession(searchSessionId);
	}

	/**
	 * Must be the first call for a search screen: it creates the search session whose id every
	 * other per-session method takes, and it installs the session's ListeResultatModel that
	 * dataResultToSearchResult and the column-settings methods depend on.
	 */
	public InitParametersDTO initSearchWindow(String documentId, String etatId, String elementId) {
		SearchSessionContainer.SearchSession searchSession = SearchSessionContainer.getInstance(getThreadLocalRequest().getSession()).createSearchSession(documentId, etatId, elementId);
		
		// If counting fails the error is only logged and the count stays 0, so the code below
		// still tries to load the full list.
		int collectiviteCount = 0;
		try {
			collectiviteCount = DataLayerManager.getImplementation().getCollectivitesCount(searchSession.getDocumentModel(), this.getObmevoUser());
		} catch(Exception ex) {
			logger.error("initSearchWindow(String,String,String)", ex);
		}

		List<LabelValueDTO> collectivites = new ArrayList<LabelValueDTO>();
		// Collectivites are preloaded only when there are at most 5; for example 3 yields a filled
		// list and false for the flag passed to the DTO, while 12 yields an empty list and true,
		// letting the client switch to another way of choosing one.
		if (collectiviteCount <= 5) {
			collectivites = getCollectivites(searchSession.getId(), this.getObmevoUser());
		}

		List<LabelValueDTO> budgetsForFirstCollectivite = null;
		if (!collectivites.isEmpty()) {
			// Budgets are loaded for the first collectivite of the list only, matching the entry
			// the client shows first.
			budgetsForFirstCollectivite = getBudgets(searchSession.getId(), collectivites.iterator().next().getValue());
		} else {
			// we can't even try to load the budgets, there is too much collectivites (or none).
			budgetsForFirstCollectivite = new ArrayList<LabelValueDTO>();
		}
		
		try {
			ElementModel elementModel = searchSession.getElementModel();
			// The session keeps its own clone of the element's result list, re-parented to the
			// element so the getParent() chain used when rendering result pages (element, etat,
			// document) resolves; setListResultatDTO later edits this per-session instance.
			ListeResultatModel lrm = elementModel.getListeResultat().clone();
			lrm.setParent(elementModel);
			searchSession.setLrm(lrm);
		} catch(Exception saxe) {
			throw new RuntimeException(saxe);
		}
		
		// The initial SearchInitParametersDTO carries an empty first list and all of the element's
		// available criteria; the last argument is true only when the document has a referentiel
		// XSLT file.
		return new InitParametersDTO(
			searchSession.getId(), 
			collectivites, 
			budgetsForFirstCollectivite, 
			collectiviteCount > 5, 
			searchSession.getDocumentModel().getId(),
			new SearchInitParametersDTO(new ArrayList<CritereTypeDTO>(), getCriteres(searchSession.getId())),
			searchSession.getDocumentModel().getReferentielXsltFile() != null
		);
	}

	public void destroySearchSession(String searchSessionId) {
		SearchSessionContainer.getInstance(getThreadLocalRequest().getSession()).destroySearchSession(searchSessionId);
	}

	/**
	 * A DataAccessException is reported as NoDataFoundException for the session's document, while
	 * a configuration problem becomes a plain RuntimeException.
	 */
	private List<LabelValueDTO> getCollectivites(String searchSessionId, ObmevoUser user) {
		try {
			return this.pairsToLabelValueDTOs(ObmevoHelper.getCollectivites(user, getSearchSession(searchSessionId).getDocumentModel()));
		} catch(DataConfigurationException dce) {
			throw new RuntimeException(dce);
		} catch(DataAccessException dae) {
			throw new NoDataFoundException(getSearchSession(searchSessionId).getDocumentId());
		}
	}

	public List<LabelValueDTO> getBudgets(String searchSessionId, String collectiviteId) {
		try {
			return this.pairsToLabelValueDTOs(
				ObmevoHelper.getBudgets(
					this.getObmevoUser(), 
					getSearchSession(searchSessionId).getDocumentModel(), 
					collectiviteId
				)
			);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Same lookup as getBudgets but resolves the DocumentModel directly by id, so it works without
	 * a search session.
	 */
	public List<LabelValueDTO> getBudgetsFromDocument(String documentId, String collectiviteId) {
        DocumentsModel docsModel = ObmevoHelper.getDocumentsModel();
        DocumentModel dm = docsModel.getDocumentById(documentId);
		
		try {
			return this.pairsToLabelValueDTOs(
					ObmevoHelper.getBudgets(
						this.getObmevoUser(), 
						dm, 
						collectiviteId
					)
				);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	private List<CritereTypeDTO> getCriteres(String searchSessionId) {
		List<CritereTypeDTO> toReturn = new ArrayList<CritereTypeDTO>();
		for (CritereModel cm : getSearchSession(searchSessionId).getElementModel().getAvailableCriteres()) {
			toReturn.add(new CritereTypeDTO(cm.getId(), cm.getLibelle()));
		}
		return toReturn;
	}
	
	/**
	 * Rebuilds the option list of one select after its masters changed. Options are gathered in
	 * this order: static options, repository queries, dependent special keys (fed with the
	 * masters' values from inputValuesById), independent special keys, then options from
	 * referenced resources. The item whose key equals the select's configured value becomes
	 * selected; unlike getCritereItems there is no fallback to the first item.
	 */
	public SelectOneCritereItemDTO getUpdatedSelectOneCritereItemDTO(String searchSessionId, String collectiviteId, String budgetId, String critereId, String selectId, Map<String, String> inputValuesById, String pluginId) {
		// The select id arrives in the client form "VALEUR:<id>"; everything after the first colon
		// is kept, e.g. "VALEUR:nature" gives "nature". Without a colon indexOf is -1 and the
		// whole string is used.
		String smId = selectId.substring(selectId.indexOf(":") + 1);
		CritereModel critereModel = getCritereModel(searchSessionId, critereId, pluginId);
		for (XmlMarshallable xm : critereModel.getInputs()) {
			if (xm instanceof SelectModel) {
				SelectModel sm = (SelectModel) xm;
				if (sm.getId().equals(smId)) {
					Collection<Pair> data = null;
					// The target collection comes from the select model itself, so its kind, and
					// with it ordering and handling of duplicate pairs, is decided by that model.
					data = sm.getNewRecipient();
					if (sm.getOptions() != null) {
						for (OptionModel om : sm.getOptions()) {
							data.add(new Pair(om.getValue(), om.getLibelle()));
						}
					}
					for (RecherchePaireModel rpm : sm.getRecherches()) {
						if (rpm.getPath() != null) {
							try {
								Collection<Pair> localData = null;
								// Each repository query fills its own recipient from the
								// RecherchePaireModel before being merged, so per-query collection
								// rules apply first.
								localData = rpm.getNewRecipient();
								localData.addAll(
										DataLayerManager.getImplementation().queryRepository(
												getSearchSession(searchSessionId).getDocumentModel(),
												new Pair(collectiviteId, null),
												rpm,
												getObmevoUser()
										)
												);
								data.addAll(localData);
							} catch (Exception dbEx) {
								throw new RuntimeException(dbEx);
							}
						}
					}
					for (SpecialKeyEntryModel skem : sm.getSpecialKeys()) {
						if (skem.isDepends()) {
							// key1 holds a placeholder of the form "##VALEUR:x##"; trimming two
							// characters at each end gives "VALEUR:x", which is the key
							// getCritereItems uses when it fills inputValuesById from the masters'
							// input ids.
							String path = skem.getKey1().getData();
							String itemName = path.substring(2, path.length() - 2);
							Collection<Pair> tmp = sm.getNewRecipient();
							try {
								// Only dependent special keys at position 2 are queried; any other
								// position raises a RuntimeException that the catches below do not
								// intercept.
								if (skem.getPos() != 2) {
									throw new RuntimeException("Not yet implemented");
								} else {
									// The master's selected value is passed as both key and label
									// of the first special-key pair.
									tmp.addAll(
											DataLayerManager.getImplementation().getSpecialKeys2(
													getSearchSession(searchSessionId).getDocumentModel(), 
													new Pair(collectiviteId, null), 
													new Pair(budgetId, null), 
													new Pair(inputValuesById.get(itemName), inputValuesById.get(itemName)), 
													skem.isDistinct(), 
													this.getObmevoUser()
											)
									);
								}
							} catch(UnauthorizedException ex) {
							} catch(DataConfigurationException ex) {
								throw new RuntimeException(ex);
							} catch(DataAccessException ex) {
								throw new RuntimeException(ex);
							}
							// When the lookup was refused with UnauthorizedException, tmp is still
							// empty here, so the select simply gets no dependent special-key
							// entries.
							data.addAll(tmp);
						}
					}
					// Independent special keys are added after all dependent ones, which fixes
					// their place in the option order.
					for (SpecialKeyEntryModel skem : sm.getSpecialKeys()) {
						if (!skem.isDepends()) {
							try {
								data.addAll(
										DataLayerManager.getImplementation().getSpecialKeys1(
												getSearchSession(searchSessionId).getDocumentModel(), 
												new Pair(collectiviteId, null), 
												new Pair(budgetId, null), 
												skem.isDistinct(), 
												getObmevoUser()
										)
								);
							} catch (Exception dbEx) {
								throw new RuntimeException(dbEx);
							}
						}
					}
					// Only OptionModel entries of a referenced document resource become options;
					// other resource data is ignored.
					for (ResourceRefModel rrm : sm.getResources()) {
						for (XmlMarshallable it : 
							getSearchSession(searchSessionId).getDocumentModel().getResource(rrm.getRefId()).getData()) {
							if (it instanceof OptionModel) {
								OptionModel om = (OptionModel) it;
								data.add(new Pair(om.getValue(), om.getLibelle()));
							}
						}
					}
					SelectOneCritereItemDTO selectOneCritereItem = new SelectOneCritereItemDTO("VALEUR:"+sm.getId());
					for (Pair pair : data) {
						LabelValueDTO labelValue = new LabelValueDTO(pair.key, pair.libelle);
						selectOneCritereItem.addItem(labelValue);
						// If several pairs carry the configured value, the last one wins because
						// each match overwrites the selection.
						if (sm.getValue() != null && sm.getValue().equals(pair.key)) {
							selectOneCritereItem.setSelectedItem(labelValue);
						}
					}
					return selectOneCritereItem;
				}
			}
		}
		// Reached when the critere has no select with that id; getCritereItems checks for this
		// null and keeps the existing items.
		return null;
	}

	/**
	 * Builds the widgets of one critere in three passes. The first walks the inputs in
	 * configuration order and emits, per input, an optional label, an optional operator select and
	 * the value widget, and per select an optional label and the select with its options; the
	 * second links dependent selects to their masters; the third reloads each dependent select
	 * using the values now selected in its masters.
	 */
	public List<CritereItemDTO> getCritereItems(String searchSessionId, String collectiviteId, String budgetId, String critereId, String pluginId) {
		// Used to add specialKeys logic above a select menu
		Map<String, SelectOneCritereItemDTO> selectOneCritereItemByKey1 = new HashMap<String, SelectOneCritereItemDTO>();
		// Used as a return value
		List<CritereItemDTO> toReturn = new ArrayList<CritereItemDTO>();
		// Without a plugin id the critere comes from the element; with one it is looked up in the
		// plugin's own and referenced criteria, see getCritereModel.
		CritereModel critereModel = getCritereModel(searchSessionId, critereId, pluginId);
		
		/* populating toReturn and selectOneCritereItemByKey1*/
		for (XmlMarshallable xm : critereModel.getInputs()) {
			if (xm instanceof InputModel) {
				InputModel im = (InputModel) xm;
				/* 
				 * Adding the LabelCritereItemDTO 
				 * if im.getLibelle() != null
				 */
				if (im.getLibelle() != null) {
					LabelCritereItemDTO labelCritereItem = new LabelCritereItemDTO();
					labelCritereItem.setLibelle(im.getLibelle());
					toReturn.add(labelCritereItem);
				}
				
				/*
				 * Adding the operators if any.
				 */
				String datatype = im.getDatatype();
				// An operator select is offered only for typed inputs whose configuration does not
				// ask to remove the operator.
				if (datatype != null && !im.hasToRemoveOperator()) {
					Pair[] pairs = null;
					try {
						pairs = DataLayerManager.getImplementation().getOperators(datatype);
						// The last chosen operator is stored under "<inputId>.OPERATEUR", the same
						// key processSearchParameter writes when a search is submitted.
						String lastInputValue = DataLayerManager.getImplementation().getLastInputValue(im.getId() + ".OPERATEUR", getObmevoUser());
						// A datatype with no operators produces no operator select at all.
						if (pairs.length > 0) {
							// The "OPERATEUR:" prefix lets processSearchParameter tell operator
							// values from "VALEUR:" values in the submitted parameters.
							SelectOneCritereItemDTO operatorsSelect = new SelectOneCritereItemDTO("OPERATEUR:"+im.getId(), lastInputValue);
							for (Pair pair : pairs) {
								operatorsSelect.addItem(new LabelValueDTO(pair.key, pair.libelle));
							}
							toReturn.add(operatorsSelect);
						}
					} catch(Exception dbEx) {
						throw new RuntimeException(dbEx);
					}
				}
				
				/*
				 * Adding the link critere
				 */
				InputCritereItemDTO input = null;
				String lastInputValue = null;
				try {
					lastInputValue = DataLayerManager.getImplementation().getLastInputValue(im.getId(), getObmevoUser());
				} catch(Exception ex) {
					throw new RuntimeException(ex);
				}
				// The datatype picks the widget: "date" gets a date field using the display date
				// format, "numeric" a numeric field, and anything else, including null, a text
				// field carrying the uppercase flag and help path.
				if ("date".equals(im.getDatatype())) {
					input = new DateCritereItemDTO("VALEUR:"+im.getId(), ParametreManager.getDisplayDateFormat(), lastInputValue);					
				} else if ("numeric".equals(im.getDatatype())) {
					input = new NumericCritereItemDTO("VALEUR:"+im.getId(), lastInputValue);
				} else {
					input = new TextCritereItemDTO("VALEUR:"+im.getId(), lastInputValue);
					((TextCritereItemDTO)input).setUppercase(im.isUppercase());
					((TextCritereItemDTO)input).setHelpPath(im.getHelpPath());
				}
				toReturn.add(input);
			} else if (xm instanceof SelectModel) {
				SelectModel sm = (SelectModel) xm;
				String lastInputValue = null;
				try {
					lastInputValue = DataLayerManager.getImplementation().getLastInputValue(sm.getId(), getObmevoUser());
				} catch(Exception ex) {
					throw new RuntimeException(ex);
				}
				/* 
				 * Adding the LabelCritereItemDTO 
				 * if sm.getLibelle() != null
				 */
				if (sm.getLibelle() != null) {
					LabelCritereItemDTO labelCritereItem = new LabelCritereItemDTO();
					labelCritereItem.setLibelle(sm.getLibelle());
					toReturn.add(labelCritereItem);
				}
				// Same gathering as in getUpdatedSelectOneCritereItemDTO except that dependent
				// special keys are skipped here; they need the masters' selections and are loaded
				// in the third pass.
				Collection<Pair> data = null;
				data = sm.getNewRecipient();
				if (sm.getOptions() != null) {
					for (OptionModel om : sm.getOptions()) {
						data.add(new Pair(om.getValue(), om.getLibelle()));
					}
				}
				for (RecherchePaireModel rpm : sm.getRecherches()) {
					if (rpm.getPath() != null) {
						try {
							Collection<Pair> localData = null;
							localData = rpm.getNewRecipient();
							localData.addAll(
									DataLayerManager.getImplementation().queryRepository(
											getSearchSession(searchSessionId).getDocumentModel(),
											new Pair(collectiviteId, null),
											rpm,
											getObmevoUser()
									)
							);
							data.addAll(localData);
						} catch (Exception dbEx) {
							throw new RuntimeException(dbEx);
						}
					}
				}
				for (SpecialKeyEntryModel skem : sm.getSpecialKeys()) {
					if (!skem.isDepends()) {
						try {
							data.addAll(
									DataLayerManager.getImplementation().getSpecialKeys1(
											getSearchSession(searchSessionId).getDocumentModel(), 
											new Pair(collectiviteId, null), 
											new Pair(budgetId, null), 
											skem.isDistinct(), 
											getObmevoUser()
									)
							);
						} catch (Exception dbEx) {
							throw new RuntimeException(dbEx);
						}
					}
				}
				for (ResourceRefModel rrm : sm.getResources()) {
					for (XmlMarshallable it : 
						getSearchSession(searchSessionId).getDocumentModel().getResource(rrm.getRefId()).getData()) {
						if (it instanceof OptionModel) {
							OptionModel om = (OptionModel) it;
							data.add(new Pair(om.getValue(), om.getLibelle()));
						}
					}
				}
				// The user's last stored value for this select is handed to the widget as its
				// initial value.
				SelectOneCritereItemDTO selectOneCritereItem = new SelectOneCritereItemDTO("VALEUR:"+sm.getId(), lastInputValue);
				LabelValueDTO firstLabelValue = null;
				int idx = 0;
				for (Pair pair : data) {
					LabelValueDTO labelValue = new LabelValueDTO(pair.key, pair.libelle);
					if (idx == 0) {
						firstLabelValue = labelValue;
					}
					idx++;
					selectOneCritereItem.addItem(labelValue);
					if (sm.getValue() != null && sm.getValue().equals(pair.key)) {
						selectOneCritereItem.setSelectedItem(labelValue);
					}
				}
				// When the configured value matches no option, the first option is selected; e.g.
				// options A and B with no configured value select A. This selection is what the
				// third pass sends to dependent selects.
				if (selectOneCritereItem.getSelectedItem() == null && firstLabelValue != null) {
					selectOneCritereItem.setSelectedItem(firstLabelValue);
				}
				toReturn.add(selectOneCritereItem);
				// The key uses the same "##VALEUR:<id>##" form as special-key key1 data, so the
				// second pass can look masters up directly.
				selectOneCritereItemByKey1.put("##VALEUR:"+sm.getId()+"##", selectOneCritereItem);
			}
		}

		/* filling m/d relationships for select*/
		for (XmlMarshallable xm : critereModel.getInputs()) {
			if (xm instanceof SelectModel) {
				SelectModel sm = (SelectModel) xm;
				for (SpecialKeyEntryModel skem : sm.getSpecialKeys()) {
					if (skem.isDepends()) {
						// key1 must name a select of this same critere; otherwise the map lookup
						// yields null. Since the map was filled in the first pass, a master may
						// appear before or after its dependant in the configuration.
						SelectOneCritereItemDTO masterS = selectOneCritereItemByKey1.get(skem.getKey1().getData());
						InputCritereItemDTO child = selectOneCritereItemByKey1.get("##VALEUR:"+sm.getId()+"##");
						masterS.addCritereDependant(child);
						child.addCritereMaitre(masterS);
					}
				}
			}
		}
		
		/* 
		 * searching values for dependant select menus.
		 */
		for (XmlMarshallable xm : critereModel.getInputs()) {
			if (xm instanceof SelectModel) {
				SelectModel sm = (SelectModel) xm;
				for(SpecialKeyEntryModel skem:sm.getSpecialKeys()) {
					if (skem.isDepends()) {
						SelectOneCritereItemDTO child = selectOneCritereItemByKey1.get("##VALEUR:"+sm.getId()+"##");
						Map<String,String> inputValuesById = new HashMap<String, String>();
						// Only selects among the masters contribute, and only when they have a
						// selected item; their input id ("VALEUR:<id>") is the key the callee
						// strips back from key1.
						for (InputCritereItemDTO inputCritereItemDTO:child.getCriteresMaitres()) {
							if (inputCritereItemDTO instanceof SelectOneCritereItemDTO) {
								SelectOneCritereItemDTO masterS = (SelectOneCritereItemDTO) inputCritereItemDTO;
								if (masterS.getSelectedItem() != null) {
									inputValuesById.put(inputCritereItemDTO.getInputId(), masterS.getSelectedItem().getValue());
								}
							}
						}
						// child.getInputId() is "VALEUR:<id>", the form the callee expects and
						// trims to find the select.
						SelectOneCritereItemDTO updatedSelectItems = getUpdatedSelectOneCritereItemDTO(searchSessionId, collectiviteId, budgetId, critereId, child.getInputId(), inputValuesById, pluginId);
						// A null result means no matching select was found, so the items built in
						// the first pass are kept.
						if (updatedSelectItems != null) {
							child.setItems(updatedSelectItems.getItems());
							child.setSelectedItem(updatedSelectItems.getSelectedItem());
						}
					}
				}
			}
		}
		return toReturn;
	}

	/**
	 * A null plugin id runs the configured XPath search; any other id delegates to the named
	 * search plugin.
	 */
	public SearchResultDTO search(String searchSessionId, String collectiviteId, String budgetId, List<SearchParameterDTO> searchParams, String pluginId) {
		if (pluginId == null) {
			return this.simpleSearch(searchSessionId, collectiviteId, budgetId, searchParams);
		} else {
			return this.pluginSearch(searchSessionId, collectiviteId, budgetId, searchParams, pluginId);
		}
	}
	
	/**
	 * The plugin class is loaded by name and must have a public constructor taking an ObmevoUser.
	 * Its result set, collectivite and budget are stored in the search session so loadPage and
	 * createExportRequest can use them later.
	 */
	public SearchResultDTO pluginSearch(String searchSessionId, String collectiviteId, String budgetId, List<SearchParameterDTO> searchParams, String pluginId) {
		try {
			Pair collectivite = ObmevoHelper.getCollectivite(getObmevoUser(), getSearchSession(searchSessionId).getDocumentModel(), collectiviteId);
			Pair budget = ObmevoHelper.getBudget(getObmevoUser(), getSearchSession(searchSessionId).getDocumentModel(), collectiviteId, budgetId);
			PluginModel plugin = getPluginModel(searchSessionId, pluginId);
			Class clazz = Class.forName(plugin.getPluginClass());
			Constructor cc = clazz.getConstructor(new Class[] { ObmevoUser.class });
			SearchPlugin xp = (SearchPlugin)cc.newInstance(new Object[] {getObmevoUser()});
			xp.setPluginModel(plugin);
			xp.setCollectivite(collectivite);
			xp.setBudget(budget);
			xp.setParameters(getParameters(searchParams));
			xp.setElementModel(getSearchSession(searchSessionId).getElementModel());
			xp.setListeResultatModel(getSearchSession(searchSessionId).getLrm());
			DataResultSet dataResultSet = xp.getResultSet();
			getSearchSession(searchSessionId).setDataResultSet(dataResultSet);
			getSearchSession(searchSessionId).setCollectivite(collectivite);
			getSearchSession(searchSessionId).setBudget(budget);
			return dataResultToSearchResult(dataResultSet, getSearchSession(searchSessionId).getLrm(), collectivite, budget, searchSessionId);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Flattens the input values of all parameters into one table; when two parameters share a key,
	 * the later one overwrites the earlier.
	 */
	public Hashtable<String,String> getParameters(List<SearchParameterDTO> searchParams) {
		Hashtable<String,String> toReturn = new Hashtable<String, String>();
		for (SearchParameterDTO searchParam : searchParams) {
			for (Map.Entry<String, String> entry : searchParam.getInputValues()) {
				// a decimal typed as the fr client takes it (0,5) is handed over as Java reads it (0.5)
				toReturn.put(entry.getKey(), entry.getValue().matches("-?[0-9]*,[0-9]+") ? entry.getValue().replace(',', '.') : entry.getValue());
			}
		}
		return toReturn;
	}

	/**
	 * The XPath starts with the element's path and each parameter appends its critere's resolved
	 * path; the same cloned criteria, now carrying their values as properties, are passed to the
	 * data layer next to the query string.
	 */
	public SearchResultDTO simpleSearch(String searchSessionId, String collectiviteId, String budgetId, List<SearchParameterDTO> searchParams) {
		try {
			/* searching the collectivite and budget pairs. */
			Pair collectivite = ObmevoHelper.getCollectivite(getObmevoUser(), getSearchSession(searchSessionId).getDocumentModel(), collectiviteId);
			Pair budget = ObmevoHelper.getBudget(getObmevoUser(), getSearchSession(searchSessionId).getDocumentModel(), collectiviteId, budgetId);
			
			/*
			 * querying database with dynamic xpath query. 
			 */
			StringBuffer xpathQuery = new StringBuffer();
			ElementModel elementModel = getSearchSession(searchSessionId).getElementModel();
			xpathQuery.append(elementModel.getPath().getPath());
			Vector<CritereModel> critereModels = new Vector<CritereModel>();
			ObmevoUser user = getObmevoUser();
			for (SearchParameterDTO searchParam:searchParams) {
				processSearchParameter(elementModel, searchParam, critereModels, xpathQuery, user);
			}

			DataResultSet dataResultSet = DataLayerManager.getImplementation().search(
					elementModel, 
					collectivite, 
					budget,
					xpathQuery.toString(),
					getSearchSession(searchSessionId).getLrm(), 
					critereModels, 
					getObmevoUser()
			);

			// Storing the result set, collectivite and budget is what later loadPage and
			// createExportRequest calls rely on.
			getSearchSession(searchSessionId).setDataResultSet(dataResultSet);
			getSearchSession(searchSessionId).setCollectivite(collectivite);
			getSearchSession(searchSessionId).setBudget(budget);

			return dataResultToSearchResult(dataResultSet, getSearchSession(searchSessionId).getLrm(), collectivite, budget, searchSessionId);
		} catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Requires an earlier search in the same search session, since it only moves the stored result
	 * set to another page and renders it with the same labels.
	 */
	public SearchResultDTO loadPage(String searchSessionId, int pageNumber) {
		try {
			DataResultSet dataResultSet = getSearchSession(searchSessionId).getDataResultSet();
			dataResultSet.setPage(pageNumber);
			return dataResultToSearchResult(dataResultSet, getSearchSession(searchSessionId).getLrm(), getSearchSession(searchSessionId).getCollectivite(), getSearchSession(searchSessionId).getBudget(), searchSessionId);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Renders one page as XML: a page element holding additional-data (navigation flag, search
	 * session id, element, etat and document ids, collectivite and budget), then columns, then
	 * values. Cells of each line follow the column order exactly, so the column and value loops
	 * must stay in step.
	 */
	private SearchResultDTO dataResultToSearchResult(
			DataResultSet dataResultSet,
			ListeResultatModel lrm,
			Pair collectivite,
			Pair budget,
			String searchSessionId
	) throws IOException, ParseException, SAXException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		SAXWriter writer = new SAXWriter(baos);
		writer.setPrettyPrint(false);
		writer.startDocument();
		AttributesImpl emptyAttrs = new AttributesImpl();
		writer.startElement("", "page", "page", emptyAttrs);
		writer.startElement("", "additional-data", "additional-data", emptyAttrs);
		AttributesImpl attr = new AttributesImpl();
		// The navigation value is "true" only when the element behind the result list has an XSLT.
		attr.addAttribute("", "value", "value", "String", Boolean.toString(lrm.getParent().getXslt() != null));
		writer.startElement("", "navigation", "navigation", attr);
		writer.endElement("", "navigation", "navigation");
		writer.startElement("", "searchSessionId", "searchSessionId", emptyAttrs);
		writer.characters(searchSessionId.toCharArray(), 0, searchSessionId.length());
		writer.endElement("", "searchSessionId", "searchSessionId");
		attr = new AttributesImpl();
		// The ids of element, etat and document are reached by climbing parents from the result
		// list, which is why initSearchWindow re-parents the cloned list.
		attr.addAttribute("", "id", "id", "String", lrm.getParent().getId());
		writer.startElement("", "element", "element", attr);
		writer.endElement("", "element", "element");
		attr = new AttributesImpl();
		attr.addAttribute("", "id", "id", "String", lrm.getParent().getParent().getId());
		writer.startElement("", "etat", "etat", attr);
		writer.endElement("", "etat", "etat");
		attr = new AttributesImpl();
		attr.addAttribute("", "id", "id", "String", lrm.getParent().getParent().getParent().getId());
		writer.startElement("", "document", "document", attr);
		writer.endElement("", "document", "document");
		attr = new AttributesImpl();
		// Collectivite and budget id and label pass through jsEscape before going into attributes.
		attr.addAttribute("", "id", "id", "String", jsEscape(collectivite.key));
		attr.addAttribute("", "lib", "lib", "String", jsEscape(collectivite.libelle));
		writer.startElement("", "collectivite", "collectivite", attr);
		writer.endElement("", "collectivite", "collectivite");
		attr = new AttributesImpl();
		attr.addAttribute("", "id", "id", "String", jsEscape(budget.key));
		attr.addAttribute("", "lib", "lib", "String", jsEscape(budget.libelle));
		writer.startElement("", "budget", "budget", attr);
		writer.endElement("", "budget", "budget");
		writer.endElement("", "additional-data", "additional-data");
		writer.startElement("", "columns", "columns", emptyAttrs);
		for (ChampModel champModel : lrm.getListeChamps()) {
			// Only fields displayed by default get a column, so the display attribute written
			// below is always "true".
			if (!champModel.isAfficheDefaut()) {
				continue;
			}
			attr = new AttributesImpl();
			attr.addAttribute("", "id", "id", "String", champModel.getId());
			attr.addAttribute("", "libelle", "libelle", "String", champModel.getLibelle());
			attr.addAttribute("", "datatype", "datatype", "String", champModel.getDatatype());
			attr.addAttribute("", "display", "display", "String", champModel.isAfficheDefaut() ? "true":"false");
			attr.addAttribute("", "aggregate", "aggregate", "Boolean", champModel.isSommePossible() ? "true" : "false");
			writer.startElement("", "column", "column", attr);
			writer.endElement("", "column", "column");
		}
		// A hidden docId column always follows the visible ones; the value loop writes the
		// document id in the same place.
		attr = new AttributesImpl();
		attr.addAttribute("", "id", "id", "String", "docId");
		attr.addAttribute("", "libelle", "libelle", "String", "docId");
		attr.addAttribute("", "datatype", "datatype", "String", "string");
		attr.addAttribute("", "display", "display", "String", "false");
		writer.startElement("", "column", "column", attr);
		writer.endElement("", "column", "column");
		// Hidden fields come last, after docId, each as a column that is not displayed.
		for (HiddenModel hidden : lrm.getHiddens()) {
			attr = new AttributesImpl();
			attr.addAttribute("", "id", "id", "String", hidden.getName());
			attr.addAttribute("", "display", "display", "String", "false");
			writer.startElement("", "column", "column", attr);
			writer.endElement("", "column", "column");
		}
		writer.endElement("", "columns", "columns");
		writer.startElement("", "values", "values", emptyAttrs);
		// Handlers that come back null are skipped without emitting a line.
		while (dataResultSet.hasNext()) {
			DataHandler dataHandler = dataResultSet.next();
			if (dataHandler != null) {
				writer.startElement("", "line", "line", emptyAttrs);
				// The index advances for every field, displayed or not, so values are read by
				// position in the full field list; with fields A (shown), B (not shown), C (shown)
				// and one hidden H, A reads column 0, C column 2 and H column 3.
				int i = 0;
				for (ChampModel champModel : lrm.getListeChamps()) {
					if (champModel.isAfficheDefaut()) {
						Object value = dataHandler.getValueAtColumn(i);
						String sVal = value != null ? value.toString() : null;
						// Attachment references become a nested pj-ref-list with one pj element
						// per reference instead of cell text.
						if (value instanceof PjRefHandler) {
							PjRefHandler pjs = (PjRefHandler) value;
							writer.startElement("", "cell", "cell", emptyAttrs);
							writer.startElement("", "pj-ref-list", "pj-ref-list", emptyAttrs);
							for (PJRefInfo pj : pjs.getPjs()) {
								AttributesImpl attrs = new AttributesImpl();
								attrs.addAttribute("", "id", "id", "string", pj.getId());
								attrs.addAttribute("", "nom", "nom", "string", pj.getNom());
								attrs.addAttribute("", "support", "support", "string", pj.getSupport());
								writer.startElement("", "pj", "pj", attrs);
								writer.endElement("", "pj", "pj");
							}
							writer.endElement("", "pj-ref-list", "pj-ref-list");
							writer.endElement("", "cell", "cell");
						} else {
							// Dates are rendered with the display date format; other values use
							// toString().
							if (value instanceof Date) {
								SimpleDateFormat sdf = new SimpleDateFormat(ParametreManager.getDisplayDateFormat());
								sVal = sdf.format((Date) value);
							}
							// A null value produces an empty cell so the line keeps its column
							// count.
							char[] ch = (value != null ? sVal : "").toString().toCharArray();
							writer.startElement("", "cell", "cell", emptyAttrs);
							writer.characters(ch, 0, ch.length);
							writer.endElement("", "cell", "cell");
						}
					}
					i++;
				}
				char[] ch = dataHandler.getDocumentId().toCharArray();
				writer.startElement("", "cell", "cell", emptyAttrs);
				writer.characters(ch, 0, ch.length);
				writer.endElement("", "cell", "cell");
				for (HiddenModel hidden : lrm.getHiddens()) {
					Object value = dataHandler.getValueAtColumn(i);
					String sVal = value != null ? value.toString() : "";
					// Hidden values go through SAXWriter.escapeText before being written, unlike
					// the visible cells above.
					char[] ch2 = SAXWriter.escapeText(sVal).toCharArray();
					writer.startElement("", "cell", "cell", emptyAttrs);
					writer.characters(ch2, 0, ch2.length);
					writer.endElement("", "cell", "cell");
					i++;
				}
				writer.endElement("", "line", "line");
			}
		}
		writer.endElement("", "values", "values");
		writer.endElement("", "page", "page");
		writer.endDocument();
		SearchResultDTO toReturn = new SearchResultDTO();
		// The buffered output is decoded as ISO-8859-1 to form the XML string.
		toReturn.setXml(baos.toString("ISO-8859-1"));
		PaginationInfoDTO paginationInfoDTO = new PaginationInfoDTO();
		// Page number, page count and total count come from the result set's current and estimated
		// figures.
		paginationInfoDTO.setCurrentPageNumber(dataResultSet.getCurrentPage());
		paginationInfoDTO.setPageCount(dataResultSet.getEstimatedPageCount());
		toReturn.setCountAll(dataResultSet.getEstimatedSize());
		toReturn.setPaginationInfo(paginationInfoDTO);
		return toReturn;
	}
	
	/**
	 * Puts a backslash before each single or double quote and copies every other character, e.g.
	 * O'Neil becomes O\'Neil; s must not be null.
	 */
	private static String jsEscape(String s) {
		StringBuffer ret = new StringBuffer();
		for (char c:s.toCharArray()) {
			switch(c) {
			case '\'':
				ret.append("\\'");
				break;
			case '"':
				ret.append("\\\"");
				break;
			default:
				ret.append(c);
			}
		}
		logger.debug(ret.toString());
		return ret.toString();
	}
	
	/**
	 * Sets the criteriaModel for which the data is included in the searchParameterDTO.
	 * 
	 * @param elementModel
	 * @param searchParam
	 * @param critereModels
	 * @param xpathQuery
	 * @param user
	 * @throws SAXException
	 */
	private void processSearchParameter(
			ElementModel elementModel, 
			SearchParameterDTO searchParam, 
			Vector<CritereModel> critereModels,
			StringBuffer xpathQuery,
			ObmevoUser user) throws SAXException {
		// Works on clone() of the element's critere and adds PropertyModel children to that clone.
		// A non-null operator is recorded as AND_OR; "||" also appends "|" and the element path
		// again, opening an XPath union branch. Each ##name## placeholder in the critere path is
		// then replaced by the submitted value, and braces become brackets at the end.
		CritereModel critereModel = elementModel.getCritere(searchParam.getCritereModelId()).clone();
		if (searchParam.getOperator() != null) {
			critereModel.addChild(new PropertyModel("AND_OR", searchParam.getOperator()), PropertyModel.QN);
			if ("||".equals(searchParam.getOperator())) {
				xpathQuery.append("|").append(elementModel.getPath().getPath());
			}
		}
		String data = critereModel.getPath().getPath();
		// Placeholders are found pairwise: from a "##" the next "##" after it closes the pattern.
		// For a path containing ##VALEUR:c##, the pattern is "##VALEUR:c##" and the parameter name
		// "VALEUR:c".
		int pos = data.indexOf("##");
		while(pos >= 0) {
			int endPos = data.indexOf("##", pos+2);
			String pattern = data.substring(pos, endPos+2);
			String paramName = pattern.substring(2, pattern.length()-2);
			String paramValue = searchParam.getValue(paramName);
			// Submitted values are matched against the inputs only to record last values and to
			// pick the substitution form; the substitution itself happens further down.
			if (paramValue != null) {
				for (XmlMarshallable champ : critereModel.getInputs()) {
					if (champ instanceof InputModel) {
						InputModel input = (InputModel) champ;
						if (("VALEUR:"+input.getId()).equals(paramName)) {
							// saving the last value input by the user
							try {
								// Typed values are saved as the user's last input, which
								// getCritereItems later offers as the widget's initial value.
								DataLayerManager.getImplementation().setLastInputValue(
									input.getId(), 
									paramValue,
									user 
								);
							} catch(Exception ex) {
								throw new RuntimeException(ex);
							}
							// A date is parsed with the display format and reformatted with the
							// input's XML date format before substitution.
							if ("date".equals(input.getDatatype())) {
								SimpleDateFormat sdf = new SimpleDateFormat(ParametreManager.getDisplayDateFormat());
								try {
									Date d = sdf.parse(paramValue);
									sdf = new SimpleDateFormat(input.getXmlDateFormat());
									paramValue = sdf.format(d);									
								} catch(ParseException ex) {
									logger.info("invalid date format: "+paramValue);
									// An unparsable date becomes the two-character text "" so the
									// path still gets an empty string literal.
									paramValue = "\"\"";
								}
							} else {
								// the value between the quotes of the path stays a value
								data = data.replace("\"" + pattern + "\"", XPathModel.literal(paramValue));
							}
							// After the matching value input, no further inputs are checked for
							// this placeholder.
							break;
						}
						// Operator parameters are only remembered under "<inputId>.OPERATEUR";
						// their value is substituted like any other below.
						if (("OPERATEUR:"+input.getId()).equals(paramName)) {
							// saving the last value selected by the user.
							try {
								DataLayerManager.getImplementation().setLastInputValue(
										input.getId()+".OPERATEUR", 
										paramValue,
										user 
									);
							} catch(Exception ex) {
								throw new RuntimeException(ex);
							}
						}
					}
				}
				// Any placeholder occurrence still left, such as an unquoted one or a date,
				// receives the raw value.
				data = data.replace(pattern, paramValue);
			} else {
				// A parameter with no value is replaced by the two-character text "", giving an
				// empty string literal.
				data = data.replace(pattern, "\"\"");
			}
			// The search restarts from the beginning, and since replace() removes every occurrence
			// of the pattern, each placeholder name is handled once.
			pos = data.indexOf("##");
			// The resulting name and value (reformatted for dates, null when missing) are kept on
			// the clone; saveRequest stores these clones inside a RechercheModel.
			critereModel.addChild(new PropertyModel(paramName, paramValue), PropertyModel.QN);
		}
		// Braces are turned into brackets only after substitution, so braces inside submitted
		// values become brackets as well.
		data = data.replaceAll("\\{", "[").replaceAll("\\}", "]");
		critereModels.add(critereModel);
		xpathQuery.append(data);
	}
	
	/**
	 * A plugin's own criteria are searched first, then the criteria it references from the
	 * element; null means neither list holds that id.
	 */
	private CritereModel getCritereModel(String searchSessionId, String critereId, String pluginId){
		if (pluginId == null) {
			return getSearchSession(searchSessionId).getElementModel().getCritere(critereId);
		} else {
			for (CritereModel cm : getPluginModel(searchSessionId, pluginId).getCriteres()) {
				if (cm.getId().equals(critereId)) {
					return cm;
				}
			}
			for (CritereRefModel crm : getPluginModel(searchSessionId, pluginId).getCriteresOp()) {
				CritereModel cm = getSearchSession(searchSessionId).getElementModel().getCritere(crm.getIdRef());
				if (cm.getId().equals(critereId)) {
					return cm;
				}
			}
			return null;
		}
	}
	
	/**
	 * Only plugins of type "search" or "export" that are available for the current data layer name
	 * can be found; any other id returns null.
	 */
	private PluginModel getPluginModel(String searchSessionId, String pluginId) {
		try {
			String persistence = DataLayerManager.getImplementation().getLayerName();
			for (PluginModel pm : getSearchSession(searchSessionId).getElementModel().getPlugins()) {
				if (
						(pm.getPluginType().equals("search") || pm.getPluginType().equals("export")) &&
						pm.isAvailableFor(persistence)) {
					if (pluginId.equals(pm.getId())) {
						return pm;
					}
				}
			}
			return null;
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns null for an unknown or unavailable plugin; otherwise the plugin's own criteria are
	 * sent as required and its referenced element criteria as optional, with the type converted by
	 * pluginTypeStrToInt.
	 */
	public SearchInitParametersDTO getSearchInitParameters(String searchSessionId, String pluginId) {
		try {
			PluginModel pm = getPluginModel(searchSessionId, pluginId);
			if (pm == null) {
				return null;
			}
			List<CritereTypeDTO> requiredCriteresTypes = new ArrayList<CritereTypeDTO>();
			for (CritereModel cm : pm.getCriteres()) {
				requiredCriteresTypes.add(new CritereTypeDTO(cm.getId(), cm.getLibelle()));
			}
			List<CritereTypeDTO> optionalCriteresTypes = new ArrayList<CritereTypeDTO>();
			for (CritereRefModel crm : pm.getCriteresOp()) {
				CritereModel cm = getSearchSession(searchSessionId).getElementModel().getCritere(crm.getIdRef());
				optionalCriteresTypes.add(new CritereTypeDTO(cm.getId(), cm.getLibelle()));
			}
			return new SearchInitParametersDTO(requiredCriteresTypes, optionalCriteresTypes, pluginId, pluginTypeStrToInt(pm.getPluginType()));
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Each criterion of the saved request is returned with its stored property values so the
	 * client can refill the widgets.
	 */
	public SearchInitParametersDTO getSearchInitParametersForSavedSearch(String searchSessionId, String searchId) {
		try{
			SearchSessionContainer.SearchSession ss = getSearchSession(searchSessionId);
			ObmevoUser user = getObmevoUser();
			ElementModel em = ss.getElementModel();
			RechercheModel rm = DataLayerManager.getImplementation().getSavedRequest(em, user, searchId);
			List<CritereTypeDTO> requiredCriteresTypes = new ArrayList<CritereTypeDTO>();
			for (CritereModel cm : rm.getCriteres()) {
				CritereTypeDTO critere = new CritereTypeDTO(cm.getId(), cm.getLibelle());
				for (PropertyModel pm:cm.getValeurs()) {
					critere.addProperty(pm.getName(), pm.getValue());
				}
				requiredCriteresTypes.add(critere);
			}
			return new SearchInitParametersDTO(requiredCriteresTypes);
		} catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Merges available plugins (search plugins as 1, export plugins as EXPORT_PLUGIN) with the
	 * user's saved requests fetched with the false flag, then sorts everything case-insensitively
	 * by label.
	 */
	public List<StoredSearchDTO> getStoredSearchs(String searchSessionId) {
		try {
			String persistence = DataLayerManager.getImplementation().getLayerName();
			List<StoredSearchDTO> toReturn = new ArrayList<StoredSearchDTO>();
			for (PluginModel pm : getSearchSession(searchSessionId).getElementModel().getPlugins()) {
				if (pm.getPluginType().equals("search") && pm.isAvailableFor(persistence)) {
					toReturn.add(new StoredSearchDTO(pm.getId(), pm.getDisplayName(), 1, pm.getResource()));
				} else if (pm.getPluginType().equals("export") && pm.isAvailableFor(persistence)) {
					toReturn.add(new StoredSearchDTO(pm.getId(), pm.getDisplayName(), StoredSearchDTO.EXPORT_PLUGIN, pm.getResource()));
				}
			}
			for (RechercheModel rm : DataLayerManager.getImplementation().getSavedRequests(
					getSearchSession(searchSessionId).getElementModel(),
					this.getObmevoUser(),
					false
			)) {
				toReturn.add(new StoredSearchDTO(rm.getId(), rm.getDisplayName(), StoredSearchDTO.SAVED_REQUEST, rm.getResource()));
			}
			Collections.sort(toReturn, new Comparator<StoredSearchDTO>(){
				public int compare(StoredSearchDTO o1,
						StoredSearchDTO o2) {
					return o1.getLibelle().compareToIgnoreCase(o2.getLibelle());
				}
			});
			return toReturn;
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same saved requests and sorting as getStoredSearchs, without the plugins.
	 */
	public List<StoredSearchDTO> getSavedPrivateSearchs(String searchSessionId) {
		try {
			DataLayerManager.getImplementation().getLayerName();
			List<StoredSearchDTO> toReturn = new ArrayList<StoredSearchDTO>();
			for (RechercheModel rm : DataLayerManager.getImplementation().getSavedRequests(
					getSearchSession(searchSessionId).getElementModel(),
					this.getObmevoUser(),
					false
			)) {
				toReturn.add(new StoredSearchDTO(rm.getId(), rm.getDisplayName(), StoredSearchDTO.SAVED_REQUEST, rm.getResource()));
			}
			Collections.sort(toReturn, new Comparator<StoredSearchDTO>(){
				public int compare(StoredSearchDTO o1,
						StoredSearchDTO o2) {
					return o1.getLibelle().compareToIgnoreCase(o2.getLibelle());
				}
			});
			return toReturn;
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Any failure is logged and reported as false rather than thrown.
	 */
	public boolean isPjAvailable(String collectivite, String pjNom) {
		try {
			return DataLayerManager.getImplementation().isPjAvailable(new Pair(collectivite, ""), pjNom, getObmevoUser());
		} catch(Exception ex) {
			logger.error("in isPjAvailable("+collectivite+","+pjNom+")", ex);
			return false;
		}
	}

	/**
	 * Reuses processSearchParameter to obtain cloned criteria carrying their values; the XPath it
	 * builds is not used, but the last input values are still saved as a side effect. Errors are
	 * collected rather than thrown, the request is saved only when none occurred, and the result
	 * is "OK" or "ERROR"; when several errors occur only the last is logged.
	 */
	public String saveRequest(String searchSessionId, List<SearchParameterDTO> searchParams, String requestName) {
		String ret = "OK";
		Exception exceptionThrown = null;
		SearchSessionContainer.SearchSession searchSession = getSearchSession(searchSessionId);
		ObmevoUser user = getObmevoUser();
		StringBuffer xpathQuery = new StringBuffer();
		Vector<CritereModel> critereModels = new Vector<CritereModel>();
		try {
			for (SearchParameterDTO searchParam:searchParams) {
				processSearchParameter(searchSession.getElementModel(), searchParam, critereModels, xpathQuery, user);
			}
		} catch(SAXException saxEx) {
			exceptionThrown = saxEx;
		}
		RechercheModel rm = new RechercheModel(RechercheModel.QN);
		rm.setName(requestName);
		for (CritereModel cm : critereModels) {	
			try {
				rm.addChild(cm, CritereModel.QN);
			} catch(Exception ex) {
				exceptionThrown = ex;
			}
		}
		
		if (exceptionThrown == null) {
			try {
				DataLayerManager.getImplementation().saveRequest(searchSession.getElementModel(), rm, user);
			} catch(DataConfigurationException ex) {
				exceptionThrown = ex;
			}
		}
		if (exceptionThrown != null) {
			logger.error("saveRequest(String,List<SearchParameterDTO>,String)", exceptionThrown);
			ret = "ERROR";
		}
		return ret;
	}

	/**
	 * Same flow as the three-argument saveRequest, except the given id is set on the
	 * RechercheModel before it is passed to the data layer.
	 */
	public String saveRequest(String searchSessionId, List<SearchParameterDTO> searchParams, String requestName, String requestId) {
		String ret = "OK";
		Exception exceptionThrown = null;
		SearchSessionContainer.SearchSession searchSession = getSearchSession(searchSessionId);
		ObmevoUser user = getObmevoUser();
		StringBuffer xpathQuery = new StringBuffer();
		Vector<CritereModel> critereModels = new Vector<CritereModel>();
		try {
			for (SearchParameterDTO searchParam:searchParams) {
				processSearchParameter(searchSession.getElementModel(), searchParam, critereModels, xpathQuery, user);
			}
		} catch(SAXException saxEx) {
			exceptionThrown = saxEx;
		}
		RechercheModel rm = new RechercheModel(RechercheModel.QN);
		rm.setName(requestName);
		rm.setId(requestId);
		for (CritereModel cm : critereModels) {	
			try {
				rm.addChild(cm, CritereModel.QN);
			} catch(Exception ex) {
				exceptionThrown = ex;
			}
		}
		
		if (exceptionThrown == null) {
			try {
				DataLayerManager.getImplementation().saveRequest(searchSession.getElementModel(), rm, user);
			} catch(DataConfigurationException ex) {
				exceptionThrown = ex;
			}
		}
		if (exceptionThrown != null) {
			logger.error("saveRequest(String,List<SearchParameterDTO>,String,String)", exceptionThrown);
			ret = "ERROR";
		}
		return ret;
	}

	/**
	 * The export plugin is loaded by class name like search plugins and writes into an in-memory
	 * buffer. The bytes and MIME type are stored in the HTTP session under
	 * "export-<searchSessionId>", replacing any earlier export of that search session, and the
	 * returned relative URL lets the client fetch them.
	 */
	public String processPluginExport(String searchSessionId, String collectiviteId, String budgetId, String pluginId, List<SearchParameterDTO> searchParams) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String mimeType = null;
		try {
			Pair collectivite = ObmevoHelper.getCollectivite(getObmevoUser(), getSearchSession(searchSessionId).getDocumentModel(), collectiviteId);
			Pair budget = ObmevoHelper.getBudget(getObmevoUser(), getSearchSession(searchSessionId).getDocumentModel(), collectiviteId, budgetId);
			PluginModel plugin = getPluginModel(searchSessionId, pluginId);
			Class clazz = Class.forName(plugin.getPluginClass());
			Constructor cc = clazz.getConstructor(new Class[] { ObmevoUser.class });
			ExportPlugin xp = (ExportPlugin)cc.newInstance(new Object[] {getObmevoUser()});
			xp.setPluginModel(plugin);
			xp.setCollectivite(collectivite);
			xp.setBudget(budget);
			xp.setParameters(getParameters(searchParams));
			xp.setElementModel(getSearchSession(searchSessionId).getElementModel());
			xp.setOutputStream(baos);
			// Progress callbacks are accepted and ignored.
			xp.setProgressListener(new ExportPlugin.ProgressListener() {
				public void setProgressInfos(int arg0, String msg) {
					
				}
				public void pushProgress() {
					
				}
				public void setProgressVisible(boolean arg0) {
					
				}
			});
			// computeParameters runs before the default file extension is read and before
			// doExport, which is the order the plugin is driven in here.
			xp.computeParameters();
			String suffix = xp.getDefaultFileExtension();
			// The MIME type is looked up with the lowercased extension.
			mimeType = ViewAttachmentAction.MIME_TYPES.get(suffix.toLowerCase());
			xp.doExport();
			baos.flush();
			baos.close();
		} catch(Exception ex) {
			logger.error("processPluginExport(String,List<SearchParameterDTO>)", ex);
			throw new RuntimeException(ex);
		}
		getThreadLocalRequest().getSession().setAttribute("export-"+searchSessionId, new ExportResult(baos.toByteArray(), mimeType));
		return "getExportResult.do?searchSessionId="+searchSessionId;
	}
	
	/**
	 * Maps "export" to EXPORT_PLUGIN, "search" to 1 and anything else, including null, to 0;
	 * getStoredSearchs uses the same 1 for search plugins.
	 */
	private static int pluginTypeStrToInt(String pluginType) {
		if ("export".equals(pluginType)) {
			return StoredSearchDTO.EXPORT_PLUGIN;
		} else if ("search".equals(pluginType)) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * triDefaut and ordre are parallel comma lists: with tri "A,C" and ordre "DESC,ASC", field C
	 * gets sort position 1 and order 0. ordre must have an entry for each position of tri. Only
	 * displayable fields are returned, and the sorted ones are also listed by position.
	 */
	public ListResultatDTO getListResultatDTO(String searchSessionId) {
		SearchSessionContainer.SearchSession ss = this.getSearchSession(searchSessionId);
		ListeResultatModel lrm = ss.getLrm();
		ListResultatDTO ret = new ListResultatDTO();
		// for each column or summary
		String[] tri = lrm.getTriDefaut().split(",");
		String[] ordres = lrm.getOrdre().split(",");
		ArrayList<DisplayableFieldDTO> sortedFields = new ArrayList<DisplayableFieldDTO>();
		for (ChampModel cm:lrm.getListeChamps()) {
			if (!cm.isAffichable()) {
				continue;
			};
			DisplayableFieldDTO field = new DisplayableFieldDTO(cm.getId(), cm.getLibelle(), cm.isAfficheDefaut());
			int triPos = findInStringArray(tri, field.getId());
			if (triPos >= 0) {
				field.setSortPosition(triPos);
				// 1 = descending, 0 = ascending
				field.setSortOrder("DESC".equals(ordres[triPos]) ? 1 : 0);
				sortedFields.add(field);
			}
			ret.addField(field);
		}
		java.util.Collections.sort(sortedFields, 
			new Comparator<DisplayableFieldDTO>() {
				public int compare(DisplayableFieldDTO o1,
						DisplayableFieldDTO o2) {
					return o1.getSortPosition() - o2.getSortPosition();
				}
			});
		for(DisplayableFieldDTO field: sortedFields) {
			ret.addSortField(field);
		}
		return ret;
	}
	
	/**
	 * Returns the index of the first equal entry, or -1 when absent.
	 */
	private int findInStringArray(String[] array, String what){
		int ret = -1;
		for (int i = 0; i < array.length; i++) {
			if (what.equals(array[i])) {
				ret = i;
				break;
			}
		}
		return ret;
	}

	/**
	 * Returns null on success or the exception message. Fields are checked one by one, and the
	 * result list is changed only after all of them pass, so a rejected field leaves the sort and
	 * display settings untouched.
	 */
	public String setListResultatDTO(String searchSessionId,
			ListResultatDTO lr) {
		try {
			SearchSessionContainer.SearchSession ss = this.getSearchSession(searchSessionId);
			ListeResultatModel lrm = ss.getLrm();	

			// we build the sorted list of fields.
			ArrayList<DisplayableFieldDTO> sortedFieldsLst = new ArrayList<DisplayableFieldDTO>();
			for(DisplayableFieldDTO field: lr.getDisplayableFields()) {
				sortedFieldsLst.add(field);
			}
			// Fields sorted by position yield the new sort lists; a negative position marks an
			// unsorted field, sorts first and is skipped below. With X (-1), Y (1, DESC) and Z (0,
			// ASC) the order is X, Z, Y, giving tri "Z,Y" and ordre "ASC,DESC".
			java.util.Collections.sort(
				sortedFieldsLst, 
				new Comparator<DisplayableFieldDTO>() {
					public int compare(DisplayableFieldDTO o1,
							DisplayableFieldDTO o2) {
						return o1.getSortPosition() - o2.getSortPosition();
					}
				}
			);

			StringBuffer sortedFields = new StringBuffer();
			StringBuffer sortOrders = new StringBuffer();
			Vector<ChampModel> modified = new Vector<ChampModel>();
			for (int i=0;i<lr.getDisplayableFields().size();i++) {
				DisplayableFieldDTO field = lr.getDisplayableFields().get(i);
				ChampModel cm = lrm.getChamps().get(field.getId());
				if (cm != null) {
					cm = cm.clone();				
					// A field that is sorted (order other than -1 and position at least 0) must
					// also be displayed, otherwise the whole call is rejected.
					if ((field.getSortOrder() != -1) && (field.getSortPosition() >= 0)) {
						if (!field.isDisplay()) {
							throw new Exception(field.getId()+": on ne peut pas trier sur un champ non affich\u00e9.");
						}
					}
					cm.setAfficheDefaut(field.isDisplay());
					// The same index walks the position-sorted copy, so the loop covers every
					// field once in each list.
					DisplayableFieldDTO field2 = sortedFieldsLst.get(i);
					if (field2.getSortPosition() >= 0) {
						sortedFields.append(field2.getId()).append(",");
						sortOrders.append(field2.getSortOrder() == 1 ? "DESC":"ASC").append(",");
					}
					modified.add(cm);
				} else {
					throw new Exception("Champ "+field.getId()+" non trouv\u00e9 !");
				}
			}
			// The trailing comma of each list is dropped; with no sorted field both lists stay
			// empty.
			if (sortedFields.length() > 0) {
				sortedFields.deleteCharAt(sortedFields.length() - 1);
			}
			if (sortOrders.length() > 0) {
				sortOrders.deleteCharAt(sortOrders.length() - 1);
			}
			lrm.setTriDefaut(sortedFields.toString());
			lrm.setOrdre(sortOrders.toString());
			// Display flags are applied through clones of the champs, built in the loop above.
			lrm.changeAllDisplayableChamps(modified);
			return null;
		} catch(Exception ex) {
			return ex.getMessage();
		}
	}
	
	/**
	 * When the data layer fails, coll is still the empty Vector created above, so the returned
	 * list holds only the error message.
	 */
	public List<String> getDistinctValues(String searchSessionId, String collectivite, String budget, String path) {
		SearchSessionContainer.SearchSession searchSession = getSearchSession(searchSessionId);
		ObmevoUser user = getObmevoUser();
		ElementModel element = searchSession.getElementModel();
		Collection<String> coll = new Vector<String>();		
		try {
			coll = 
				DataLayerManager.getImplementation().getDistinctValues(
					element,
					new Pair(collectivite, collectivite),
					new Pair(budget, budget),
					path, 
					user
				);
		} catch(Exception ex) {
			logger.error("getDistinctValues("+searchSessionId+","+collectivite+","+budget+","+path+")", ex);
			coll.add(ex.getMessage());
		}
		ArrayList<String> list = new ArrayList<String>();
		list.addAll(coll);
		return list;
	}
	
	/**
	 * If the documents cannot be loaded an empty DocumentsDTO is returned. Every document is
	 * listed, but only its exportable etats.
	 */
	public DocumentsDTO getDocuments() {
		getObmevoUser();
        DocumentsModel docsModel = null;
        try {
        	docsModel = Loader.getDocumentsInfos(null);
        } catch(Exception ex) {
			
        }

        DocumentsDTO ret = new DocumentsDTO();
        
		if (docsModel != null) {
			for(DocumentModel dm:docsModel.getDocuments()) {
				DocumentDTO doc = new DocumentDTO(dm.getId(), dm.getTitre());
				for (EtatModel em:dm.getEtats()) {
					if (em.isExportable()) {
						EtatDTO etat = new EtatDTO(em.getId(), em.getTitre(), em.isExportable(), em.isMultiPage());
						doc.addEtat(etat);
					}
				}
				ret.addDocument(doc);
			}
		}
		return ret;
	}
	
	/**
	 * A failure is logged and whatever configs were converted before it are returned.
	 */
	public List<ConfigExportDTO> getListeConfigExport(String docId, String etatId) {
		ObmevoUser user = getObmevoUser();
		ArrayList<ConfigExportDTO> ret = new ArrayList<ConfigExportDTO>();
		try {
			Vector<ConfigModel> configs = DataLayerManager.getImplementation().getListeConfigsExport(docId, etatId, user);
			for(ConfigModel cfg: configs){
				ConfigExportDTO dto = 
					new ConfigExportDTO(
							cfg.getId(),
							cfg.getDocID(), 
							cfg.getEtatID(), 
							cfg.getOwner(), 
							cfg.getDateCreation(),
							cfg.getCode(),
							cfg.getLibelle()
					);
				ret.add(dto);
			}
		} catch(Exception ex) {
			logger.error("getListeConfigExport(String,String", ex);
		}
		return ret;
	}

	/**
	 * Builds the edit view of a stored export config: the first child element of the stored export
	 * model with its saved fields, completed by the element's other configured fields, then
	 * sub-elements recursively. If loading the documents fails, null is returned; other failures
	 * are logged and the ConfigExportDTO built so far is returned, possibly without an export
	 * model.
	 */
	public ConfigExportDTO getExportModel(String docId, String etatId, String id) {
		ObmevoUser user = getObmevoUser();
		ConfigExportDTO ret = null;
		try {
			ConfigModel cfg = DataLayerManager.getImplementation().getConfigExport(docId, etatId, id, user);
			ret = 
				new ConfigExportDTO(
						cfg.getId(),
						cfg.getDocID(), 
						cfg.getEtatID(), 
						cfg.getOwner(), 
						cfg.getDateCreation(),
						cfg.getCode(),
						cfg.getLibelle()
				);
			ExportModel em = cfg.getExportModel();
			ExportModelDTO emd = 
				new ExportModelDTO(
					cfg.getDocID(), 
					cfg.getEtatID(), 
					em.getId(), 
					em.getLibelle(), 
					em.getCode()
				);
			// Only the first child of the stored export model is read as the top element.
			ExportElementModel eem = em.getEnfants().get(0);
			ExportElementDTO element = new ExportElementDTO(eem.getId(), eem.getLibelle());
			for (ExportChampModel ecm : eem.getChamps()) {
				ExportChampDTO ecd = 
					new ExportChampDTO(
						ecm.getId(),
						ecm.getLibelle(),
						ecm.isEditable(),
						ecm.isSelectionne(),
						ecm.isIdentifiant()
					);
				element.addChamp(ecd);
			}
			DocumentsModel docsModel = null;
	        try {
	        	docsModel = Loader.getDocumentsInfos(null);
	        } catch(Exception ex) {
	        	logger.error("getExportModel(String,String,String)", ex);
	        	return null;
				
	        }
			EtatModel etat = docsModel.getDocumentById(docId).getEtatById(etatId);
			ElementModel elMo = etat.getElementById(eem.getId());
			for (ChampModel cmo : elMo.getListeResultat().getListeChamps()) {
				// Fields configured for the element but absent from the stored export are added as
				// neither editable nor selected; at this level the exportable flag is not checked,
				// unlike in the recursive helpers.
				if (element.getChampById(cmo.getId()) == null) {
					ExportChampDTO champ = 
						new ExportChampDTO(
							cmo.getId(), 
							cmo.getLibelle(), 
							false, false, 
							cmo.isIdentifiant()
					);
					element.addChamp(champ);
				}
			}
			for (ExportElementModel ssElement:eem.getEnfants()) {
				element.addEnfant(convertExportElementModelToExportElementDTO(ssElement, etat));
			}
			emd.setElement(element);
			ret.setExportModel(emd);
		} catch(Exception ex) {
			logger.error("getExportModel(String,String,String)", ex);
		}
		return ret;
	}

	/**
	 * Starts a new config from the etat's importable element with only exportable fields, all
	 * unselected; the id stays null, so saveExportModel will insert it.
	 */
	public ConfigExportDTO createExportModel(String docId, String etatId) {
		getObmevoUser();
		ConfigExportDTO ret = null;
		try {
			ret = new ConfigExportDTO(null,	docId, etatId, null, null, "", "");
			ExportModelDTO emd = new ExportModelDTO(docId, etatId, null, "", "");
			DocumentsModel docsModel = null;
	        try {
	        	docsModel = Loader.getDocumentsInfos(null);
	        } catch(Exception ex) {
	        	logger.error("createExportModel(String,String)", ex);
	        	return null;
	        }
			EtatModel etat = docsModel.getDocumentById(docId).getEtatById(etatId);
			ElementModel elMo = etat.getImportableElement();
			ExportElementDTO element = 
				new ExportElementDTO(elMo.getId(), elMo.getTitre());
			for (ChampModel cmo:elMo.getListeResultat().getListeChamps()) {
				if (cmo.isExportable()) {
					ExportChampDTO champ = 
						new ExportChampDTO(
							cmo.getId(),
							cmo.getLibelle(),
							false, false, cmo.isIdentifiant()
					);
					element.addChamp(champ);
				}
			}
			for (ElementModel ssElement:elMo.getSousElements()) {
				element.addEnfant(convertElementModelToExportElementDTO(ssElement));
			}
			emd.setElement(element);
			ret.setExportModel(emd);
		} catch(Exception ex) {
			logger.error("createExportModel(String,String)", ex);
		}
		return ret;
	}
	
	/**
	 * Copies stored fields, then adds the element's exportable fields not yet present, unselected,
	 * and recurses into stored children; each stored element id must exist in the etat.
	 */
	private static ExportElementDTO convertExportElementModelToExportElementDTO(ExportElementModel eem, EtatModel etat){
		ExportElementDTO ret =
			new ExportElementDTO(
				eem.getId(),
				eem.getLibelle()
			);
		for (ExportChampModel ecm:eem.getChamps()) {
			ret.addChamp(
				new ExportChampDTO(
					ecm.getId(),
					ecm.getLibelle(),
					ecm.isEditable(),
					ecm.isSelectionne(),
					ecm.isIdentifiant()
				)
			);
		}
		ElementModel elMo = etat.getElementById(eem.getId());
		for (ChampModel cmo:elMo.getListeResultat().getListeChamps()) {
			if (cmo.isExportable()) {
				if (ret.getChampById(cmo.getId()) == null){
					ExportChampDTO champ =
						new ExportChampDTO(
							cmo.getId(),
							cmo.getLibelle(),
							false, false, cmo.isIdentifiant()
					);
					ret.addChamp(champ);
				}
			}
		}
		for (ExportElementModel eem2: eem.getEnfants()) {
			ret.addEnfant(convertExportElementModelToExportElementDTO(eem2, etat));
		}
		return ret;
	}
	
	/**
	 * Builds an export tree straight from the configuration: exportable fields, unselected, and
	 * all sub-elements recursively.
	 */
	private ExportElementDTO convertElementModelToExportElementDTO(ElementModel el) {
		ExportElementDTO ret = 
			new ExportElementDTO(el.getId(), el.getTitre());
		for (ChampModel champ:el.getListeResultat().getListeChamps()) {
			if (champ.isExportable()) {
				ret.addChamp(
					new ExportChampDTO(
						champ.getId(),
						champ.getLibelle(),
						false,
						false,
						champ.isIdentifiant()
					)
				);
			}
		}
		for (ElementModel ssEl:el.getSousElements()) {
			ret.addEnfant(convertElementModelToExportElementDTO(ssEl));
		}
		return ret;
	}

	/**
	 * A config with an id is updated and one without is inserted; failures give "ERROR".
	 */
	public String saveExportModel(ConfigExportDTO config) {
		String ret = "OK";
		ObmevoUser user = getObmevoUser();
		try {
			ConfigModel cfg = createConfigModel(config);
			if (cfg.getId() != null) {
				DataLayerManager.getImplementation().updateConfigExport(cfg, user);
			} else {
				DataLayerManager.getImplementation().insertConfigExport(cfg, user);
			}
		} catch (Exception ex) {
			logger.error("saveExportModel(ConfigExportDTO)", ex);
			ret = "ERROR";
		}
		return ret;
	}
	
	/**
	 * The export model takes both its id and code from the config code and is marshalled as
	 * ISO-8859-1 XML into the config lines; a marshalling failure is only logged and whatever
	 * bytes were written are stored.
	 */
	private ConfigModel createConfigModel(ConfigExportDTO config){
		ConfigModel cfg = new ConfigModel(ConfigModel.QN);
		cfg.setCode(config.getCode());
		cfg.setLibelle(config.getLibelle());
		cfg.setDocID(config.getDocID());
		cfg.setEtatID(config.getEtatID());
		if (config.getDateCreation() != null) {
			cfg.setDateCreation(config.getDateCreation());
		}
		if (config.getId() != null) {
			cfg.setId(config.getId());
		}
		ExportModel em = new ExportModel(ExportModel.QN);
		em.setId(cfg.getCode());
		em.setCode(cfg.getCode());
		em.setLibelle(cfg.getLibelle());
		em.addEnfant(createExportElementModel(config.getExportModel()));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			OutputStreamWriter os = new OutputStreamWriter(baos, "ISO-8859-1");
			XmlOutputter xo = new XmlOutputter(os, "ISO-8859-1");
			em.marshall(xo);
			// Flushing pushes the writer's buffered characters into baos before toByteArray reads
			// it.
			os.flush();
		} catch(Exception ex) {
			logger.error("marshalling em", ex);
		}
		cfg.setConfigLines(baos.toByteArray());
		return cfg;
	}
	
	private ExportElementModel createExportElementModel(ExportModelDTO m){
		return createExportElementModel(m.getElement());
	}
	
	/**
	 * m.ensureKeysSelected() runs on the DTO before its fields are copied, so its effect is part
	 * of the saved model; children are converted recursively.
	 */
	private ExportElementModel createExportElementModel(ExportElementDTO m) {
		m.ensureKeysSelected();
		ExportElementModel eem = 
			new ExportElementModel(ExportElementModel.QN);
		eem.setId(m.getId());
		eem.setLibelle(m.getLibelle());
		for (ExportChampDTO champ:m.getChamps()) {
			ExportChampModel ecm = new ExportChampModel(ExportChampModel.QN);
			ecm.setId(champ.getId());
			ecm.setLibelle(champ.getLibelle());
			ecm.setEditable(champ.isEditable());
			ecm.setIdentifiant(champ.isIdentifiant());
			ecm.setSelectionne(champ.isSelectionne());
			eem.addChamp(ecm);
		}
		for (ExportElementDTO ee:m.getEnfants()) {
			eem.addEnfant(createExportElementModel(ee));
		}
		return eem;
	}

	/**
	 * Only doc, etat and id are set, which is all the delete call receives; failures are reported
	 * as "ERROR - " followed by the message.
	 */
	public String deleteExportModel(String docId, String etatId, String id) {
		String ret = "OK";
		ConfigModel cm = new ConfigModel(ConfigModel.QN);
		cm.setDocID(docId);
		cm.setEtatID(etatId);
		cm.setId(id);
		ObmevoUser user = getObmevoUser();
		try {
			DataLayerManager.getImplementation().deleteConfigExport(cm, user);
		} catch(Exception ex) {
			logger.error("deleteExportModel(String,String,String)", ex);
			ret = "ERROR - "+ex.getMessage();
		}
		
		return ret;
	}

	public SearchSessionDTO getSearchSessionInformations(String searchSessionId) {
		logger.debug("getSearchSessionInformations("+searchSessionId+")");
		SearchSessionContainer.SearchSession searchSession = getSearchSession(searchSessionId);
		return searchSession.getSearchSessionDTO();
	}

	/**
	 * Needs a prior search in this search session, since the job takes the stored result set and
	 * its estimated size. A non-numeric config id makes Long.parseLong throw, which is logged and
	 * gives "ERROR".
	 */
	public String createExportRequest(String searchSessionId, String exportConfigId, String fileName, String exportName) {
		String ret = "ERROR";
		SearchSessionContainer.SearchSession searchSession = getSearchSession(searchSessionId);
		ObmevoUser user = getObmevoUser();
		searchSession.getElementModel();
		try {
			ExportJob ej = new ExportJob();
			ej.setDataResultSet(searchSession.getDataResultSet());
			ej.setDocumentId(searchSession.getDocumentId());
			ej.setEtatId(searchSession.getEtatId());
			ej.setElementId(searchSession.getElementId());
			ej.setExportConfigId(Long.parseLong(exportConfigId));
			ej.setExportName(exportName);
			ej.setFileName(fileName);
			ej.setSize(searchSession.getDataResultSet().getEstimatedSize());
			DataLayerManager.getImplementation().createExportJob(ej, user);
			ret = "OK";
		} catch(Exception ex) {
			logger.error("createExportRequest(String,String,String,String)", ex);
		}
		return ret;
	}
	
	public String getDocumentType(String searchSessionId) {
		return getSearchSession(searchSessionId).getDocumentId();
	}

	/**
	 * Describes the collectivite hierarchy of a document: one entry per parent level numbered from
	 * 0, labels passed through escapeHtml, plus the document's special keys with label and
	 * position.
	 */
	public CollectiviteTreeDTO getCollectiviteTree(String documentId, boolean includeBudgetSK) {
		getObmevoUser();
        DocumentsModel docsModel = ObmevoHelper.getDocumentsModel();
        DocumentModel dm = docsModel.getDocumentById(documentId);
		CollectiviteTreeDTO ret = new CollectiviteTreeDTO();
		ret.setDocumentId(documentId);
		ret.setLibelleCollectivite(escapeHtml(dm.getLibelleCollectivite()));
		for (int i=0;i<dm.getCollectivitePath().getParentsCount();i++) {
			ParentModel pm = dm.getCollectivitePath().getParent(i);
			ParentCollectiviteDTO pc = new ParentCollectiviteDTO();
			pc.setDocumentId(documentId);
			pc.setLevel(i);
			pc.setLibelle(escapeHtml(pm.getLibelle()));
			ret.addParentCollectivite(pc);
		}
		for (SpecialKeyModel skm : dm.getSpecialKeys()) {
			ret.addSpecialKey(
				new SpecialKeyDefDTO().setData(
					documentId, 
					skm.getLibelle(), 
					skm.getPos()
				)
			);
		}
		return ret;
	}

	/**
	 * Null parents stay null in the array sent to the data layer, while each other value becomes a
	 * pair using it as both key and label; failures are logged and yield the collected entries.
	 */
	public List<LabelValueDTO> getCollectivites(String documentId, String[] parents) {
		ObmevoUser user = getObmevoUser();
		List<LabelValueDTO> ret = new ArrayList<LabelValueDTO>();

        DocumentsModel docsModel = ObmevoHelper.getDocumentsModel();
        DocumentModel dm = docsModel.getDocumentById(documentId);
		// recovering parents array, null parents stay null
		Pair[] remoteParents = new Pair[parents.length];
		for (int i=0;i<parents.length;i++) {
			remoteParents[i] = parents[i] != null ? new Pair(parents[i], parents[i]) : null;
		}
		try {
			Vector<Pair> v = DataLayerManager.getImplementation().getCollectivites(dm, remoteParents, user);
			for (Pair p:v) {
				logger.debug("adding ("+p.key+","+p.libelle+")");
				ret.add(new LabelValueDTO(p.key, p.libelle));
			}
		} catch(Exception ex) {
			logger.error("getCollectivites(String, String[])", ex);
		}
		return ret;
	}

	/**
	 * Unlike getCollectivites, every parent is wrapped in a pair, including null ones.
	 */
	public List<LabelValueDTO> getParentCollectivites(String documentId, int level, String[] parents) {
		ObmevoUser user = getObmevoUser();
		List<LabelValueDTO> ret = new ArrayList<LabelValueDTO>();

        DocumentsModel docsModel = ObmevoHelper.getDocumentsModel();
        DocumentModel dm = docsModel.getDocumentById(documentId);
		Pair[] remoteParents = new Pair[parents.length];
		for (int i=0;i<parents.length;i++) {
			remoteParents[i] = new Pair(parents[i], parents[i]);
		}
		try {
			Vector<Pair> v = DataLayerManager.getImplementation().getParentCollectivites(dm, level, remoteParents, user);
			for (Pair p:v) {
				ret.add(new LabelValueDTO(p.key, p.libelle));
			}
		} catch(Exception ex) {
			logger.error("getCollectivites(String, String[])", ex);
		}
		return ret;
	}

	/**
	 * Special keys are requested with the distinct flag set to true, and the collectivite and
	 * budget serve as both key and label.
	 */
	public List<LabelValueDTO> getSpecialKeys1(String documentId, String collectivite, String budget) {
		ObmevoUser user = getObmevoUser();
		List<LabelValueDTO> ret = new ArrayList<LabelValueDTO>();

        DocumentsModel docsModel = ObmevoHelper.getDocumentsModel();
        DocumentModel dm = docsModel.getDocumentById(documentId);

		try {
			Vector<Pair> v = DataLayerManager.getImplementation().getSpecialKeys1(dm, new Pair(collectivite, collectivite), new Pair(budget, budget), true, user);
			for (Pair p:v) {
				ret.add(new LabelValueDTO(p.key, p.libelle));
			}
		} catch(Exception ex) {
			logger.error("getSpecialKeys1(String,String,String)", ex);
		}
		return ret;
	}

	/**
	 * Same as getSpecialKeys1 with the first special key value added as a pair, also requested
	 * distinct.
	 */
	public List<LabelValueDTO> getSpecialKeys2(String documentId, String collectivite, String budget, String sk1) {
		ObmevoUser user = getObmevoUser();
		List<LabelValueDTO> ret = new ArrayList<LabelValueDTO>();

        DocumentsModel docsModel = ObmevoHelper.getDocumentsModel();
        DocumentModel dm = docsModel.getDocumentById(documentId);		
		try {
			Vector<Pair> v = DataLayerManager.getImplementation().getSpecialKeys2(
					dm, 
					new Pair(collectivite, collectivite), 
					new Pair(budget, budget), 
					new Pair(sk1, sk1), 
					true, 
					user
			);
			for (Pair p:v) {
				ret.add(new LabelValueDTO(p.key, p.libelle));
			}
		} catch(Exception ex) {
			logger.error("getSpecialKeys2(String,String,String,String)", ex);
		}
		return ret;
	}

	public String getDefaultBrowsableEtat(String documentId) {
        DocumentsModel docsModel = ObmevoHelper.getDocumentsModel();
        DocumentModel dm = docsModel.getDocumentById(documentId);		
		return dm.getDefaultBrowsableEtat().getId();
	}

	public String getDefaultBrowsableElement(String documentId, String etatId) {
        DocumentsModel docsModel = ObmevoHelper.getDocumentsModel();
        DocumentModel dm = docsModel.getDocumentById(documentId);		
        return dm.getEtatById(etatId).getBrowsableElement().getId();
	}
	
	/**
	 * Replaces the listed lowercase accented letters with named HTML entities and copies every
	 * other character unchanged, including uppercase accented letters, "&" and "<"; for example
	 * "Région" becomes "R&eacute;gion".
	 */
	private static String escapeHtml(String s) {
		StringBuilder ret = new StringBuilder();
		for(char c: s.toCharArray()) {
			switch(c){
			case '\u00e9':
				ret.append("&eacute;");
				break;
			case '\u00e8':
				ret.append("&egrave;");
				break;
			case '\u00e7':
				ret.append("&ccedil;");
				break;
			case '\u0177':
				ret.append("&ycirc;");
				break;
			case '\u00e0':
				ret.append("&agrave;");
				break;
			case '\u00f9':
				ret.append("&ugrave;");
				break;
			case '\u00ea':
				ret.append("&ecirc;");
				break;
			case '\u00fb':
				ret.append("&ucirc;");
				break;
			case '\u00f4':
				ret.append("&ocirc;");
				break;
			case '\u00ee':
				ret.append("&icirc;");
				break;
			case '\u00ef':
				ret.append("&iuml;");
				break;
			case '\u00eb':
				ret.append("&euml;");
				break;
			case '\u00e4':
				ret.append("&auml;");
				break;
			case '\u00f6':
				ret.append("&ouml;");
				break;
			case '\u00ff':
				ret.append("&yuml;");
				break;
			case '\u00fc':
				ret.append("&uuml;");
				break;
			case '\u00e2':
				ret.append("&acirc;");
				break;
			default:
				ret.append(c);
			}
		}		
		return ret.toString();
	}
}

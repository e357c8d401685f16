/*
 * Builds a search screen where a collectivite and budget are chosen, criteria are entered in a
 * table, and the service returns result pages as XML that are rendered into a clickable table. The
 * constructor lays out the chooser, toolbar, criteria table, status bar with pagination, export
 * button and result table, then asks the service to initialise the window. init fills everything
 * from that answer and keeps the session id that every later service call sends. Toolbar actions
 * are ignored while waitingForCollectivite is set, and the chooser's first change event clears it.
 * Stored searches and plugins replace the displayed criteria, and searchAgain replays the last
 * standard search with the current collectivite and budget.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.Node;
import com.google.gwt.xml.client.NodeList;
import com.google.gwt.xml.client.XMLParser;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.CritereTypeDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.InitParametersDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.ListResultatDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.PjRefInfoDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.SearchInitParametersDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.SearchParameterDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.SearchResultDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.StoredSearchDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.service.ServiceLocator;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.utils.GWTUtils;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.PaginationWidget;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.SaveRequestDialog;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.exports.DlgSelectExport;

import java.util.ArrayList;
import java.util.List;

/**
 * Ecran de recherche d'un element de document : collectivite et budget, barre d'outils,
 * criteres, puis la page de resultats (XML du service) avec sa pagination.
 */
public class SearchWidget extends Composite {

	/**
	 * Kept only to build the referential page URL from the toolbar; the element and etat ids are
	 * not stored.
	 */
	private String documentId;
	/**
	 * Null until init runs; search, paging, export, stored searches and saving all send this id so
	 * the server can find the session.
	 */
	private String searchSessionId;

	/** Criteres de la recherche standard, rendus par initSearchWindow. */
	private SearchInitParametersDTO defaultSearchInitParameters;
	/** Criteres affiches : recherche standard ou plugin. */
	private SearchInitParametersDTO searchInitParameters;

	private ColAndBudChooserWidget colAndBudChooserWidget;
	private ButtonsBarWidget buttonsBarWidget;
	private CriteriaTable criteriaTable;
	private StatusBar statusBar;
	private Button exportButton;
	private FlexTable resultTable;
	/**
	 * Created with the field so it already exists when the constructor registers it; its enabled
	 * flag starts true.
	 */
	private AddCriteriaClickListener addCriteriaClickListener = new AddCriteriaClickListener();

	/** Vrai tant qu'une collectivite doit etre choisie dans la fenetre de selection. */
	private boolean waitingForCollectivite = false;

	/** Criteres de la derniere recherche, relancee apres "Champs et tris". */
	private List<SearchParameterDTO> lastSearchParameters = null;

	/** URL d'ouverture du document de chaque ligne de resultat. */
	private List<String> lineUrls = new ArrayList<String>();

	/**
	 * etatId and elementId are only forwarded to initSearchWindow, and the screen becomes usable
	 * only when that asynchronous answer reaches init.
	 */
	public SearchWidget(String documentId, String etatId, String elementId) {
		this.documentId = documentId;

		VerticalPanel mainPanel = new VerticalPanel();
		mainPanel.setWidth("100%");

		colAndBudChooserWidget = new ColAndBudChooserWidget(this);
		colAndBudChooserWidget.addChangeListener(new ChangeListener() {
			public void onChange(Widget sender) {
				// Only the first change after init asked for a collectivite matters; later changes
				// of collectivite or budget leave the toolbar and the entered criteria as they
				// are.
				if (waitingForCollectivite) {
					// la collectivite est choisie et ses budgets charges
					waitingForCollectivite = false;
					buttonsBarWidget.enableSearchPossibilities(true);
					// The default criteria are shown here because init skipped displayCriteria
					// when the collectivite was still to be chosen.
					resetCriteres();
				}
			}
		});
		mainPanel.add(colAndBudChooserWidget);

		buttonsBarWidget = new ButtonsBarWidget();
		buttonsBarWidget.addClickListener(ButtonsBarWidget.ClickListenerType.ADD_CRITERE, addCriteriaClickListener);
		// ToolClickListener drops the click while the collectivite is awaited, so search, reset,
		// open, save, settings and repository all wait for that choice; ADD_CRITERE uses its own
		// listener with a separate enabled flag.
		buttonsBarWidget.addClickListener(ButtonsBarWidget.ClickListenerType.SEARCH, new ToolClickListener() {
			void run() {
				search();
			}
		});
		buttonsBarWidget.addClickListener(ButtonsBarWidget.ClickListenerType.RESET_CRITERES, new ToolClickListener() {
			void run() {
				resetCriteres();
			}
		});
		buttonsBarWidget.addClickListener(ButtonsBarWidget.ClickListenerType.OPEN_SEARCH, new ToolClickListener() {
			void run() {
				openSearch();
			}
		});
		buttonsBarWidget.addClickListener(ButtonsBarWidget.ClickListenerType.SAVE_REQUEST, new ToolClickListener() {
			void run() {
				saveRequest();
			}
		});
		buttonsBarWidget.addClickListener(ButtonsBarWidget.ClickListenerType.SEARCH_PARAMS, new ToolClickListener() {
			void run() {
				editListResultat();
			}
		});
		buttonsBarWidget.addClickListener(ButtonsBarWidget.ClickListenerType.REPOSITORY, new ToolClickListener() {
			void run() {
				// The collectivite id is read from the chooser at click time, so the referential
				// opens for the collectivite currently selected.
				GWTUtils.openUrlInNewWindow(GWTUtils.getContextPath() + "/showReferentiel.do?docId="
						+ SearchWidget.this.documentId + "&collectivite=" + getCollectiviteId());
			}
		});
		mainPanel.add(buttonsBarWidget);

		criteriaTable = new CriteriaTable(this);
		mainPanel.add(criteriaTable);

		statusBar = new StatusBar();
		// A page change only sends the session id and page number, not the criteria, and the
		// answer is rendered by displayResult like a new search.
		statusBar.getPaginationWidget().addChangePageRequestListener(new PaginationWidget.ChangePageRequestListener() {
			public void onChangePageRequest(PaginationWidget sender, int requestedPageNumber) {
				loadPage(requestedPageNumber);
			}
		});
		mainPanel.add(statusBar);

		exportButton = new Button("Exporter les r&eacute;sultats", new ClickListener() {
			public void onClick(Widget sender) {
				// The dialog receives the session id so it exports the search held in that
				// session.
				new DlgSelectExport(searchSessionId);
			}
		});
		// Enabled later by displayResult only when the total count is above zero.
		exportButton.setEnabled(false);
		mainPanel.add(exportButton);

		resultTable = new FlexTable();
		resultTable.setStyleName("table-collapsed");
		resultTable.addStyleName("bordered");
		resultTable.setCellSpacing(0);
		resultTable.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				HTMLTable.Cell cell = resultTable.getCellForEvent(event);
				// la ligne 0 est l'en-tete
				if (cell != null && cell.getRowIndex() > 0 && !lineUrls.isEmpty()) {
					// Header row 0 has no URL, so row r maps to lineUrls index r - 1: a click on
					// row 3 opens lineUrls.get(2), the URL of the third data line. When navigation
					// is off the list stays empty and clicks do nothing.
					GWTUtils.openUrlInNewWindow(lineUrls.get(cell.getRowIndex() - 1));
				}
			}
		});
		mainPanel.add(resultTable);

		initWidget(mainPanel);

		// Sent after the whole widget tree exists, so init can use the toolbar, chooser and
		// criteria table when the answer arrives.
		ServiceLocator.getObmevoService().initSearchWindow(documentId, etatId, elementId, new AsyncCallback<InitParametersDTO>() {
			public void onFailure(Throwable caught) {
				GWTUtils.handleRPCError(caught);
			}

			public void onSuccess(InitParametersDTO result) {
				init(result);
			}
		});
	}

	private void init(InitParametersDTO initParameters) {
		searchSessionId = initParameters.getSearchSessionId();
		defaultSearchInitParameters = initParameters.getSearchInitParameters();
		// Both criterion fields start on the default set so resetCriteres and saved searches can
		// return to the standard search later.
		searchInitParameters = defaultSearchInitParameters;
		if (!initParameters.hasRepository()) {
			buttonsBarWidget.disableRepositoryButton();
		}
		if (initParameters.hasTooMuchCollectivites()) {
			// les criteres attendent le choix de la collectivite (et donc d'un budget)
			colAndBudChooserWidget.init(initParameters.getDocumentId());
			waitingForCollectivite = true;
			buttonsBarWidget.enableSearchPossibilities(false);
		} else {
			// Otherwise the chooser receives the collectivites and the first one's budgets
			// directly, criteria appear at once and waitingForCollectivite stays false.
			colAndBudChooserWidget.init(initParameters.getCollectivites(), initParameters.getFirstCollectiviteBudgets());
			displayCriteria(defaultSearchInitParameters);
		}
	}

	/**
	 * Affiche les criteres obligatoires, ou une ligne de critere vide quand il n'y en a pas.
	 */
	private void displayCriteria(SearchInitParametersDTO parameters) {
		// Recorded first so search uses the plugin id and plugin type of the set now on screen.
		searchInitParameters = parameters;
		criteriaTable.init(parameters);
		List<CritereTypeDTO> mandatory = parameters.getMandatoryCritereTypes();
		List<CritereTypeDTO> optional = parameters.getOptionalCritereTypes();
		// A null or empty optional list disables the add button; the mandatory list is read
		// without a null check, so it must be non-null.
		boolean hasOptional = optional != null && !optional.isEmpty();
		buttonsBarWidget.setAddCritereEnable(hasOptional);
		// With neither mandatory nor optional types, no row is added and the table stays as init
		// left it.
		if (!mandatory.isEmpty()) {
			// la table ne charge pas la saisie de la premiere ligne obligatoire
			criteriaTable.initCriteria(0, mandatory.get(0));
		} else if (hasOptional) {
			criteriaTable.addEmptyCriterion();
		}
	}

	/**
	 * Une recherche enregistree se rouvre dans la recherche standard : une ligne par critere
	 * enregistre, avec son type, son ET/OU et ses valeurs.
	 */
	private void displaySavedSearch(SearchInitParametersDTO saved) {
		// The saved parameters only say which criteria and values to refill; the active set is the
		// default one, so search then sends the standard search's plugin id and type.
		searchInitParameters = defaultSearchInitParameters;
		criteriaTable.init(defaultSearchInitParameters);
		buttonsBarWidget.setAddCritereEnable(true);
		// Each saved criterion gets its own empty row; critere is final because the runner
		// captures it.
		for (final CritereTypeDTO critere : saved.getMandatoryCritereTypes()) {
			PostRunnable runner = new PostRunnable("critere") {
				public void run() {
					criteriaTable.initCriteria(getIntValue(), critere);
				}
			};
			runner.setAdditionalObject("critere", critere);
			// The int the table returns for the new row is stored on the runner, and run passes
			// the runner's int value with this critere to initCriteria.
			runner.setAdditionalInt(criteriaTable.addEmptyCriterion(runner));
		}
	}

	public void resetCriteres() {
		displayCriteria(defaultSearchInitParameters);
	}

	private void search() {
		// Nothing is sent when checkValidity fails.
		if (!criteriaTable.checkValidity()) {
			return;
		}
		List<SearchParameterDTO> parameters = criteriaTable.getSearchParameters();
		// Export plugins return a context-relative path that is opened in a new window;
		// lastSearchParameters is not updated on this branch, so searchAgain still replays the
		// previous standard search.
		if (searchInitParameters.getPluginType() == StoredSearchDTO.EXPORT_PLUGIN) {
			ServiceLocator.getObmevoService().processPluginExport(searchSessionId, getCollectiviteId(), getBudgetId(),
					searchInitParameters.getPluginId(), parameters, new AsyncCallback<String>() {
						public void onFailure(Throwable caught) {
							GWTUtils.handleRPCError(caught);
						}

						public void onSuccess(String result) {
							GWTUtils.openUrlInNewWindow(GWTUtils.getContextPath() + "/" + result);
						}
					});
		} else {
			runSearch(parameters);
		}
	}

	private void runSearch(List<SearchParameterDTO> parameters) {
		// Stored before the call so searchAgain can replay these criteria; collectivite and budget
		// ids are read again on each call, so a replay uses the current selection.
		lastSearchParameters = parameters;
		statusBar.setText("Recherche en cours...");
		ServiceLocator.getObmevoService().search(searchSessionId, getCollectiviteId(), getBudgetId(), parameters,
				searchInitParameters.getPluginId(), new AsyncCallback<SearchResultDTO>() {
					public void onFailure(Throwable caught) {
						// On failure only the progress text is cleared; the previous results stay
						// in the table.
						statusBar.setText("");
						GWTUtils.handleRPCError(caught);
					}

					public void onSuccess(SearchResultDTO result) {
						displayResult(result);
					}
				});
	}

	/**
	 * Relance la derniere recherche (colonnes ou tris changes).
	 */
	void searchAgain() {
		// Before any standard search has run there is nothing to replay and the call does nothing.
		if (lastSearchParameters != null) {
			runSearch(lastSearchParameters);
		}
	}

	private void loadPage(int pageNumber) {
		// Unlike runSearch, no progress text is shown and a failure leaves the status bar
		// unchanged.
		ServiceLocator.getObmevoService().loadPage(searchSessionId, pageNumber, new AsyncCallback<SearchResultDTO>() {
			public void onFailure(Throwable caught) {
				GWTUtils.handleRPCError(caught);
			}

			public void onSuccess(SearchResultDTO result) {
				displayResult(result);
			}
		});
	}

	/**
	 * Affiche une page de resultats. Les colonnes non affichees (identifiant du document et
	 * colonnes cachees) sont passees en parametres a l'ouverture du document.
	 */
	private void displayResult(SearchResultDTO result) {
		// The text shows the total count across all pages, not the rows of this page; the export
		// button uses the same total.
		statusBar.setText(new HTML(result.getCountAll() + " r&eacute;sultat(s)").getHTML());
		statusBar.getPaginationWidget().setPaginationInfo(result.getPaginationInfo());
		exportButton.setEnabled(result.getCountAll() > 0);
		// Table rows and lineUrls are cleared together so row indexes and URL indexes stay
		// aligned.
		resultTable.removeAllRows();
		lineUrls.clear();

		// The XML root holds additional-data (navigation flag and document, etat, element,
		// collectivite and budget ids), columns (column elements with display, libelle and id) and
		// values (line elements with cell elements in column order).
		Document page = XMLParser.parse(result.getXml());
		Element additionalData = child(page.getDocumentElement(), "additional-data");
		// Navigation is on only when the value attribute is exactly "true"; then cells get the
		// clickable style and each line gets a URL.
		boolean navigation = "true".equals(child(additionalData, "navigation").getAttribute("value"));
		String collectivite = child(additionalData, "collectivite").getAttribute("id");
		// Base URL shared by every line of the page; each line appends its hidden columns to its
		// own copy.
		String documentUrl = GWTUtils.getContextPath() + "/displayDocument.do?documentId="
				+ child(additionalData, "document").getAttribute("id")
				+ "&etatId=" + child(additionalData, "etat").getAttribute("id")
				+ "&elementId=" + child(additionalData, "element").getAttribute("id")
				+ "&coll-code=" + collectivite
				+ "&budg-code=" + child(additionalData, "budget").getAttribute("id");

		// Only displayed columns get a header, so table indexes skip hidden ones: with columns A
		// shown, B hidden, C shown, the headers sit at 0 and 1.
		List<Element> columns = children(child(page.getDocumentElement(), "columns"), "column");
		int col = 0;
		for (Element column : columns) {
			if ("true".equals(column.getAttribute("display"))) {
				resultTable.setText(0, col, column.getAttribute("libelle"));
				resultTable.getCellFormatter().setStyleName(0, col, "cell-header");
				col++;
			}
		}

		int row = 1;
		for (Element line : children(child(page.getDocumentElement(), "values"), "line")) {
			List<Element> cells = children(line, "cell");
			StringBuffer url = new StringBuffer(documentUrl);
			col = 0;
			// Cells and columns are paired by position and the loop stops at the shorter list, so
			// extra cells, or columns without a cell, are skipped.
			for (int i = 0; i < cells.size() && i < columns.size(); i++) {
				Element cell = cells.get(i);
				Element column = columns.get(i);
				if ("true".equals(column.getAttribute("display"))) {
					// A cell holding a pj-ref-list becomes a link to its attachments; any other
					// cell shows its direct text.
					Element pjList = child(cell, "pj-ref-list");
					if (pjList != null) {
						resultTable.setWidget(row, col, createPjLink(collectivite, children(pjList, "pj")));
					} else {
						resultTable.setText(row, col, text(cell));
					}
					if (navigation) {
						resultTable.getCellFormatter().setStyleName(row, col, "clickable-cell");
					}
					col++;
				} else {
					// A hidden column becomes a query parameter named by the column id with the
					// cell text encoded: id X with text "a b" adds &X=a+b.
					url.append('&').append(column.getAttribute("id")).append('=').append(URL.encodeQueryString(text(cell)));
				}
			}
			// One URL per line, even with no hidden column, keeping row r at index r - 1.
			if (navigation) {
				lineUrls.add(url.toString());
			}
			row++;
		}
	}

	/**
	 * Lien ouvrant la liste des pieces justificatives d'une cellule.
	 */
	private Widget createPjLink(String collectivite, List<Element> pjs) {
		// Each pj element becomes an info record with the page's collectivite and its id, nom and
		// support attributes.
		final PjRefInfoDTO[] infos = new PjRefInfoDTO[pjs.size()];
		for (int i = 0; i < infos.length; i++) {
			Element pj = pjs.get(i);
			infos[i] = new PjRefInfoDTO(collectivite, pj.getAttribute("id"), pj.getAttribute("nom"), pj.getAttribute("support"));
		}
		// An empty list gives a blank cell instead of a "0 PJ" link.
		if (infos.length == 0) {
			return new HTML("&nbsp;");
		}
		// Three pj elements give the link text "3 PJ".
		Anchor link = new Anchor(infos.length + " PJ");
		link.setTitle(new HTML("Pi&egrave;ces justificatives").getHTML());
		link.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				// le clic ne doit pas ouvrir le document de la ligne
				event.stopPropagation();
				// The dialog is built anew on each click from the captured array.
				new ShowAvailablesPJsDialogBox(infos).center();
			}
		});
		return link;
	}

	/**
	 * First direct child element with this name, or null when there is none; deeper descendants
	 * are not searched.
	 */
	private static Element child(Element parent, String name) {
		List<Element> children = children(parent, name);
		return children.isEmpty() ? null : children.get(0);
	}

	/**
	 * Keeps only element nodes that are direct children, in document order; text and comment nodes
	 * are skipped.
	 */
	private static List<Element> children(Element parent, String name) {
		List<Element> ret = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
				ret.add((Element) node);
			}
		}
		return ret;
	}

	/**
	 * Joins only the direct text nodes, so text inside child elements or CDATA sections is left
	 * out, and an element without text gives "".
	 */
	private static String text(Element element) {
		StringBuffer sb = new StringBuffer();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.TEXT_NODE) {
				sb.append(nodes.item(i).getNodeValue());
			}
		}
		return sb.toString();
	}

	private void openSearch() {
		ServiceLocator.getObmevoService().getStoredSearchs(searchSessionId, new AsyncCallback<List<StoredSearchDTO>>() {
			public void onFailure(Throwable caught) {
				GWTUtils.handleRPCError(caught);
			}

			public void onSuccess(List<StoredSearchDTO> result) {
				// The dialog builds and centers itself in its constructor, so creating it is
				// enough to show it.
				new DlgOpenSearch(result);
			}
		});
	}

	/**
	 * Plugin de recherche ou d'export : ses criteres ; recherche enregistree : ses criteres et
	 * leurs valeurs.
	 */
	private void openStoredSearch(final StoredSearchDTO storedSearch) {
		// One callback serves both requests and tests the type again to pick how the answer is
		// shown.
		AsyncCallback<SearchInitParametersDTO> callback = new AsyncCallback<SearchInitParametersDTO>() {
			public void onFailure(Throwable caught) {
				GWTUtils.handleRPCError(caught);
			}

			public void onSuccess(SearchInitParametersDTO result) {
				// Saved requests refill the standard criteria with their values; plugins replace
				// the active set, so the next search runs with that plugin.
				if (storedSearch.getType() == StoredSearchDTO.SAVED_REQUEST) {
					displaySavedSearch(result);
				} else {
					displayCriteria(result);
				}
			}
		};
		if (storedSearch.getType() == StoredSearchDTO.SAVED_REQUEST) {
			ServiceLocator.getObmevoService().getSearchInitParametersForSavedSearch(searchSessionId, storedSearch.getId(), callback);
		} else {
			ServiceLocator.getObmevoService().getSearchInitParameters(searchSessionId, storedSearch.getId(), callback);
		}
	}

	private void saveRequest() {
		if (!criteriaTable.checkValidity()) {
			return;
		}
		// Criteria are read once here, and the dialog is created before the list of existing
		// private searches is requested; setItems fills it when the answer arrives.
		final SaveRequestDialog dlg = new SaveRequestDialog(this, criteriaTable.getSearchParameters());
		ServiceLocator.getObmevoService().getSavedPrivateSearchs(searchSessionId, new AsyncCallback<List<StoredSearchDTO>>() {
			public void onFailure(Throwable caught) {
				GWTUtils.handleRPCError(caught);
			}

			public void onSuccess(List<StoredSearchDTO> result) {
				dlg.setItems(result);
			}
		});
	}

	/**
	 * Enregistre les criteres sous ce nom : nouvelle recherche si id est nul, sinon remplace la
	 * recherche id.
	 */
	public void executeSaveRequest(List<SearchParameterDTO> params, String name, String id) {
		AsyncCallback<String> callback = new AsyncCallback<String>() {
			public void onFailure(Throwable caught) {
				GWTUtils.handleRPCError(caught);
			}

			public void onSuccess(String result) {
				// Only the exact string "OK" counts as success; any other answer is reported as
				// not saved.
				if ("OK".equals(result)) {
					Window.alert(new HTML("La recherche a &eacute;t&eacute; enregistr&eacute;e.").getHTML());
				} else {
					Window.alert(new HTML("La recherche n'a pas pu &ecirc;tre enregistr&eacute;e.").getHTML());
				}
			}
		};
		if (id == null) {
			ServiceLocator.getObmevoService().saveRequest(searchSessionId, params, name, callback);
		} else {
			ServiceLocator.getObmevoService().saveRequest(searchSessionId, params, name, id, callback);
		}
	}

	private void editListResultat() {
		ServiceLocator.getObmevoService().getListResultatDTO(searchSessionId, new AsyncCallback<ListResultatDTO>() {
			public void onFailure(Throwable caught) {
				GWTUtils.handleRPCError(caught);
			}

			public void onSuccess(ListResultatDTO result) {
				// The dialog receives this widget, not the session id alone, so it can reach
				// searchAgain.
				new DlgChampsEtTris(SearchWidget.this, result);
			}
		});
	}

	public String getSearchSessionId() {
		return searchSessionId;
	}

	public String getCollectiviteId() {
		// Read from the chooser on each call, so every request uses the current selection.
		return colAndBudChooserWidget.getCollectiviteId();
	}

	public String getBudgetId() {
		return colAndBudChooserWidget.getBudgetId();
	}

	/**
	 * Bouton "Ajouter un critere" ; desactive quand la recherche n'a pas de critere facultatif.
	 */
	public class AddCriteriaClickListener implements ClickListener {

		/**
		 * Starts true; only setEnabled changes it, and while false a click adds no row.
		 */
		private boolean enabled = true;

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public void onClick(Widget sender) {
			if (enabled) {
				criteriaTable.addEmptyCriterion();
			}
		}
	}

	/**
	 * Bouton de la barre d'outils, sans effet tant que la collectivite n'est pas choisie.
	 */
	private abstract class ToolClickListener implements ClickListener {

		abstract void run();

		public void onClick(Widget sender) {
			// The flag is read at click time, so a click during the wait is lost rather than
			// queued.
			if (!waitingForCollectivite) {
				run();
			}
		}
	}

	/**
	 * Liste des recherches pre-enregistrees ; un clic ouvre la recherche.
	 */
	private class DlgOpenSearch extends DialogBox {

		DlgOpenSearch(List<StoredSearchDTO> storedSearchs) {
			// DialogBox flags autoHide and modal: a click outside closes the list.
			super(true, true);
			setHTML("Ouvrir une recherche pr&eacute;-enregistr&eacute;e");
			VerticalPanel mainPanel = new VerticalPanel();
			VerticalPanel items = new VerticalPanel();
			for (final StoredSearchDTO storedSearch : storedSearchs) {
				HorizontalPanel item = new HorizontalPanel();
				// Entries without a resource show empty.png from the /img folder.
				String image = storedSearch.getResource() != null ? storedSearch.getResource() : "empty.png";
				Anchor link = new Anchor(storedSearch.getLibelle());
				item.add(new Image(GWTUtils.getContextPath() + "/img/" + image));
				item.add(link);
				link.addClickHandler(new ClickHandler() {
					public void onClick(ClickEvent event) {
						// The list closes before the stored search is requested, whatever the
						// service answers.
						hide();
						openStoredSearch(storedSearch);
					}
				});
				items.add(item);
			}
			ScrollPanel scrollPanel = new ScrollPanel(items);
			scrollPanel.setSize("350px", "300px");
			scrollPanel.addStyleName("bordered");
			mainPanel.add(scrollPanel);
			mainPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
			mainPanel.add(new Button("Annuler", new ClickListener() {
				public void onClick(Widget sender) {
					hide();
				}
			}));
			setWidget(mainPanel);
			center();
		}
	}
}

/*
 * Builds the search toolbar: seven icon anchors laid out in styled horizontal groups between edge
 * images. The anchors have no click behaviour of their own. Callers attach listeners one button at
 * a time through addClickListener, keyed by ClickListenerType. The add-criteria listener is also
 * kept, because enabling or disabling that action goes through the listener, not the anchor. So
 * addClickListener with ADD_CRITERE must run before setAddCritereEnable or
 * enableSearchPossibilities, which dereference it. The repository button is wrapped so that its
 * listener stops firing once disableRepositoryButton has run.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search;

import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.utils.GWTUtils;

public class ButtonsBarWidget extends Composite {
	
	/**
	 * Each constant is used as both the anchor's CSS class and its element id; the CSS class is
	 * what selects the icon.
	 */
	private static final transient String SEARCH = "Search";
	private static final transient String ADD_CRITERIA = "AddSearchCriteria";
	private static final transient String RESET_CRITERIA = "ResetSearchCriteria";
	private static final transient String OPEN_SEARCH = "OpenSearch";
	private static final transient String SAVE_SEARCH = "SaveSearch";
	private static final transient String SORT = "Sort";
	private static final transient String REPOSITORY = "Preferences";
	private static final transient String REPOSITORY_DEACTIVATED = "Preferences-deactivated";

	private Anchor addCritereButton;
	private Anchor searchButton;
	private Anchor resetCriteresButton;
	private Anchor openSearchButton;
	private Anchor saveRequestButton;
    private Anchor repositoryButton;
	
	private Anchor searchParamsButton;
	/**
	 * Filled only by addClickListener with ADD_CRITERE; until then it is null.
	 */
	private SearchWidget.AddCriteriaClickListener addCriteriaClickListener;
	
	/**
	 * Tooltips come from HTML widgets' markup, so the French labels can carry entities. The groups
	 * are placed left to right: search (strong style), criteria, saved searches, repository, sort.
	 * The last three each begin with a vertical separator image.
	 */
	public ButtonsBarWidget() {
		searchButton = createAnchor(SEARCH, SEARCH, (new HTML("Chercher")).getHTML());
		
		addCritereButton = createAnchor(ADD_CRITERIA, ADD_CRITERIA,
				(new HTML("Ajouter un ctrit&egrave;re")).getHTML());
		resetCriteresButton = createAnchor(RESET_CRITERIA, RESET_CRITERIA,
				(new HTML("Supprimer tous les crit&egrave;res")).getHTML());
		openSearchButton = createAnchor(OPEN_SEARCH, OPEN_SEARCH,
				(new HTML("Ouvrir une recherche pr&eacute;-enregistr&eacute;e")).getHTML());
		saveRequestButton = createAnchor(SAVE_SEARCH, SAVE_SEARCH,
				(new HTML("Enregistrer les crit&egrave;res de recherche")).getHTML());
		searchParamsButton = createAnchor(SORT, SORT,
				(new HTML("Champs et tris")).getHTML());
		repositoryButton = createAnchor(REPOSITORY, REPOSITORY,
				(new HTML("Nomenclature")).getHTML());
		
		HorizontalPanel mainPanel = new HorizontalPanel();
		mainPanel.getElement().setId("SearchTools");
		mainPanel.setStyleName("ToolBar");
		
		HorizontalPanel toolGroups = new HorizontalPanel();
		toolGroups.setStyleName("ToolGroups");
		toolGroups.add(new Image(GWTUtils.getContextPath()+"/img/toolbar-left-strong.gif"));
		// le bloc chercher
		HorizontalPanel hpSearch = new HorizontalPanel();
		hpSearch.setStyleName("ToolGroup Strong");
		hpSearch.add(searchButton);
		toolGroups.add(hpSearch);
		// le bloc critères de recherche
		HorizontalPanel hpCriterias = new HorizontalPanel();
		hpCriterias.setStyleName("ToolGroup Norm hasBackground");
		hpCriterias.add(addCritereButton);
		hpCriterias.add(resetCriteresButton);
		toolGroups.add(hpCriterias);
		// les sauvegardes de recherche
		Image img = new Image(GWTUtils.getContextPath()+"/img/toolbar-vsep.png");
		img.setStyleName("separator");
		HorizontalPanel hpSaved = new HorizontalPanel();
		hpSaved.setStyleName("ToolGroup Norm hasBackground");
		hpSaved.add(img);
		hpSaved.add(openSearchButton);
		hpSaved.add(saveRequestButton);
		toolGroups.add(hpSaved);
		// les préférences
		HorizontalPanel hpRepository = new HorizontalPanel();
		hpRepository.setStyleName("ToolGroup Norm hasBackground");
		img = new Image(GWTUtils.getContextPath()+"/img/toolbar-vsep.png");
		img.setStyleName("separator");
		hpRepository.add(img);
		hpRepository.add(repositoryButton);
		toolGroups.add(hpRepository);
		// les tris
		HorizontalPanel hpSort = new HorizontalPanel();
		hpSort.setStyleName("ToolGroup Norm hasBackground");
		img = new Image(GWTUtils.getContextPath()+"/img/toolbar-vsep.png");
		img.setStyleName("separator");
		hpSort.add(img);
		hpSort.add(searchParamsButton);
		toolGroups.add(hpSort);
		// la fin de la liste
		toolGroups.add(new Image(GWTUtils.getContextPath()+"/img/toolbar-right.gif"));
		mainPanel.add(toolGroups);
		
		initWidget(mainPanel);
	}
	
	/**
	 * Swaps the icon class for its deactivated variant and clears the tooltip. The isEnabled check
	 * in the repository listener wrapper then blocks the callback.
	 */
	public void disableRepositoryButton() {
		repositoryButton.setEnabled(false);
		repositoryButton.removeStyleName(REPOSITORY);
		repositoryButton.addStyleName(REPOSITORY_DEACTIVATED);
		repositoryButton.setTitle(null);		
	}
	
	public static enum ClickListenerType  {
		ADD_CRITERE,
		SEARCH,
		RESET_CRITERES,
		OPEN_SEARCH,
		SAVE_REQUEST,
		SEARCH_PARAMS,
		REPOSITORY
	}
	
	/**
	 * Each call adds one more listener to the chosen anchor. For ADD_CRITERE, cl must be a
	 * SearchWidget.AddCriteriaClickListener or the cast throws ClassCastException. An unmatched
	 * type adds nothing.
	 */
	public void addClickListener(ClickListenerType clickListenerType, final ClickListener cl) {
		if (clickListenerType.equals(ClickListenerType.ADD_CRITERE)) {
			addCriteriaClickListener = (SearchWidget.AddCriteriaClickListener) cl;
			addCritereButton.addClickListener(cl);
		} else if (clickListenerType.equals(ClickListenerType.SEARCH)) {
			searchButton.addClickListener(cl);
		} else if (clickListenerType.equals(ClickListenerType.RESET_CRITERES)) {
			resetCriteresButton.addClickListener(cl);
		} else if (clickListenerType.equals(ClickListenerType.OPEN_SEARCH)) {
			openSearchButton.addClickListener(cl);
		} else if (clickListenerType.equals(ClickListenerType.SAVE_REQUEST)) {
			saveRequestButton.addClickListener(cl);
		} else if (clickListenerType.equals(ClickListenerType.SEARCH_PARAMS)) {
			searchParamsButton.addClickListener(cl);
		} else if (clickListenerType.equals(ClickListenerType.REPOSITORY)) {
			// The caller's listener runs only while repositoryButton.isEnabled() is true, so
			// disabling the button silences it without removing it.
			repositoryButton.addClickListener(new ClickListener() {
				public void onClick(Widget sender) {
					if (repositoryButton.isEnabled()) {
						cl.onClick(sender);
					}
				}
			});
		}
	}
	
	/**
	 * Throws NullPointerException if no ADD_CRITERE listener has been registered yet.
	 */
	public void setAddCritereEnable(boolean enable) {
		addCriteriaClickListener.setEnabled(enable);
	}
	
	/**
	 * Toggles every search action together. The add-criteria action goes through its listener and
	 * the other five through their anchors. The repository button is left as it is.
	 */
	public void enableSearchPossibilities(boolean enable) {
		setAddCritereEnable(enable);
		
		searchButton.setEnabled(enable);
		resetCriteresButton.setEnabled(enable);
		openSearchButton.setEnabled(enable);
		saveRequestButton.setEnabled(enable);
		searchParamsButton.setEnabled(enable);
	}

	/**
	 * A null title leaves the anchor with no tooltip.
	 */
	private static Anchor createAnchor(String styleName, String id, String title) {
		Anchor anch = createAnchor(styleName, id);
		if (title!= null) {
			anch.setTitle(title);
		}
		return anch;
	}
	
	/**
	 * Every anchor gets the primary style Icon plus its own class, e.g. Icon Search for the search
	 * button.
	 */
	private static Anchor createAnchor(String styleName, String id) {
		Anchor a = new Anchor();
		a.setStylePrimaryName("Icon");
		a.addStyleName(styleName);
		a.getElement().setId(id);
		return a;
	}

}

/*
 * Dialog for picking, creating, editing and deleting export configurations of a document/etat
 * pair, and, when opened on a search session, for requesting the export of that search's results.
 * Loading runs as a chain: loadDocuments fills the documents list, fillEtats fills the etats of
 * the selected document, and loadConfigs asks the server for that pair's configurations. Changing
 * a list restarts the chain from that point. The selected values of the three lists are the
 * dialog's state; the getters read them and return null when nothing is selected.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.exports;

import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.ConfigExportDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.DocumentDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.DocumentsDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.EtatDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.SearchSessionDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.service.ServiceLocator;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.utils.GWTUtils;

import java.util.List;

/**
 * Choix d'une configuration d'export d'un document / etat, avec creation, modification et
 * suppression des configurations. Ouverte depuis une recherche, elle porte sur le document et
 * l'etat de la recherche et permet de demander l'export des resultats.
 */
public class DlgSelectExport extends DialogBox {

	/**
	 * Null in configuration mode; a non-null value adds the Exporter button and is sent by
	 * runExport.
	 */
	private String searchSessionId = null;
	/**
	 * Kept from the last getDocuments answer, so fillEtats can list etats without another call.
	 */
	private List<DocumentDTO> documents;

	private ListBox cbxDocument = new ListBox();
	private ListBox cbxEtat = new ListBox();
	private ListBox lstConfigs = new ListBox();

	/**
	 * Configuration des exports (page d'accueil).
	 */
	public DlgSelectExport() {
		super(false, true);
		initComponents();
		loadDocuments(null, null);
	}

	/**
	 * Export des resultats d'une recherche.
	 */
	public DlgSelectExport(String searchSessionId) {
		super(false, true);
		// Must be set before initComponents, which adds the Exporter button only when
		// searchSessionId is non-null.
		this.searchSessionId = searchSessionId;
		initComponents();
		// Locked because the session fixes the document and etat; loadDocuments still selects them
		// in code.
		cbxDocument.setEnabled(false);
		cbxEtat.setEnabled(false);
		ServiceLocator.getObmevoService().getSearchSessionInformations(searchSessionId, new AsyncCallback<SearchSessionDTO>() {
			public void onFailure(Throwable caught) {
				hide();
				GWTUtils.handleRPCError(caught);
			}

			public void onSuccess(SearchSessionDTO result) {
				// loadDocuments waits for these ids, so the lists are filled only after the
				// session is known.
				loadDocuments(result.getDocumentId(), result.getEtatId());
			}
		});
	}

	protected void initComponents() {
		setText("Configurations d'export");
		VerticalPanel vPane = new VerticalPanel();
		Grid grd = new Grid(3, 2);
		grd.setText(0, 0, "Document");
		grd.setText(1, 0, new HTML("&Eacute;tat").getHTML());
		grd.setText(2, 0, "Configurations");
		grd.setWidget(0, 1, cbxDocument);
		grd.setWidget(1, 1, cbxEtat);
		lstConfigs.setVisibleItemCount(8);
		lstConfigs.setWidth("100%");
		grd.setWidget(2, 1, lstConfigs);
		vPane.add(grd);

		cbxDocument.addChangeListener(new ChangeListener() {
			public void onChange(Widget sender) {
				// A new document makes the old etats meaningless; null means no etat is
				// preselected.
				fillEtats(null);
			}
		});
		cbxEtat.addChangeListener(new ChangeListener() {
			public void onChange(Widget sender) {
				loadConfigs();
			}
		});

		HorizontalPanel buttons = new HorizontalPanel();
		buttons.add(new Button("Nouvelle", new ClickListener() {
			public void onClick(Widget sender) {
				// A configuration belongs to a document/etat pair, so with no etat selected the
				// click does nothing.
				if (getEtatId() != null) {
					refreshOnClose(new DlgEditConfig(getDocumentId(), getEtatId()));
				}
			}
		}));
		buttons.add(new Button("Modifier", new ClickListener() {
			public void onClick(Widget sender) {
				if (getConfigId() != null) {
					refreshOnClose(new DlgEditConfig(getDocumentId(), getEtatId(), getConfigId()));
				}
			}
		}));
		buttons.add(new Button("Supprimer", new ClickListener() {
			public void onClick(Widget sender) {
				deleteConfig();
			}
		}));
		if (searchSessionId != null) {
			buttons.add(new Button("Exporter", new ClickListener() {
				public void onClick(Widget sender) {
					// DlgGetExportDetails receives this dialog so it can come back with a file
					// name and export name.
					if (getConfigId() == null) {
						Window.alert("Vous devez choisir une configuration d'export.");
					} else {
						new DlgGetExportDetails(DlgSelectExport.this);
					}
				}
			}));
		}
		buttons.add(new Button("Fermer", new ClickListener() {
			public void onClick(Widget sender) {
				hide();
			}
		}));
		vPane.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		vPane.add(buttons);
		setWidget(vPane);
		center();
	}

	/**
	 * Remplit la liste des documents et, dans la recherche, selectionne son document et son etat.
	 */
	private void loadDocuments(final String documentId, final String etatId) {
		ServiceLocator.getObmevoService().getDocuments(new AsyncCallback<DocumentsDTO>() {
			public void onFailure(Throwable caught) {
				hide();
				GWTUtils.handleRPCError(caught);
			}

			public void onSuccess(DocumentsDTO result) {
				documents = result.getDocuments();
				cbxDocument.clear();
				for (DocumentDTO doc : documents) {
					// Documents with no etats are skipped, since every configuration needs an
					// etat.
					if (!doc.getEtats().isEmpty()) {
						cbxDocument.addItem(doc.getLibelle(), doc.getId());
						// documentId is null in configuration mode, and equals(null) is false, so
						// nothing is preselected.
						if (doc.getId().equals(documentId)) {
							// The item just added is the last one, so its index is getItemCount()
							// - 1.
							cbxDocument.setSelectedIndex(cbxDocument.getItemCount() - 1);
						}
					}
				}
				fillEtats(etatId);
			}
		});
	}

	private void fillEtats(String etatId) {
		cbxEtat.clear();
		String documentId = getDocumentId();
		for (DocumentDTO doc : documents) {
			// If no document is selected, documentId is null, nothing matches, and the etat list
			// stays empty.
			if (doc.getId().equals(documentId)) {
				for (EtatDTO etat : doc.getEtats()) {
					cbxEtat.addItem(etat.getLibelle(), etat.getId());
					if (etat.getId().equals(etatId)) {
						cbxEtat.setSelectedIndex(cbxEtat.getItemCount() - 1);
					}
				}
			}
		}
		// Called even when the etat list is empty; loadConfigs then only clears the
		// configurations.
		loadConfigs();
	}

	private void loadConfigs() {
		// Cleared at once so the previous etat's configurations cannot be chosen while the call is
		// running.
		lstConfigs.clear();
		if (getEtatId() == null) {
			return;
		}
		ServiceLocator.getObmevoService().getListeConfigExport(getDocumentId(), getEtatId(),
				new AsyncCallback<List<ConfigExportDTO>>() {
					public void onFailure(Throwable caught) {
						GWTUtils.handleRPCError(caught);
					}

					public void onSuccess(List<ConfigExportDTO> result) {
						// Cleared again when the answer arrives, so if two calls overlap each
						// answer replaces the list rather than adding to it.
						lstConfigs.clear();
						for (ConfigExportDTO cfg : result) {
							// Shown as "code - libelle", with the configuration id as the value
							// that getConfigId returns.
							lstConfigs.addItem(cfg.getCode() + " - " + cfg.getLibelle(), cfg.getId());
						}
					}
				});
	}

	private void deleteConfig() {
		// The || short-circuits, so confirm runs only when a configuration is selected and
		// getSelectedIndex is at least 0.
		if (getConfigId() == null
				|| !Window.confirm("Supprimer la configuration " + lstConfigs.getItemText(lstConfigs.getSelectedIndex()) + " ?")) {
			return;
		}
		ServiceLocator.getObmevoService().deleteExportModel(getDocumentId(), getEtatId(), getConfigId(),
				new AsyncCallback<String>() {
					public void onFailure(Throwable caught) {
						GWTUtils.handleRPCError(caught);
					}

					public void onSuccess(String result) {
						// Any answer other than "OK" is shown as is, and the list is reloaded in
						// both cases.
						if (!"OK".equals(result)) {
							Window.alert(result);
						}
						loadConfigs();
					}
				});
	}

	/**
	 * La liste des configurations est relue quand la fenetre d'edition se ferme.
	 */
	private void refreshOnClose(DlgEditConfig dlg) {
		// The edit dialog is not kept; closing it reloads the list whether it saved or not.
		dlg.addCloseHandler(new CloseHandler<PopupPanel>() {
			public void onClose(CloseEvent<PopupPanel> event) {
				loadConfigs();
			}
		});
	}

	/**
	 * Appelee par DlgGetExportDetails : met en file la demande d'export des resultats de la
	 * recherche avec la configuration choisie.
	 */
	public void runExport(String fileName, String exportName) {
		// Uses the configuration selected when this runs, which can differ from the one selected
		// when Exporter was clicked.
		ServiceLocator.getObmevoService().createExportRequest(searchSessionId, getConfigId(), fileName, exportName,
				new AsyncCallback<String>() {
					public void onFailure(Throwable caught) {
						GWTUtils.handleRPCError(caught);
					}

					public void onSuccess(String result) {
						if ("OK".equals(result)) {
							Window.alert(new HTML("Votre demande d'export a &eacute;t&eacute; enregistr&eacute;e.").getHTML());
							// Closed only on success, so after a refusal the user can try again.
							hide();
						} else {
							Window.alert(new HTML("La demande d'export n'a pas pu &ecirc;tre enregistr&eacute;e.").getHTML());
						}
					}
				});
	}

	private String getDocumentId() {
		// A selected index of -1 means no selection; it becomes null, which the callers test
		// before acting.
		int i = cbxDocument.getSelectedIndex();
		return i >= 0 ? cbxDocument.getValue(i) : null;
	}

	private String getEtatId() {
		int i = cbxEtat.getSelectedIndex();
		return i >= 0 ? cbxEtat.getValue(i) : null;
	}

	private String getConfigId() {
		int i = lstConfigs.getSelectedIndex();
		return i >= 0 ? lstConfigs.getValue(i) : null;
	}
}

/*
 * A modal dialog for creating or editing an export configuration: a code, a label and a tree of
 * fields that can be ticked. Each constructor builds the widgets first. It then asks the remote
 * service for the configuration: an existing one by three ids, or a new one by two ids. Only when
 * that asynchronous reply arrives is the DTO stored in element and shown. The text boxes and
 * checkboxes write straight back into that same DTO as the user edits, so saving just sends the
 * held object to the service.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.exports;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DecoratorPanel;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Tree;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.ConfigExportDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.ExportChampDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.ExportElementDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.service.ServiceLocator;

/**
 * Classe qui affiche une fenetre permettant de
 * creer ou de modifier une configuration d'export
 * (code, libelle et champs selectionnes).
 */
public class DlgEditConfig extends DialogBox {

	/**
	 * Assigned only in the load callbacks, so it stays null until the service answers; the change
	 * listeners test for that.
	 */
	private ConfigExportDTO element = null;

	private TextBox dfCode = null, dfLibelle = null;

	private Button pbCancel = null, pbOk = null, pbSelectAll = null,
			pbUnSelectAll = null;

	private Tree tree = null;

	/**
	 * Opens an existing configuration; center() shows the dialog empty while the load is still
	 * pending.
	 */
	public DlgEditConfig(String docId, String etatId, String configId) {
		super(false, true);
		setText("Configuration d'export");
		initComponents();
		loadElement(docId, etatId, configId);
	}

	/**
	 * Starts a new configuration; the service supplies the initial DTO, including its field tree.
	 */
	public DlgEditConfig(String docId, String etatId) {
		super(false, true);
		setText("Configuration d'export");
		initComponents();
		loadNewElement(docId, etatId);
	}

	/**
	 * Lays out, from top to bottom, the code and label grid, the select and deselect buttons, a
	 * 300px scrolling tree, and Cancel and Save.
	 */
	protected void initComponents() {
		VerticalPanel vPane = new VerticalPanel();
		DecoratorPanel dp = new DecoratorPanel();
		Grid grd = new Grid(2, 2);
		grd.setText(0, 0, "Code");
		grd.setText(1, 0, new HTML("Libell&eacute;").getHTML());
		grd.setWidget(0, 1, dfCode = new TextBox());
		grd.setWidget(1, 1, dfLibelle = new TextBox());
		dp.setWidget(grd);
		vPane.add(dp);
		HorizontalPanel hP = new HorizontalPanel();
		hP.getElement().getStyle().setProperty("margin-top", "5px");
		hP.setHorizontalAlignment(HorizontalPanel.ALIGN_RIGHT);
		pbSelectAll = new Button(new HTML("Tout s&eacute;lectionner").getHTML());
		pbUnSelectAll = new Button(new HTML("Tout d&eacute;s&eacute;lectionner")
				.getHTML());
		hP.add(pbSelectAll);
		hP.add(pbUnSelectAll);
		vPane.add(hP);
		ScrollPanel sc = new ScrollPanel();
		sc.setSize("300px", "300px");
		tree = new Tree();
		sc.add(tree);
		vPane.add(sc);
		HorizontalPanel hPane = new HorizontalPanel();
		hPane.setHorizontalAlignment(HorizontalPanel.ALIGN_RIGHT);
		hPane.add(pbCancel = new Button("Annuler"));
		hPane.add(pbOk = new Button("Enregistrer"));
		vPane.add(hPane);
		setWidget(vPane);
		center();
		// Must run after every widget above is created, because the listeners dereference the
		// button and text box fields.
		initListeners();
	}

	protected void initListeners() {
		pbCancel.addClickListener(new ClickListener() {
			public void onClick(Widget sender) {
				DlgEditConfig.this.hide();
			}
		});

		// A change event fires when the box loses focus after an edit; text typed before element
		// has loaded is not copied into it.
		dfCode.addChangeListener(new ChangeListener() {
			public void onChange(Widget sender) {
				if (element != null)
					element.setCode(dfCode.getText());
			}
		});

		dfLibelle.addChangeListener(new ChangeListener() {
			public void onChange(Widget sender) {
				if (element != null)
					element.setLibelle(dfLibelle.getText());
			}
		});

		// On failure the dialog stays open and shows the error, so the user can retry; it closes
		// only once the save succeeds.
		pbOk.addClickListener(new ClickListener() {
			public void onClick(Widget sender) {
				ServiceLocator.getObmevoService().saveExportModel(element,
						new AsyncCallback() {
							public void onFailure(Throwable caught) {
								Window.alert(caught.toString());
							}

							public void onSuccess(Object result) {
								DlgEditConfig.this.hide();
							}
						});
			}
		});

		pbSelectAll.addClickListener(new ClickListener() {
			public void onClick(Widget sender) {
				// Before the load completes the tree is empty and there is nothing to walk;
				// displayElement adds exactly one root, so item 0 reaches every field.
				if (tree.getItemCount() == 0)
					return;
				TreeItem item = tree.getItem(0);
				selectTree(item, true);
			}
		});

		pbUnSelectAll.addClickListener(new ClickListener() {
			public void onClick(Widget sender) {
				if (tree.getItemCount() == 0)
					return;
				TreeItem item = tree.getItem(0);
				selectTree(item, false);
			}
		});
	}

	/**
	 * Methode recursive permettant de selectionner ou de
	 * deselectionner tous les champs de l'arbre.
	 */
	private void selectTree(TreeItem item, boolean value) {
		// Only field leaves carry a MyCheckBox; element nodes are built from text and have no
		// widget, so the recursion just passes through them.
		Widget w = item.getWidget();
		if (w != null && w instanceof MyCheckBox) {
			MyCheckBox mcb = (MyCheckBox) w;
			mcb.setSelected(value);
		}
		for (int i = 0; i < item.getChildCount(); i++) {
			selectTree(item.getChild(i), value);
		}
	}

	protected void displayElement() {
		dfCode.setText(element.getCode());
		dfLibelle.setText(element.getLibelle());
		// Each call appends a root, so the tree must be filled once per loaded element.
		TreeItem root = makeTreeItem(element.getExportModel().getElement());
		tree.addItem(root);
	}

	private void loadElement(String docId, String etatId, String configId) {
		ServiceLocator.getObmevoService().getExportModel(docId, etatId,
				configId, new AsyncCallback() {
					public void onFailure(Throwable caught) {
						Window.alert("Erreur lors du chargement.");
						DlgEditConfig.this.hide();
					}

					public void onSuccess(Object result) {
						element = (ConfigExportDTO) result;
						displayElement();
					}
				});
	}

	private void loadNewElement(String docId, String etatId) {
		ServiceLocator.getObmevoService().createExportModel(docId, etatId,
				new AsyncCallback() {
					public void onFailure(Throwable caught) {
						Window.alert("Erreur lors du chargement.");
						DlgEditConfig.this.hide();
					}

					public void onSuccess(Object result) {
						element = (ConfigExportDTO) result;
						displayElement();
					}
				});
	}

	/**
	 * Recursively mirrors the export model: the element's fields become checkbox leaves first,
	 * then each child element becomes a subtree. For example, an element with two fields and one
	 * child gets three items, the two checkboxes followed by the child's subtree.
	 */
	protected TreeItem makeTreeItem(ExportElementDTO el) {
		TreeItem ret;
		ret = new TreeItem(SafeHtmlUtils.fromTrustedString(el.getLibelle()));
		for (ExportChampDTO champ : el.getChamps()) {
			CheckBox chk = new MyCheckBox(champ);
			TreeItem it = new TreeItem(chk);
			ret.addItem(it);
		}
		for (ExportElementDTO child : el.getEnfants()) {
			ret.addItem(makeTreeItem(child));
		}
		return ret;
	}

	/**
	 * Binds one checkbox to one field DTO, so the ticked state lives in the object that Save
	 * sends.
	 */
	private class MyCheckBox extends CheckBox {
		private ExportChampDTO champ;

		public MyCheckBox(ExportChampDTO champ) {
			super(champ.getLibelle());
			this.champ = champ;
			setName(champ.getId());
			setChecked(champ.isSelectionne());
			// A user click copies the new checked state into the field DTO.
			addClickListener(new ClickListener() {
				public void onClick(Widget sender) {
					MyCheckBox.this.champ.setSelectionne(isChecked());
				}
			});
		}

		/**
		 * setChecked does not raise a click event, so programmatic changes from the select and
		 * deselect buttons must update the DTO here explicitly.
		 */
		public void setSelected(boolean value) {
			setChecked(value);
			champ.setSelectionne(value);
		}
	}
}

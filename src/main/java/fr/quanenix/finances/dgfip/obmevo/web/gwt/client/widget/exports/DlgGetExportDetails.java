/*
 * A dialog asking for the name of the output file and a name under which the export's progress can
 * be followed, with a fixed explanatory message. It is modal and hides itself on a click outside
 * it. Ok closes it and passes both texts, exactly as typed and possibly empty, to the
 * DlgSelectExport that opened it; Cancel only closes it.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.exports;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * Classe representant la boite de dialogue
 * demandant le nom de fichier de l'export
 * ainsi que le nom d'export.
 */
public class DlgGetExportDetails extends DialogBox {

	/**
	 * A single static widget shared by all instances; since a GWT widget has one parent, adding it
	 * in a new dialog moves it out of any earlier one.
	 */
	public static final HTML MSG = new HTML(
			"Afin de r&eacute;aliser votre export, vous devez sp&eacute;cifier le nom du fichier sous lequel<br/>"
					+ "votre export vous sera transmis, ainsi qu'un nom d'export qui vous permettra de suivre l'avancement<br/>"
					+ "de la constitution de votre export.");

	private TextBox fileName = null, exportName = null;

	private Button pbCancel = null, pbOk = null;

	private DlgSelectExport parent = null;

	public DlgGetExportDetails(DlgSelectExport parent) {
		super(true, true);
		this.parent = parent;
		setText("Export");
		initComponents();
	}

	protected void initComponents() {
		Grid grd = new Grid(2, 2);
		grd.setText(0, 0, "Nom de fichier");
		grd.setText(1, 0, "Nom d'export");
		grd.setWidget(0, 1, fileName = new TextBox());
		grd.setWidget(1, 1, exportName = new TextBox());
		// Input in both boxes is capped at 80 characters, and each box is sized to show that many.
		fileName.setMaxLength(80);
		fileName.setVisibleLength(80);
		exportName.setMaxLength(80);
		exportName.setVisibleLength(80);
		grd.getColumnFormatter().setWidth(0, "15%");
		grd.getColumnFormatter().setWidth(1, "15%");

		VerticalPanel vPane = new VerticalPanel();
		vPane.add(grd);
		vPane.add(MSG);
		HorizontalPanel buttonPane = new HorizontalPanel();
		buttonPane.setHorizontalAlignment(HorizontalPanel.ALIGN_RIGHT);
		pbCancel = new Button("Annuler");
		pbOk = new Button("Ok");
		FlowPanel fp = new FlowPanel();
		fp.add(pbCancel);
		fp.add(pbOk);
		buttonPane.add(fp);
		buttonPane.setWidth("100%");
		vPane.add(buttonPane);
		setWidget(vPane);
		center();
		initListeners();
	}

	protected void initListeners() {
		pbCancel.addClickListener(new ClickListener() {
			public void onClick(Widget sender) {
				DlgGetExportDetails.this.hide();
			}
		});
		pbOk.addClickListener(new ClickListener() {
			public void onClick(Widget sender) {
				// The dialog is hidden before the parent starts the export, so it is already gone
				// whatever runExport does next.
				DlgGetExportDetails.this.hide();
				parent.runExport(fileName.getText(), exportName.getText());
			}
		});
	}
}

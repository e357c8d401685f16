/*
 * Modal dialog for creating or editing a justification piece (PJ). The user picks a file, fills in
 * an identifier, name, type and description, and on a second tab manages a table of accounting
 * references (RefCompta). run() opens the dialog for a new PJ. runEdit(pj) first loads an existing
 * PJ into the fields. When the dialog is modal, both calls block until it hides, then return bRet,
 * which only savePJ sets to true. Caret listeners on the path and name fields call dochek, which
 * enables the tabs and the save button only while both fields hold text. After a true result,
 * getPiece_justificative returns the PJ that was built or updated.
 */
package fr.quanenix.finances.cp.obmevo.plugin.generatorPesPjs;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.CaretEvent;
import javax.swing.event.ListSelectionEvent;

import org.jdesktop.swingx.action.AbstractActionExt;

public class DlgMakePJ extends JDialog
{

	/**
	 * Frame given to the constructor; it is reused as the owner of each modal DlgEditRefCompta
	 * opened from this dialog.
	 */
	private JFrame parentWindow;
	/**
	 * Rows of accounting references shown in the table. initDlg fills it from an existing PJ, and
	 * savePJ copies every row into the PJ.
	 */
	private TableModelRefCompta tableModel = new TableModelRefCompta();
	/**
	 * Null until savePJ builds a new PJ, or set by runEdit to the PJ that savePJ then modifies in
	 * place through modifPJ.
	 */
	private PJ piece_justificative;
	/**
	 * Set by setIdCollIdPostCodBud. The first three are joined in savePJ as the prefix of a
	 * generated identifier.
	 */
	private String idcol, idpost, codcol, codbud;
	/**
	 * Starts false and is set to true only in savePJ. run and runEdit return it, so Annuler,
	 * Escape or closing the window yield false unless a save already happened.
	 */
	private boolean bRet;
	/**
	 * Chooses in savePJ between constructing a new PJ and calling modifPJ on the PJ given to
	 * runEdit.
	 */
	private boolean isEdit = false;
	/**
	 * Assigned in createRootPane, which JDialog calls during super(parent, modal), before this
	 * class's field initializers run. These two fields have no initializer, so the assignment
	 * survives.
	 */
	private Action escapeAction;
	private Action enterAction;
	/**
	 * Uppercase extension suffixes filled by initMIMETYPE. browse_buttonActionPerformed tests the
	 * uppercased chosen path against each one.
	 */
	private Vector<String> vMIME_TYPE = new Vector<String>();

	/** Creates new form DlgMakePJ */
	public DlgMakePJ(JFrame parent, boolean modal)
	{
		// Besides building the dialog, this call reaches createRootPane, where the Escape and
		// Enter bindings are installed.
		super(parent, modal);
		this.parentWindow = parent;
		// Must come first: it creates tableRefsComptas and every other component used on the
		// following lines.
		initComponents();
		this.initMIMETYPE();
		// Single selection keeps getSelectedRow pointing at the one row that Editer, Supprimer and
		// double-click act on.
		tableRefsComptas.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// pack() has already run in initComponents, so the dialog's size is known when it is
		// centred on the parent.
		setLocationRelativeTo(parent);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents()// GEN-BEGIN:initComponents
	{

		onglets = new JTabbedPane();
		PanelPj = new JPanel();
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		jLabel3 = new JLabel();
		jLabel4 = new JLabel();
		jLabel5 = new JLabel();
		type_pj = new JComboBox<String>();
		pieceJustificative = new JTextField();
		id_unique = new JTextField();
		PjName = new JTextField();
		jScrollPane1 = new JScrollPane();
		description = new JTextArea();
		browse_button = new JButton();
		PanelRefsComptas = new JPanel();
		add_refCompta_button = new JButton();
		edit_refcompta_button = new JButton();
		deleteRefCompta = new JButton();
		jScrollPane3 = new JScrollPane();
		// JTable listens to its own selection model, so overriding valueChanged runs
		// showHideButtons on every selection change. The super call keeps the table's normal
		// selection repaint.
		tableRefsComptas = new JTable() {
			@Override
			public void valueChanged(ListSelectionEvent evt) {
				super.valueChanged(evt);
				showHideButtons(evt);
			}
		};
		cancel_button = new JButton();
		save_button = new JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Création de la PJ");

		// Tabs start disabled; dochek enables them once the file path and the PJ name are both
		// non-empty.
		onglets.setEnabled(false);

		jLabel1.setText("Pièces Justificative");

		jLabel2.setText("Identifiant Unique");

		jLabel3.setText("Nom PJ");

		jLabel4.setText("Type PJ");

		jLabel5.setText("Description");

		// The empty first item is selected by default, so an untouched combo gives an empty type.
		// The chosen label text is stored in the PJ as-is and matched back by equals in initDlg.
		type_pj.setModel(new javax.swing.DefaultComboBoxModel(
				new String[] { "", "001 - Document Budgétaire", "002 - Facture de Recette",
						"003 - Facture de Dépense", "004 - Etat de Paye", "005 - Etat d'Aide sociale" }));
		type_pj.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				type_pjActionPerformed(evt);
			}
		});

		// Caret events fire on typing and on setText, so the save and tab state is recomputed both
		// for user edits and for values filled in by code.
		pieceJustificative.addCaretListener(new javax.swing.event.CaretListener() {
			public void caretUpdate(javax.swing.event.CaretEvent evt) {
				pieceJustificativeCaretUpdate(evt);
			}
		});

		PjName.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusLost(java.awt.event.FocusEvent evt) {
				PjNameFocusLost(evt);
			}
		});
		PjName.addCaretListener(new javax.swing.event.CaretListener() {
			public void caretUpdate(javax.swing.event.CaretEvent evt) {
				PjNameCaretUpdate(evt);
			}
		});

		description.setColumns(20);
		description.setRows(5);
		jScrollPane1.setViewportView(description);

		browse_button.setText("...");
		browse_button.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				browse_buttonActionPerformed(evt);
			}
		});

		// Labels sit in a right-aligned column and fields in a second column; the path field is
		// fixed at 292 pixels, with the browse button beside it.
		org.jdesktop.layout.GroupLayout PanelPjLayout = new org.jdesktop.layout.GroupLayout(PanelPj);
		PanelPj.setLayout(PanelPjLayout);
		PanelPjLayout.setHorizontalGroup(PanelPjLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(PanelPjLayout
								.createSequentialGroup()
								.addContainerGap()
								.add(PanelPjLayout
										.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
										.add(jLabel4)
										.add(jLabel3)
										.add(jLabel2)
										.add(jLabel1)
										.add(jLabel5))
								.add(18, 18, 18)
								.add(PanelPjLayout
										.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
										.add(PanelPjLayout
														.createSequentialGroup()
														.add(pieceJustificative, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
																292, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
														.add(18, 18, 18)
														.add(browse_button))
										.add(id_unique).add(PjName).add(type_pj, 0, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(jScrollPane1))
								.addContainerGap()));
		PanelPjLayout.setVerticalGroup(PanelPjLayout
				.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(PanelPjLayout
						.createSequentialGroup()
						.addContainerGap()
						.add(PanelPjLayout
								.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
								.add(jLabel1)
								.add(browse_button)
								.add(pieceJustificative, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
										org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
						.add(18, 18, 18)
						.add(PanelPjLayout
								.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
								.add(jLabel2)
								.add(id_unique, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
										org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
						.add(18, 18, 18)
						.add(PanelPjLayout
								.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
								.add(jLabel3)
								.add(PjName, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
										org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
						.add(18, 18, 18)
						.add(PanelPjLayout
								.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
								.add(jLabel4)
								.add(type_pj, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
										org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
						.add(18, 18, 18)
						.add(PanelPjLayout
								.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
								.add(jLabel5)
								.add(jScrollPane1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
										org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
						.addContainerGap(27, Short.MAX_VALUE)));

		onglets.addTab("Pièce Justificative", PanelPj);

		add_refCompta_button.setText("Ajouter");
		add_refCompta_button.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				add_refCompta_buttonActionPerformed(evt);
			}
		});

		edit_refcompta_button.setText("Editer");
		// Editer and Supprimer stay disabled until showHideButtons sees a selected row.
		edit_refcompta_button.setEnabled(false);
		edit_refcompta_button.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				edit_refcompta_buttonActionPerformed(evt);
			}
		});

		deleteRefCompta.setText("Supprimer");
		deleteRefCompta.setEnabled(false);
		deleteRefCompta.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				deleteRefComptaActionPerformed(evt);
			}
		});

		// The same model is set again in initComportement, so rows added before run() stay
		// visible.
		tableRefsComptas.setModel(tableModel);
		tableRefsComptas.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				tableRefsComptasMouseClicked(evt);
			}
		});

		jScrollPane3.setViewportView(tableRefsComptas);

		org.jdesktop.layout.GroupLayout PanelRefsComptasLayout = new org.jdesktop.layout.GroupLayout(PanelRefsComptas);
		PanelRefsComptas.setLayout(PanelRefsComptasLayout);
		PanelRefsComptasLayout
				.setHorizontalGroup(PanelRefsComptasLayout
						.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
						.add(PanelRefsComptasLayout
								.createSequentialGroup()
								.addContainerGap()
								.add(jScrollPane3, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 349, Short.MAX_VALUE)
								.add(18, 18, 18)
								.add(PanelRefsComptasLayout
										.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
										.add(org.jdesktop.layout.GroupLayout.LEADING, deleteRefCompta, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 96, Short.MAX_VALUE)
										.add(org.jdesktop.layout.GroupLayout.LEADING, edit_refcompta_button, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 96, Short.MAX_VALUE)
										.add(add_refCompta_button, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 96, Short.MAX_VALUE))
								.addContainerGap()));
		PanelRefsComptasLayout.setVerticalGroup(PanelRefsComptasLayout.createParallelGroup(
				org.jdesktop.layout.GroupLayout.LEADING).add(
				PanelRefsComptasLayout
						.createSequentialGroup()
						.add(PanelRefsComptasLayout
								.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
								.add(PanelRefsComptasLayout
										.createSequentialGroup()
										.add(64, 64, 64)
										.add(add_refCompta_button)
										.add(26, 26, 26)
										.add(edit_refcompta_button)
										.add(27, 27, 27)
										.add(deleteRefCompta))
								.add(PanelRefsComptasLayout
										.createSequentialGroup()
										.addContainerGap()
										.add(jScrollPane3, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 243, Short.MAX_VALUE)))
						.addContainerGap()));

		onglets.addTab("Références Comptables", PanelRefsComptas);

		cancel_button.setText("Annuler");
		cancel_button.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancel_buttonActionPerformed(evt);
			}
		});

		save_button.setText("Enregistrer");
		// Disabled until dochek finds a path and a name, or until runEdit enables it for an
		// existing PJ.
		save_button.setEnabled(false);
		save_button.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				save_buttonActionPerformed(evt);
			}
		});

		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(
						layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
								.add(layout.createSequentialGroup().add(cancel_button).add(18, 18, 18).add(save_button)).add(onglets, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 488, Short.MAX_VALUE)).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(onglets, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 293, Short.MAX_VALUE).add(18, 18, 18).add(
						layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(save_button).add(cancel_button)).addContainerGap()));

		pack();
	}// GEN-END:initComponents

	/**
	 * Has no body; the chosen type is read only when savePJ builds or modifies the PJ.
	 */
	private void type_pjActionPerformed(ActionEvent evt)// GEN-FIRST:event_type_pjActionPerformed
	{// GEN-HEADEREND:event_type_pjActionPerformed
	}// GEN-LAST:event_type_pjActionPerformed

	private void PjNameFocusLost(FocusEvent evt)// GEN-FIRST:event_PjNameFocusLost
	{// GEN-HEADEREND:event_PjNameFocusLost
	}// GEN-LAST:event_PjNameFocusLost

	private void browse_buttonActionPerformed(ActionEvent evt)// GEN-FIRST:event_browse_buttonActionPerformed
	{// GEN-HEADEREND:event_browse_buttonActionPerformed
		// A new chooser is created on each click, so it opens at its default directory each time.
		JFileChooser fc = new JFileChooser();

		int reponse = fc.showOpenDialog(this);
		if (reponse == JFileChooser.APPROVE_OPTION)
		{
			// Both setText calls fire caret updates, so dochek enables the tabs and save as soon
			// as a file is chosen.
			pieceJustificative.setText(fc.getSelectedFile().getAbsolutePath());
			PjName.setText(fc.getSelectedFile().getName());

			boolean isGoodExtension = false;

			// Every entry is checked against the uppercased absolute path. For example, a path
			// ending in "facture.pdf" becomes "...FACTURE.PDF", which ends with "PDF", so the flag
			// is set.
			for (String ext : vMIME_TYPE)
			{
				if (fc
						.getSelectedFile()
						.getAbsolutePath()
						.toUpperCase()
						.endsWith(ext))
				{
					isGoodExtension = true;
				}
			}

			// Only a warning: the chosen path stays in the field and saving remains possible.
			if (!isGoodExtension)
			{
				JOptionPane.showMessageDialog(this, "Attention, l'extension du fichier de la PJ n'est pas reconnue.", "Avertissement", JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}// GEN-LAST:event_browse_buttonActionPerformed

	private void add_refCompta_buttonActionPerformed(ActionEvent evt)// GEN-FIRST:event_add_refCompta_buttonActionPerformed
	{// GEN-HEADEREND:event_add_refCompta_buttonActionPerformed
		// Modal child dialog owned by the parent frame; a reference is added only when its run()
		// reports true.
		DlgEditRefCompta dlgRefCompta = new DlgEditRefCompta(parentWindow, true);

		if (dlgRefCompta.run())
		{
			tableModel.add(dlgRefCompta.getReferenceComptable());
		}
	}// GEN-LAST:event_add_refCompta_buttonActionPerformed

	private void edit_refcompta_buttonActionPerformed(ActionEvent evt)// GEN-FIRST:event_edit_refcompta_buttonActionPerformed
	{// GEN-HEADEREND:event_edit_refcompta_buttonActionPerformed

		// Shares editRefCompta with the double-click handler on the table.
		editRefCompta();
	}// GEN-LAST:event_edit_refcompta_buttonActionPerformed

	private void deleteRefComptaActionPerformed(ActionEvent evt)// GEN-FIRST:event_deleteRefComptaActionPerformed
	{// GEN-HEADEREND:event_deleteRefComptaActionPerformed

		// Removes the selected row; this button is enabled only while showHideButtons sees a
		// selection.
		tableModel.remove(tableRefsComptas.getSelectedRow());
	}// GEN-LAST:event_deleteRefComptaActionPerformed

	private void cancel_buttonActionPerformed(ActionEvent evt)// GEN-FIRST:event_cancel_buttonActionPerformed
	{// GEN-HEADEREND:event_cancel_buttonActionPerformed
		// Hides without touching bRet, so the blocked run or runEdit call returns its current
		// value.
		this.setVisible(false);
	}// GEN-LAST:event_cancel_buttonActionPerformed

	private void save_buttonActionPerformed(ActionEvent evt)// GEN-FIRST:event_save_buttonActionPerformed
	{// GEN-HEADEREND:event_save_buttonActionPerformed
		savePJ();
	}// GEN-LAST:event_save_buttonActionPerformed

	private void savePJ()
	{
		// Collects the table rows in display order into a fresh Vector, which is handed to the PJ.
		Vector<RefCompta> vrefcompta = new Vector<RefCompta>();

		for (int i = 0; i < tableModel.getRowCount(); i++)
		{
			vrefcompta.add(tableModel.getData(i));
		}

		// An empty identifier is generated as idcol + idpost + codcol followed by a ten-digit
		// yyMMddHHmm timestamp. For example, parts "12", "3" and "45" give "12345" plus the ten
		// digits. Java concatenates an unset part as the text "null".
		if (id_unique.getText().length() == 0)
		{
			SimpleDateFormat d = new SimpleDateFormat("yyMMddHHmm");
			id_unique.setText(idcol + idpost + codcol + d.format(new Date()));
		}

		// In edit mode the same PJ object passed to runEdit is updated, so the caller's reference
		// sees the changes.
		if (!isEdit)
		{
			// getSelectedItem is never null here, because the default model always selects an item
			// (at worst the empty string).
			piece_justificative = new PJ(new File(pieceJustificative.getText()), id_unique.getText(), PjName.getText(), type_pj.getSelectedItem().toString(), description.getText(), vrefcompta);
		}
		else
		{
			piece_justificative.modifPJ(new File(pieceJustificative.getText()), id_unique.getText(), PjName.getText(), type_pj.getSelectedItem().toString(), description.getText(), vrefcompta);
		}

		// Set before hiding, so when the dialog is modal, setVisible(false) releases the blocked
		// run or runEdit call, which then returns true.
		bRet = true;
		this.setVisible(false);
	}

	private void showHideButtons(ListSelectionEvent evt)
	{
		// Both buttons follow whether a row is selected; clearing the selection disables them
		// again.
		if (evt.getFirstIndex() >= 0 && tableRefsComptas.getSelectedRow() != -1)
		{
			edit_refcompta_button.setEnabled(true);
			deleteRefCompta.setEnabled(true);
		}
		else
		{
			edit_refcompta_button.setEnabled(false);
			deleteRefCompta.setEnabled(false);
		}
	}

	private void pieceJustificativeCaretUpdate(CaretEvent evt)// GEN-FIRST:event_pieceJustificativeCaretUpdate
	{// GEN-HEADEREND:event_pieceJustificativeCaretUpdate
		dochek();
	}// GEN-LAST:event_pieceJustificativeCaretUpdate

	private void PjNameCaretUpdate(CaretEvent evt)// GEN-FIRST:event_PjNameCaretUpdate
	{// GEN-HEADEREND:event_PjNameCaretUpdate
		dochek();
	}// GEN-LAST:event_PjNameCaretUpdate

	private void tableRefsComptasMouseClicked(MouseEvent evt)// GEN-FIRST:event_tableRefsComptasMouseClicked
	{// GEN-HEADEREND:event_tableRefsComptasMouseClicked
		// A left-button double-click on a selected row opens the same editor as the Editer button.
		if (tableRefsComptas.getSelectedRow() != -1 && evt.getClickCount() == 2 && evt.getButton() == MouseEvent.BUTTON1)
		{
			editRefCompta();
		}
	}// GEN-LAST:event_tableRefsComptasMouseClicked

	/**
	 * Use for a new PJ. It reinstalls the table model, shows the dialog, and returns true only if
	 * savePJ ran.
	 */
	public boolean run()
	{
		initComportement();

		setVisible(true);
		return bRet;
	}

	/**
	 * Use for an existing PJ. isEdit is set first so savePJ calls modifPJ. initDlg's setText calls
	 * then trigger dochek, which recomputes the save state from the loaded path and name.
	 */
	public boolean runEdit(PJ pj)
	{
		isEdit = true;
		piece_justificative = pj;
		save_button.setEnabled(true);

		initDlg();
		setVisible(true);
		return bRet;
	}

	private void initComportement()
	{
		// Reattaches the same model field, so no rows are lost.
		tableRefsComptas.setModel(tableModel);
	}

	private void initMIMETYPE()
	{
		// Stored in uppercase because they are compared with the uppercased path, which makes the
		// test case-insensitive.
		vMIME_TYPE.add("XML");
		vMIME_TYPE.add("XHL");
		vMIME_TYPE.add("DOC");
		vMIME_TYPE.add("PNG");
		vMIME_TYPE.add("JPG");
		vMIME_TYPE.add("BMP");
		vMIME_TYPE.add("PDF");
		vMIME_TYPE.add("HTML");
		vMIME_TYPE.add("XLS");
	}

	private void editRefCompta()
	{
		// Requires a selected row; both callers guarantee this through the enabled button or the
		// getSelectedRow check on double-click.
		DlgEditRefCompta dlgRefCompta = new DlgEditRefCompta(parentWindow, true);
		int rowSeleted = tableRefsComptas.getSelectedRow();

		// The row's RefCompta object is passed to the child dialog. On true, the model is only
		// refreshed and no row is replaced.
		if (dlgRefCompta.runEdit(tableModel.getData(rowSeleted)))
		{
			tableModel.refresh();
		}
	}

	private void initDlg()
	{
		// Expects the PJ from runEdit to carry a file, identifier and name. These setText calls
		// also fire dochek.
		pieceJustificative.setText(piece_justificative.getPjFile().getAbsolutePath());
		id_unique.setText(piece_justificative.getIdentifiant());
		PjName.setText(piece_justificative.getNamePJ());

		// Selects the item whose label equals the stored type; if none matches, the combo keeps
		// its current selection.
		for (int i = 0; i < type_pj.getItemCount(); i++)
		{
			if (type_pj.getItemAt(i).equals(piece_justificative.getTypePJ()))
			{
				type_pj.setSelectedIndex(i);
			}
		}

		description.setText(piece_justificative.getDescription());

		// Appends each stored reference to the model; the model starts empty for a fresh dialog.
		for (RefCompta rc : piece_justificative.getVRefsComptas())
		{
			tableModel.add(rc);
		}
	}

	private void dochek()
	{
		// Only the path and name are required; identifier, type and description may be empty, and
		// savePJ fills an empty identifier itself.
		if (pieceJustificative.getText().length() > 0 && PjName.getText().length() > 0)
		{
			onglets.setEnabled(true);

			save_button.setEnabled(true);
		}
		else
		{
			onglets.setEnabled(false);

			save_button.setEnabled(false);
		}
	}

	// Variables declaration//GEN-BEGIN:variables
	private JPanel PanelPj;
	private JPanel PanelRefsComptas;
	private JTextField PjName;
	private JButton add_refCompta_button;
	private JButton browse_button;
	private JButton cancel_button;
	private JButton deleteRefCompta;
	private JTextArea description;
	private JButton edit_refcompta_button;
	private JTextField id_unique;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JLabel jLabel5;
	private JScrollPane jScrollPane1;
	private JScrollPane jScrollPane3;
	private JTabbedPane onglets;
	private JTextField pieceJustificative;
	private JButton save_button;
	private JTable tableRefsComptas;
	private JComboBox<String> type_pj;
	// End of variables declaration//GEN-END:variables

	public PJ getPiece_justificative()
	{
		return piece_justificative;
	}

	/**
	 * Call before saving a new PJ whose identifier field is empty, because savePJ builds that
	 * identifier from the first three values.
	 */
	public void setIdCollIdPostCodBud(String idc, String idp, String codc, String codb)
	{
		idcol = idc;
		idpost = idp;
		codcol = codc;
		codbud = codb;
	}

	/**
	 * Overrides JDialog's root pane creation so the Escape and Enter bindings exist from
	 * construction onward.
	 */
	@Override
	protected JRootPane createRootPane()
	{
		// Plain keys with no modifier.
		KeyStroke ksEsc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		KeyStroke ksEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		JRootPane rp = new JRootPane();
		// Escape only hides the dialog, like Annuler, so bRet keeps its value.
		escapeAction = new AbstractActionExt("Fermer") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent evt)
			{
				DlgMakePJ.this.setVisible(false);
			}

			// Only actionPerformed is reached through the key bindings registered below.
			public void itemStateChanged(ItemEvent e)
			{
				throw new UnsupportedOperationException("Not supported yet.");
			}
		};
		enterAction = new AbstractActionExt("Save") {
			private static final long serialVersionUID = 1L;

			// Enter saves only when the save button is enabled, so it cannot save without a path
			// and a name.
			public void actionPerformed(ActionEvent evt)
			{
				if (save_button.isEnabled())
				{
					DlgMakePJ.this.savePJ();
				}
			}

			public void itemStateChanged(ItemEvent e)
			{
				throw new UnsupportedOperationException("Not supported yet.");
			}
		};
		// Both actions use WHEN_IN_FOCUSED_WINDOW, so Escape and Enter fire from any focused field
		// in the dialog. Enter calls savePJ() only while the save button is enabled.
		rp.registerKeyboardAction(escapeAction, "TOTOTOTO", ksEsc, JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Enter is registered on the root pane with the same string argument as the Escape
		// binding.
		rp.registerKeyboardAction(enterAction, "TOTOTOTO", ksEnter, JComponent.WHEN_IN_FOCUSED_WINDOW);

		return rp;
	}
}

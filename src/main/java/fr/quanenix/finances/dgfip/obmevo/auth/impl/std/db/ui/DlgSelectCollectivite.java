/*
 * Modal chooser that returns a list of CollectiviteLib taken from one of two tabs. One tab is a
 * search panel; the other is a creation panel that receives this dialog, the user and the
 * application properties. Ok takes the data of whichever tab is showing and Annuler yields null.
 * run() shows the dialog and returns that result once it is hidden.
 */
package fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.ui;

import fr.quanenix.finances.cp.utils.PropertiesExpansion;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.DataHelper.CollectiviteLib;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Choix de collectivités : onglet « Rechercher » (les lignes sélectionnées) ou onglet « Créer »
 * (la collectivité saisie, créée en base à la validation).
 */
public class DlgSelectCollectivite extends JDialog {

	private static final long serialVersionUID = 1L;

	private final PnlSearchCollectivite pnlSearch;
	private final PnlCreateCollectivite pnlCreate;
	private final JTabbedPane tabs = new JTabbedPane();
	/**
	 * Stays null if the window is closed without Ok, which the caller treats like a cancel.
	 */
	private List<CollectiviteLib> ret;

	public DlgSelectCollectivite(Window owner, ObmevoUser user, PropertiesExpansion applicationProperties) {
		super(owner, "Choisir des collectivités", ModalityType.APPLICATION_MODAL);
		pnlSearch = new PnlSearchCollectivite();
		pnlCreate = new PnlCreateCollectivite(this, user, applicationProperties);
		tabs.addTab("Rechercher", pnlSearch);
		tabs.addTab("Créer", pnlCreate);

		JButton pbOk = new JButton("Ok");
		pbOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				validateSelection();
			}
		});
		JButton pbCancel = new JButton("Annuler");
		pbCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ret = null;
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(pbOk);
		buttons.add(pbCancel);
		getContentPane().add(tabs, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Pressing Enter validates just like Ok.
		getRootPane().setDefaultButton(pbOk);
		pack();
		setLocationRelativeTo(owner);
	}

	/** la sélection de l'onglet affiché (l'onglet « Créer » crée la collectivité), puis fermeture */
	void validateSelection() {
		// Only the tab on display is read; anything picked or typed in the other tab is ignored.
		ret = tabs.getSelectedComponent() == pnlCreate ? pnlCreate.getSelectedData() : pnlSearch.getSelectedData();
		setVisible(false);
	}

	/** les collectivités choisies, null si l'utilisateur a annulé */
	public List<CollectiviteLib> run() {
		setVisible(true);
		return ret;
	}
}

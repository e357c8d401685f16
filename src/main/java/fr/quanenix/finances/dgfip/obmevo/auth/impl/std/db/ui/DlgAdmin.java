/*
 * Modal administration window with two tabs: a profile panel built from the profiles DataHelper
 * returns, and a list of users read once when the dialog is built. When one user is selected, the
 * Collectivités button opens DlgCollectivitesUtilisateur for that user. It passes along the
 * connected administrator and the application properties this dialog received, then runs and
 * disposes that child before returning. Fermer only hides the window, so run() returns as soon as
 * the modal dialog is hidden.
 */
package fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.ui;

import fr.quanenix.finances.cp.utils.PropertiesExpansion;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.DataHelper;
import fr.quanenix.finances.dgfip.utils.Pair;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;

/**
 * Administration des habilitations du moteur standard en base : les profils et leurs
 * fonctionnalités (PnlProfils), les collectivités de chaque utilisateur (DlgCollectivitesUtilisateur).
 */
public class DlgAdmin extends JDialog {

	private static final long serialVersionUID = 1L;

	private final ObmevoUser user;
	private final PropertiesExpansion applicationProperties;
	/**
	 * Filled once at construction and never reloaded here, so users added elsewhere only show up
	 * in a newly built dialog.
	 */
	private final JList lstUtilisateurs;

	/**
	 * @param user
	 *            l'administrateur connecté
	 */
	public DlgAdmin(Frame owner, ObmevoUser user, PropertiesExpansion applicationProperties) {
		super(owner, "Administration des utilisateurs", true);
		this.user = user;
		this.applicationProperties = applicationProperties;

		// Each element is a Pair whose key DlgCollectivitesUtilisateur later parses as the numeric
		// user id and whose libelle is what the list shows.
		lstUtilisateurs = new JList(new Vector<Pair>(DataHelper.getUtilisateurs()));
		lstUtilisateurs.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstUtilisateurs.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// Passes only the Pair's libelle to the default renderer instead of its toString;
				// any element that is not a Pair would fail this cast.
				return super.getListCellRendererComponent(list, ((Pair) value).libelle, index, isSelected, cellHasFocus);
			}
		});
		final JButton pbCollectivites = new JButton("Collectivités...");
		pbCollectivites.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showCollectivites();
			}
		});
		JPanel pnlUtilisateurs = new JPanel(new BorderLayout());
		pnlUtilisateurs.add(new JLabel("Utilisateurs"), BorderLayout.NORTH);
		pnlUtilisateurs.add(new JScrollPane(lstUtilisateurs), BorderLayout.CENTER);
		JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pnlButtons.add(pbCollectivites);
		pnlUtilisateurs.add(pnlButtons, BorderLayout.SOUTH);

		JTabbedPane tabs = new JTabbedPane();
		// The profile panel gets this dialog as owner and the profiles as read at this moment.
		tabs.addTab("Profils", new PnlProfils(this, DataHelper.getProfils()));
		tabs.addTab("Utilisateurs", pnlUtilisateurs);

		JButton pbClose = new JButton("Fermer");
		pbClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		south.add(pbClose);
		getContentPane().add(tabs, BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	/** les collectivités de l'utilisateur sélectionné */
	void showCollectivites() {
		// Null when no user is selected, in which case the button has no effect.
		Pair utilisateur = (Pair) lstUtilisateurs.getSelectedValue();
		if (utilisateur != null) {
			DlgCollectivitesUtilisateur dlg = new DlgCollectivitesUtilisateur(this, utilisateur, user, applicationProperties);
			// run() blocks until the application-modal child is hidden, so dispose only happens
			// after the administrator has closed it.
			dlg.run();
			dlg.dispose();
		}
	}

	public void run() {
		setVisible(true);
	}
}

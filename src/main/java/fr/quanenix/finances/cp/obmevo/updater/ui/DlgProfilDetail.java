/*
 * Modal dialog for one profile. The constructor builds a header label, a scrolling list with one
 * line per component and a close button; the caller still has to show the dialog.
 */
package fr.quanenix.finances.cp.obmevo.updater.ui;

import fr.quanenix.finances.cp.obmevo.updater.profils.ComponentModel;
import fr.quanenix.finances.cp.obmevo.updater.profils.ProfilModel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Détail d'un profil d'abonnement : sa description et ses composants.
 */
public class DlgProfilDetail extends JDialog {

	private static final long serialVersionUID = 1L;

	public DlgProfilDetail(Frame owner, ProfilModel profil) {
		super(owner, true);
		// The HTML wrapper shows the id in bold and adds a second, italic line only when the
		// profile is required.
		JLabel lbl = new JLabel("<html><b>" + profil.getId() + "</b> : " + profil.getDescription()
				+ (profil.isRequired() ? "<br><i>profil requis</i>" : "") + "</html>");
		lbl.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		getContentPane().add(lbl, BorderLayout.NORTH);
		DefaultListModel<String> lm = new DefaultListModel<String>();
		for (ComponentModel cm : profil.getComponents()) {
			// Each entry reads "description (uri)", in the order getComponents returns them.
			lm.addElement(cm.getDescription() + " (" + cm.getUri() + ")");
		}
		getContentPane().add(new JScrollPane(new JList<String>(lm)), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton close = new JButton("Fermer");
		// Closing only hides the dialog, which ends the modal wait of the caller that made it
		// visible.
		close.addActionListener(e -> setVisible(false));
		buttons.add(close);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// The size is fixed, so lines wider than the dialog scroll inside the list.
		setSize(450, 300);
	}
}

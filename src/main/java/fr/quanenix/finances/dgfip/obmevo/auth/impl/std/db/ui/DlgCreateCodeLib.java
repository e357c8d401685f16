/*
 * Modal form, owned by DlgAdmin, for entering a code and its label. Ok hides the dialog only when
 * both trimmed fields are non-empty. run() then reports whether that happened, and getRet() reads
 * both fields.
 */
package fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.ui;

import fr.quanenix.finances.dgfip.utils.Pair;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Saisie d'un code et de son libellé (nouveau profil...). Les deux sont obligatoires.
 */
public class DlgCreateCodeLib extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JTextField dfCode = new JTextField(12);
	private final JTextField dfLibelle = new JTextField(30);
	private final String label;
	/**
	 * True only after an accepted Ok; run() resets it, so closing the window counts as a cancel
	 * just like Annuler.
	 */
	private boolean ret;

	/**
	 * @param label
	 *            ce qui est saisi (« Profil ») : les champs sont « Code du profil » et « Libellé »
	 */
	public DlgCreateCodeLib(DlgAdmin owner, String title, String label) {
		super(owner, title, true);
		this.label = label;
		JPanel fields = new JPanel(new GridLayout(2, 2, 6, 6));
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		// The label is lower-cased into the field caption, e.g. 'Profil' gives 'Code du profil'.
		fields.add(new JLabel("Code du " + label.toLowerCase()));
		fields.add(dfCode);
		fields.add(new JLabel("Libellé"));
		fields.add(dfLibelle);
		JButton pbOk = new JButton("Ok");
		pbOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				checkResponse();
			}
		});
		JButton pbCancel = new JButton("Annuler");
		pbCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ret = false;
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttons.add(pbOk);
		buttons.add(pbCancel);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(pbOk);
		pack();
		setLocationRelativeTo(owner);
	}

	void checkResponse() {
		// Empty or blank text in either field is refused: the dialog stays open and ret keeps its
		// value.
		if (dfCode.getText().trim().length() == 0 || dfLibelle.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, "Le code et le libellé du " + label.toLowerCase() + " sont obligatoires", "Erreur de saisie", JOptionPane.WARNING_MESSAGE);
			return;
		}
		ret = true;
		setVisible(false);
	}

	/** vrai si l'utilisateur a validé un code et un libellé */
	public boolean run() {
		ret = false;
		setVisible(true);
		return ret;
	}

	/** le code et le libellé saisis */
	public Pair getRet() {
		// Built from the fields on each call and trimmed, e.g. '  ADM ' gives 'ADM'; meaningful
		// once run() has returned true.
		return new Pair(dfCode.getText().trim(), dfLibelle.getText().trim());
	}
}

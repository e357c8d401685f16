/*
 * Modal Swing form that either builds a new accounting reference or updates an existing one in
 * place. The constructor lays out seven labelled fields in a two-column grid. run() opens the
 * dialog for a creation; runEdit() first copies a given RefCompta into the fields. When built
 * modal, setVisible(true) blocks until Annuler, a window close or a successful Enregistrer hides
 * the dialog. bRet then tells the caller whether anything was saved, and getReferenceComptable()
 * gives the created or edited object.
 */
package fr.quanenix.finances.cp.obmevo.plugin.generatorPesPjs;

import fr.quanenix.finances.dgfip.utils.Pair;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialogue modal de création ou de modification d'une référence comptable d'une PJ : domaine,
 * exercice, type de pièce, numéro de pièce (obligatoire), numéro de ligne, code produit et
 * identifiant du tiers.
 */
@SuppressWarnings("serial")
public class DlgEditRefCompta extends JDialog {

	/** Domaine de la référence (RefCompta/Domaine) */
	static final Pair[] DOMAINES = { new Pair("01", "Dépense"), new Pair("02", "Recette") };

	/** Type de l'objet référencé (RefCompta/TypeObjet) */
	static final Pair[] TYPES_PIECE = { new Pair("01", "Mandat"), new Pair("02", "Titre") };

	private final JComboBox<Pair> domaine = new JComboBox<Pair>(DOMAINES);
	/**
	 * Starts at the current calendar year, so a creation defaults to it; the second argument is
	 * the width in columns.
	 */
	private final JTextField exercice = new JTextField(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), 6);
	private final JComboBox<Pair> typePiece = new JComboBox<Pair>(TYPES_PIECE);
	private final JTextField numPiece = new JTextField(15);
	private final JTextField numLignePiece = new JTextField(15);
	private final JTextField codeProduit = new JTextField(15);
	private final JTextField idTiers = new JTextField(15);

	/**
	 * Null in creation mode until enregistrer() builds it, or set by runEdit(). enregistrer()
	 * tests it to choose between constructing a new object and modifying this one.
	 */
	private RefCompta referenceComptable;
	/**
	 * Only enregistrer() sets this to true, and only after both checks pass. Cancel and window
	 * close leave it unchanged, so the caller sees false.
	 */
	private boolean bRet = false;

	public DlgEditRefCompta(JFrame parent, boolean modal) {
		super(parent, modal);
		setTitle("Référence comptable");
		// Closing from the window frame disposes the dialog without touching bRet, so run()
		// returns false just as with Annuler.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JPanel champs = new JPanel(new GridBagLayout());
		champs.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		ajouter(champs, 0, "Domaine", domaine);
		ajouter(champs, 1, "Exercice", exercice);
		ajouter(champs, 2, "Type de Pièce", typePiece);
		ajouter(champs, 3, "Numéro de Pièce", numPiece);
		ajouter(champs, 4, "Numéro de Ligne", numLignePiece);
		ajouter(champs, 5, "Code Produit", codeProduit);
		ajouter(champs, 6, "Identifiant Tiers", idTiers);

		JButton annuler = new JButton("Annuler");
		annuler.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Only hides the dialog: fields and referenceComptable are left as they were, and
				// the blocked run()/runEdit() call resumes.
				setVisible(false);
			}
		});
		JButton enregistrer = new JButton("Enregistrer");
		enregistrer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				enregistrer();
			}
		});
		JPanel boutons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		boutons.add(annuler);
		boutons.add(enregistrer);
		// Pressing Enter in a field triggers Enregistrer and therefore the same validation.
		getRootPane().setDefaultButton(enregistrer);

		getContentPane().add(champs, BorderLayout.CENTER);
		getContentPane().add(boutons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Places the label right-aligned in row ligne and the field in column 1. weightx=1 with
	 * HORIZONTAL fill gives the field all the extra width when the dialog is resized.
	 */
	private static void ajouter(JPanel panel, int ligne, String libelle, JComponent champ) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = ligne;
		c.insets = new Insets(4, 4, 4, 4);
		c.anchor = GridBagConstraints.EAST;
		panel.add(new JLabel(libelle), c);
		c.gridx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		panel.add(champ, c);
	}

	/**
	 * Le numéro de pièce est obligatoire et l'exercice est une année sur 4 chiffres ; sinon un
	 * message est montré et le dialogue reste ouvert.
	 */
	private void enregistrer() {
		// The check runs on the trimmed text, so a number made only of spaces counts as empty.
		if (numPiece.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, "Le numéro de pièce est obligatoire.", "Référence comptable",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Exactly four digits after trimming: "0042" passes, "42" and "12345" fail. Because of
		// this check, Integer.valueOf below cannot throw.
		if (!exercice.getText().trim().matches("\\d{4}")) {
			JOptionPane.showMessageDialog(this, "L'exercice doit être une année sur 4 chiffres.", "Référence comptable",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		// The domain keeps only its code key, while the type of piece keeps the whole Pair;
		// RefCompta receives the two in these different forms.
		String dom = ((Pair) domaine.getSelectedItem()).key;
		Integer exer = Integer.valueOf(exercice.getText().trim());
		Pair type = (Pair) typePiece.getSelectedItem();
		// Creation builds a new object; edit mode mutates the instance passed to runEdit(), so the
		// caller's object changes directly.
		if (referenceComptable == null) {
			referenceComptable = new RefCompta(dom, exer, type, numPiece.getText().trim(), numLignePiece.getText().trim(),
					codeProduit.getText().trim(), idTiers.getText().trim());
		} else {
			referenceComptable.modifRefCompta(dom, exer, type, numPiece.getText().trim(), numLignePiece.getText().trim(),
					codeProduit.getText().trim(), idTiers.getText().trim());
		}
		bRet = true;
		setVisible(false);
	}

	/**
	 * Création : vrai si la référence a été enregistrée ; getReferenceComptable() la rend alors.
	 */
	public boolean run() {
		setVisible(true);
		return bRet;
	}

	/**
	 * Modification sur place de la référence donnée : vrai si elle a été enregistrée.
	 */
	public boolean runEdit(RefCompta rc) {
		referenceComptable = rc;
		domaine.setSelectedItem(new Pair(rc.getDomaine(), null));
		// A null exercise is shown empty, which then fails the four-digit check, so a year must be
		// typed before saving.
		exercice.setText(rc.getExercice() == null ? "" : rc.getExercice().toString());
		typePiece.setSelectedItem(rc.getTypePiece());
		numPiece.setText(rc.getNumPiece());
		numLignePiece.setText(rc.getNumLignePiece());
		codeProduit.setText(rc.getCodeProduit());
		idTiers.setText(rc.getIdTiers());
		setVisible(true);
		return bRet;
	}

	public RefCompta getReferenceComptable() {
		return referenceComptable;
	}
}

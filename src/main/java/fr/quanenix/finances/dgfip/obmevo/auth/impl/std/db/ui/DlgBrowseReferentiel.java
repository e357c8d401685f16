/*
 * Modal picker over the SPL collectivités reference: it looks up the document model with id
 * ref-collec-spl, asks the current data layer for the collectivités that document holds for the
 * given user, and lists them as Pairs. A text filter narrows what is shown. Ok returns the
 * selected Pair through run() and Annuler returns null. A missing model or a failed read only
 * shows a message and leaves the list empty, so the dialog can still be opened and cancelled.
 */
package fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.ui;

import fr.quanenix.finances.cp.utils.PropertiesExpansion;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.utils.Pair;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.apache.log4j.Logger;

/**
 * Parcours du référentiel des collectivités SPL (type de document ref-collec-spl) : les
 * collectivités qu'il contient, filtrées par un texte, dont l'utilisateur en choisit une.
 */
public class DlgBrowseReferentiel extends JDialog {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(DlgBrowseReferentiel.class);

	public static final String REFERENTIEL_DOC_ID = "ref-collec-spl";

	/**
	 * The full list, read once; filter always starts from it, so each new filter replaces the
	 * previous one instead of narrowing it further.
	 */
	private final Vector<Pair> collectivites = new Vector<Pair>();
	private final JList lstCollectivites = new JList();
	private final JTextField dfFiltre = new JTextField(25);
	/**
	 * Set by Ok (the selected Pair, or null with no selection) or by Annuler (null); stays null if
	 * the window is closed before either button is used.
	 */
	private Pair ret;

	public DlgBrowseReferentiel(DlgSelectCollectivite parent, ObmevoUser user, PropertiesExpansion applicationProperties) {
		super(parent, "Référentiel des collectivités SPL", true);
		try {
			DocumentModel dm = Loader.getDocumentsInfos(null).getDocumentById(REFERENTIEL_DOC_ID);
			if (dm == null) {
				JOptionPane.showMessageDialog(parent, "Le référentiel SPL (" + REFERENTIEL_DOC_ID + ") n'est pas configuré", "Référentiel", JOptionPane.WARNING_MESSAGE);
			} else {
				collectivites.addAll(DataLayerManager.getImplementation().getCollectivites(dm, null, user));
			}
		} catch (Exception ex) {
			// Any exception, including one thrown by the data layer, is logged and reported, and
			// construction continues with the list as it stands.
			logger.error("lecture du référentiel SPL", ex);
			JOptionPane.showMessageDialog(parent, "Le référentiel SPL ne peut pas être lu : " + ex.getMessage(), "Référentiel", JOptionPane.ERROR_MESSAGE);
		}
		lstCollectivites.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Shows the full list first; filter later swaps in a new Vector without touching this one.
		lstCollectivites.setListData(collectivites);

		JButton pbFilter = new JButton("Filtrer");
		pbFilter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				filter(dfFiltre.getText());
			}
		});
		JPanel north = new JPanel(new FlowLayout(FlowLayout.LEFT));
		north.add(new JLabel("Identifiant ou libellé"));
		north.add(dfFiltre);
		north.add(pbFilter);

		JButton pbOk = new JButton("Ok");
		pbOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ret = (Pair) lstCollectivites.getSelectedValue();
				setVisible(false);
			}
		});
		JButton pbCancel = new JButton("Annuler");
		pbCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ret = null;
				setVisible(false);
			}
		});
		JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		south.add(pbOk);
		south.add(pbCancel);
		getContentPane().add(north, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(lstCollectivites), BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
		setSize(500, 400);
		setLocationRelativeTo(parent);
	}

	/** ne montre que les collectivités dont l'identifiant ou le libellé contient le texte */
	private void filter(String text) {
		// Trimming and upper-casing make the match ignore case and surrounding blanks; an empty
		// filter is contained in every string, so it brings back the full list.
		String t = text.trim().toUpperCase();
		Vector<Pair> shown = new Vector<Pair>();
		for (Pair p : collectivites) {
			// A Pair is kept when its key or its label contains the text, e.g. the filter ' 75 '
			// becomes '75' and keeps a key '21750001' as well as a label containing '75'; a null
			// label is skipped and only the key is tested.
			if (p.key.toUpperCase().contains(t) || (p.libelle != null && p.libelle.toUpperCase().contains(t))) {
				shown.add(p);
			}
		}
		lstCollectivites.setListData(shown);
	}

	/** la collectivité choisie (identifiant, libellé), null si rien n'est choisi */
	public Pair run() {
		// Blocks until Ok or Annuler hides the modal dialog, then returns what that button stored.
		setVisible(true);
		return ret;
	}
}

/*
 * Wizard page that lists the interchange's PJs through a TableModelPJ built on the ActionsPesPj
 * singleton's list. Ajouter opens DlgMakePJ with the collectivity and budget identifiers read from
 * the wizard data map. It appends the result unless a PJ with the same file and type is already
 * known. Editer reopens DlgMakePJ on the selected row and refreshes the table after a save.
 * Supprimer removes the selected row. validateContents holds the wizard back while the table is
 * empty.
 */
package fr.quanenix.finances.cp.obmevo.plugin.generatorPesPjs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.netbeans.spi.wizard.WizardPage;

/**
 * Etape "Pièces justificatives" : la liste des PJ de l'interchange (celle d'ActionsPesPj), que
 * l'on crée, modifie ou supprime par DlgMakePJ. Il faut au moins une PJ pour terminer.
 */
public class PanelPesPJPiecesJustificatives extends WizardPage {

  private static final long serialVersionUID = 1L;

  private final JFrame parentWindow;
  /**
   * Built once, when the page is constructed, from the list held by the ActionsPesPj singleton.
   */
  private final TableModelPJ tableModel = new TableModelPJ(ActionsPesPj.getInstance().getvPjs());
  private final JTable tablePjs = new JTable(tableModel);
  private final JButton ajouter = new JButton("Ajouter");
  private final JButton editer = new JButton("Editer");
  private final JButton supprimer = new JButton("Supprimer");

  public PanelPesPJPiecesJustificatives(JFrame parentWindow) {
    this.parentWindow = parentWindow;
    setLayout(new BorderLayout(10, 10));
    // Single selection, so getSelectedRow() names the one PJ that Editer and Supprimer act on.
    tablePjs.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    add(new JScrollPane(tablePjs), BorderLayout.CENTER);

    JPanel boutons = new JPanel(new GridLayout(0, 1, 0, 10));
    boutons.add(ajouter);
    boutons.add(editer);
    boutons.add(supprimer);
    JPanel colonne = new JPanel(new BorderLayout());
    colonne.add(boutons, BorderLayout.NORTH);
    add(colonne, BorderLayout.EAST);
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    // Both buttons start disabled because no row is selected; the listener below enables them only
    // while a row is selected.
    editer.setEnabled(false);
    supprimer.setEnabled(false);
    tablePjs.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        boolean selection = tablePjs.getSelectedRow() != -1;
        editer.setEnabled(selection);
        supprimer.setEnabled(selection);
      }
    });
    ajouter.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ajouterPJ();
      }
    });
    editer.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        DlgMakePJ dlg = new DlgMakePJ(PanelPesPJPiecesJustificatives.this.parentWindow, true);
        // The PJ is edited in place; the table is refreshed only when the dialog reports a save,
        // and a cancel leaves the row as shown.
        if (dlg.runEdit(tableModel.getData(tablePjs.getSelectedRow()))) {
          tableModel.refresh();
        }
      }
    });
    supprimer.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Removes the row straight away, with no confirmation.
        tableModel.remove(tablePjs.getSelectedRow());
      }
    });
  }

  /**
   * Crée une PJ ; une PJ de même fichier et de même type qu'une PJ de la liste est refusée.
   */
  private void ajouterPJ() {
    // The wizard data map holds the values entered on the earlier page under Constants keys; each
    // one is cast to String.
    Map data = getWizardDataMap();
    DlgMakePJ dlg = new DlgMakePJ(parentWindow, true);
    dlg.setIdCollIdPostCodBud((String) data.get(Constants.PROPERTY_NAME_ID_COLL),
            (String) data.get(Constants.PROPERTY_NAME_ID_POST),
            (String) data.get(Constants.PROPERTY_NAME_CODE_COLL),
            (String) data.get(Constants.PROPERTY_NAME_CODE_BUDG));
    if (dlg.run()) {
      PJ pj = dlg.getPiece_justificative();
      // The duplicate test compares file and type against the singleton's list. A rejected PJ is
      // discarded after the warning.
      if (ActionsPesPj.getInstance().pjNotExist(pj.getPjFile(), pj.getTypePJ())) {
        tableModel.add(pj);
      } else {
        JOptionPane.showMessageDialog(this, "Cette pièce justificative est déjà dans la liste.",
                "Pièces justificatives", JOptionPane.WARNING_MESSAGE);
      }
    }
  }

  @Override
  protected String validateContents(Component comp, Object evt) {
    // A non-null message is the page's problem for the wizard and keeps it from finishing; an
    // empty table produces it.
    if (tableModel.getRowCount() == 0) {
      return "Ajoutez au moins une pièce justificative";
    }
    return null;
  }

  public final static String getDescription() {
    return "Pièces justificatives";
  }
}

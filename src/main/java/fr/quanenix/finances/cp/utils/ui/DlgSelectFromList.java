/*
 * Lets the user pick one string from a set in a modal dialog. Each constructor stores the set and
 * calls initComponents, which copies it into a JList. Ok, Enter or a double-click store the
 * selected item and set the result flag before hiding the dialog; Escape or the cancel button
 * clear the flag. run shows the dialog, blocks until it is hidden, then returns the flag.
 * getSelectedValue reads the stored item afterwards.
 */
package fr.quanenix.finances.cp.utils.ui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

/**
 * Cette classe est une {@link JDialog} permettant d'afficher une boite de dialogue de s&eacute;lection sur une liste
 * fixe.<br />
 * Son affichage est modal.
 */
public class DlgSelectFromList extends JDialog {
  private static final long serialVersionUID = 3690757289103865651L;
  private final Set<String> data;
  private Action            escapeAction;
  private JButton           pbOk;
  private JButton           pbCancel;
  private JList             list;
  private boolean           ret;
  private String            selectedValue;

  /**
   * Unlike the other constructors, this one passes no owner; it still requests modality.
   */
  public DlgSelectFromList(Set<String> data) throws HeadlessException {
    super((Frame) null, true);
    this.data = data;
    initComponents();
  }

  public DlgSelectFromList(Frame owner, Set<String> data) throws HeadlessException {
    super(owner, true);
    this.data = data;
    initComponents();
  }

  public DlgSelectFromList(Frame owner, String title, Set<String> data) throws HeadlessException {
    super(owner, title, true);
    this.data = data;
    initComponents();
  }

  public DlgSelectFromList(Dialog owner, Set<String> data) throws HeadlessException {
    super(owner, "Valeurs", true);
    this.data = data;
    initComponents();
  }

  public DlgSelectFromList(Dialog owner, String title, Set<String> data) throws HeadlessException {
    super(owner, title, true);
    this.data = data;
    initComponents();
  }

  public void initComponents() {
    int sepInfo = 2;
    int lineInfo = 4;
    int sepData = 6;
    int dataLine = 8;
    int buttonLine = 10;

    Vector<String> dataFL = new Vector<String>();
    // Copies the set in its iteration order, so a sorted set gives a sorted list; a null set makes
    // addAll throw here.
    dataFL.addAll(data);

    // Content sits in rows 2, 4, 6, 8 and 10 of the eleven row specs; the odd rows are gaps, and
    // the 140dlu row fixes the list height.
    FormLayout fl = new FormLayout("3dlu,20dlu,140dlu,3dlu", "7dlu,pref,3dlu,pref,7dlu,pref,3dlu,140dlu,7dlu,pref,3dlu");
    CellConstraints cc = new CellConstraints();

    PanelBuilder pb = new PanelBuilder(fl);

    list = new JList(dataFL);
    pb.addSeparator("Informations", cc.xyw(2, sepInfo, 2));
    JTextArea area;
    pb.add(area = new JTextArea(), cc.xy(3, lineInfo));
    pb.addSeparator("Données", cc.xyw(2, sepData, 2));
    pb.add(new JScrollPane(list), cc.xy(3, dataLine, "fill, fill"));

    JPanel bPane = new JPanel(new FlowLayout(FlowLayout.CENTER));
    // escapeAction is already set here because the JDialog constructor creates the root pane
    // through createRootPane before initComponents runs. The button takes its "Annuler" text from
    // that action.
    pbCancel = new JButton(escapeAction);
    pbOk = new JButton("Ok");
    bPane.add(pbOk);
    bPane.add(pbCancel);
    pb.add(bPane, cc.xyw(2, buttonLine, 2));

    area.setEditable(false);
    area.setLineWrap(true);
    area.setRows(3);
    area.setBackground(getBackground());
    area.setText("Sélectionnez dans la liste ci-dessous\nl'élément de votre choix");

    pbOk.setDefaultCapable(true);
    pbOk.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // With nothing selected, getSelectedValue returns null, so selectedValue becomes null
        // while ret is still true.
        selectedValue = (String) list.getSelectedValue();
        ret = true;
        setVisible(false);
      }
    });

    list.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // The first click of the pair has already selected the row, so the value read is the row
        // just clicked.
        if (e.getClickCount() == 2) {
          selectedValue = (String) list.getSelectedValue();
          ret = true;
          setVisible(false);
        }
      }
    });
    
    setContentPane(pb.getPanel());
    // Enter in the dialog fires Ok through the default button.
    getRootPane().setDefaultButton(pbOk);
    pack();
    setLocationRelativeTo(getParent());
  }

  /**
   * Affiche la boite de dialogue jusqu'&agrave; ce que l'utilisateur entre une r&eacute;ponse ou appuie sur Annuler.
   * 
   * @return true si le bouton ok est utilise, false sinon.
   */
  public boolean run() {
    // The dialog is modal, so setVisible blocks until Ok, a double-click or Escape hides it.
    // Closing from the title bar leaves ret at its previous value.
    setVisible(true);
    return ret;
  }

  /**
   * @return Returns the selectedValue.
   */
  public String getSelectedValue() {
    return selectedValue;
  }

  /**
   * Permet la fermeture de la boite de dialogue via echap.
   */
  @Override
  protected JRootPane createRootPane() {
    KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    JRootPane rp = new JRootPane();
    escapeAction = new AbstractAction("Annuler") {
      private static final long serialVersionUID = 1L;

      public void actionPerformed(ActionEvent evt) {
        ret = false;
        setVisible(false);
      }
    };
    // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component has focus, the list included.
    rp.registerKeyboardAction(escapeAction, "TOTOTOTO", ks, JRootPane.WHEN_IN_FOCUSED_WINDOW);
    return rp;
  }
}

package fr.quanenix.finances.cp.utils.ui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import fr.quanenix.finances.dgfip.utils.Pair;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/**
 * Cette classe est une {@link JDialog} permettant d'afficher une boite de dialogue avec un texte de premi&egrave;re
 * lecture, deux champs de saisie : un code et un libell&eacute;.<br/>
 * Son affichage est modal.
 */
public class DlgGetPair extends JDialog {

  private static final long   serialVersionUID = 5506053470241303864L;
  private final static String TITLE = "Informations"; //$NON-NLS-1$
  private JButton             pbOk;
  private JButton             pbCancel;
  private boolean             ret;
  /**
   * Not final because it is assigned in createRootPane(), which JDialog's constructor calls before
   * the fields here are initialised.
   */
  private Action              escapeAction;
  private final String        question;
  private JTextField          dfCode;
  private JTextField          dfLibelle;
  private JComboBox           cbxData;
  private TreeSet<Pair>       defaultValues;
  private javax.swing.Timer   timer = null;

  static {
    // Process-wide: every JDialog created after this class loads on Windows gets look-and-feel
    // decorations.
    if (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0) { //$NON-NLS-1$ //$NON-NLS-2$
      JDialog.setDefaultLookAndFeelDecorated(true);
    }
  }

  /**
   * Constructeur basique, avec une fen&ecirc;tre parente et une question.
   * 
   * @param owner
   * @param question
   */
  public DlgGetPair(JFrame owner, String question) {
    this(owner, question, TITLE);
  }

  /**
   * Constructeur basique, avec une fen&ecirc;tre parente, une question et un texte pour la barre de titre.
   * 
   * @param owner
   * @param question
   * @param title
   */
  public DlgGetPair(JFrame owner, String question, String title) {
    super(owner, title, true);
    this.question = question;
    initialize();
  }

  /**
   * Constructeur basique permettant de donner des valeurs pr&eacute;-d&eacute;finies &agrave; la combo box
   * correspondante.
   * 
   * @param owner
   * @param question
   * @param values
   */
  public DlgGetPair(JFrame owner, String question, TreeSet<Pair> values) {
    this(owner, question, values, TITLE);
  }

  /**
   * Constructeur basique permettant de donner des valeurs pr&eacute;-d&eacute;finies &agrave; la combo box
   * correspondante, ainsi qu'une barre de titre personnalis&eacute;e.
   * 
   * @param owner
   * @param question
   * @param values
   * @param title
   */
  public DlgGetPair(JFrame owner, String question, TreeSet<Pair> values, String title) {
    super(owner, title, true);
    this.question = question;
    defaultValues = values;
    initialize();
  }

  /**
   * Constructeur basique permettant de donner des valeurs pr&eacute;-d&eacute;finies &agrave; la combo box
   * correspondante, ainsi qu'une barre de titre personnalis&eacute;e.<br />
   * Cette instance initialisera les codes et libell&eacute;s en fonction de <code>initialValue</code>.
   * 
   * @param owner
   * @param question
   * @param values
   * @param title
   */
  public DlgGetPair(JFrame owner, String question, TreeSet<Pair> values, String title, Pair initialValue) {
    // A non-blank key locks both the code field and the combo box. The label then comes from the
    // last matching entry in values, or from initialValue if nothing matches. A blank key only
    // pre-fills the label.
    this(owner, question, values, title);
    if (initialValue != null) {
      if (initialValue.key != null && initialValue.key.trim().length() > 0) {
        dfCode.setText(initialValue.key);
        if (cbxData != null) {
          cbxData.setEnabled(false);
        }
        dfCode.setEnabled(false);
        dfLibelle.grabFocus();
        dfLibelle.setText(initialValue.libelle);
        if (values != null) {
          Pair p = null;
          for (Pair p1 : values) {
            if (p1.equals(initialValue)) {
              p = p1;
            }
          }
          if (p != null) {
            dfLibelle.setText(p.libelle);
          }
        }
      } else {
        dfLibelle.setText(initialValue.libelle);
      }
    }
  }

  /**
   * Initialise l'interface graphique. Les valeurs de comboBox permettent d'afficher un menu de compl&eacute;tion.
   */
  public void initialize() {

    // Row indices into the FormLayout rows below. The combo row exists only when defaultValues is
    // non-null, which shifts later rows by 2. Without values: code 8, label 10, buttons 12. With
    // values: combo 8, code 10, label 12, buttons 14.
    int sepInfo = 2;
    int lineInfo = 4;
    int sepData = 6;
    int existingData = 6 + (defaultValues != null ? 2 : 0);
    int codeLine = existingData + 2;
    int libelleLine = codeLine + 2;
    int buttonLine = libelleLine + 2;

    JTextArea area = null;
    cbxData = null;

    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    FormLayout fl = new FormLayout("3dlu,20dlu,pref,3dlu,pref,3dlu", "7dlu,pref,3dlu,pref,7dlu,"
        + "pref," + (defaultValues != null ? "3dlu,pref," : "") + "3dlu,pref,1dlu,pref,10dlu,pref,3dlu");
    CellConstraints cc = new CellConstraints();
    PanelBuilder pb = new PanelBuilder(fl);
    IhmFactory iF = IhmFactory.newInstance();

    pb.addSeparator("Informations", cc.xyw(2, sepInfo, 4));
    pb.add(area = new JTextArea(), cc.xyw(3, lineInfo, 3));
    pb.addSeparator("Données", cc.xyw(2, sepData, 4));
    if (defaultValues != null) {
      pb.add(iF.newLabel("Valeurs possibles", "normal"), cc.xy(3, existingData));
      Vector<Pair> data = new Vector<Pair>();
      // Index 0 is a blank pair. Choosing it clears both fields.
      data.add(new Pair("", ""));
      data.addAll(defaultValues);
      pb.add(cbxData = new JComboBox(data), cc.xy(5, existingData));

      cbxData.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          if (e.getStateChange() == ItemEvent.SELECTED) {
            JComboBox cbxData = (JComboBox) e.getSource();
            Pair p = (Pair) cbxData.getSelectedItem();
            dfCode.setText(p.key);
            dfLibelle.setText(p.libelle);
          }
          resetTimer();
        }
      });
    }

    pb.add(iF.newLabel("Code", "normal"), cc.xy(3, codeLine));
    pb.add(dfCode = new JTextField(), cc.xy(5, codeLine));

    pb.add(iF.newLabel("Libellé", "normal"), cc.xy(3, libelleLine));
    pb.add(dfLibelle = new JTextField(), cc.xy(5, libelleLine));

    JPanel bPane = new JPanel(new FlowLayout(FlowLayout.CENTER));
    // Shares the Escape action, so Cancel and the Escape key behave the same: result false, dialog
    // hidden.
    pbCancel = new JButton(escapeAction);
    pbOk = new JButton("Ok");
    bPane.add(pbOk);
    bPane.add(pbCancel);
    pb.add(bPane, cc.xyw(2, buttonLine, 4));

    dfCode.setColumns(15);
    
    add(pb.getPanel());

    area.setEditable(false);
    area.setLineWrap(true);
    area.setRows(3);
    area.setBackground(getBackground());
    area.setText(question);
    if (defaultValues != null && defaultValues.size() > 0) {
      // Selects the first real value in TreeSet order. The item listener is already attached, so
      // this fills the code and label fields.
      cbxData.setSelectedIndex(1);
    }

    dfCode.addKeyListener(new KeyListener() {
      public void keyTyped(KeyEvent e) {
        resetTimer();
      }

      public void keyPressed(KeyEvent e) {
        resetTimer();
      }

      public void keyReleased(KeyEvent e) {
        resetTimer();
      }
    });

    dfLibelle.addKeyListener(new KeyListener() {
      public void keyTyped(KeyEvent e) {
        resetTimer();
      }

      public void keyPressed(KeyEvent e) {
        resetTimer();
      }

      public void keyReleased(KeyEvent e) {
        resetTimer();
        // Every edit, focus change or combo selection calls resetTimer(), which cancels the
        // automatic Ok countdown.
        resetTimer();
      }
    });

    dfCode.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {

      }

      public void focusLost(FocusEvent e) {
        resetTimer();
      }
    });

    dfLibelle.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
        resetTimer();
      }

      public void focusLost(FocusEvent e) {
        resetTimer();
      }
    });

    pbOk.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        checkReponse();
      }
    });

    // Enter triggers Ok, which goes through checkReponse().
    getRootPane().setDefaultButton(pbOk);
    pack();
    setLocationRelativeTo(getParent());
  }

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
    rp.registerKeyboardAction(escapeAction, "TOTOTOTO", ks, JRootPane.WHEN_IN_FOCUSED_WINDOW);
    return rp;
  }

  /**
   * Valide la r&eacute;ponse &agrave; la question.<br />
   * Ne valide pas la saisie si les champs "Code" et "Libell&eacute;" ne sont pas remplis.
   */
  protected void checkReponse() {
    // Both fields must be non-empty. Whitespace alone counts as filled. On failure the dialog
    // stays open.
    if ((dfCode.getText() != null && dfCode.getText().length() > 0) && (dfLibelle.getText() != null) && dfLibelle.getText().length() > 0) {
      setVisible(false);
      ret = true;
    } else {
      JOptionPane.showMessageDialog(this, "Le code ainsi que le libelle sont obligatoires", "Erreur de saisie",
          JOptionPane.WARNING_MESSAGE);
      ret = false;
    }

  }

  /**
   * Retourne le code saisi par l'utilisateur.
   * 
   * @return String
   */
  public String getCode() {
    return dfCode.getText();
  }

  /**
   * Retourne le libell&eacute; saisi par l'utilisateur.
   * 
   * @return String
   */
  public String getLibelle() {
    return dfLibelle.getText();
  }

  /**
   * Affiche la bo&icirc;te de dialogue jusqu'&agrave; ce que l'utilisateur entre une r&eacute;ponse ou appuie sur
   * Annuler.<br />
   * retourne true si le bouton Ok est utilise, false sinon.
   * 
   * @return boolean
   */
  public boolean run() {
    // The countdown only starts when a code is already filled in. The button shows 30 down to 1,
    // and the 31st tick, about 31 s after start, clicks Ok. If the label is empty at that point,
    // the warning is shown instead.
    if (dfCode.getText() != null && dfCode.getText().length() > 0) {

      int delay = 1000; // ms

      ActionListener taskPerformer = new ActionListener() {
        private int sec = 30;

        public void actionPerformed(ActionEvent evt) {

          if (sec == 0) {
            // The timer is stopped before clicking, so Ok is clicked only once.
            if (evt.getSource() instanceof javax.swing.Timer) {
              timer.stop();
              timer = null;
            }
            pbOk.doClick();
          } else {
            String msg = "Ok (" + sec-- + " sec.)";
            pbOk.setText(msg);
          }

        }
      };

      timer = new javax.swing.Timer(1000, taskPerformer);
      timer.start();

    }

    setVisible(true);
    toFront();
    return ret;
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public void setVisible(boolean b) {
    // Focus goes to the code field both when the dialog is shown and when it is hidden.
    dfCode.grabFocus();
    super.setVisible(b);
  }

  /**
   * Can be called repeatedly, with or without a running timer.
   */
  private void resetTimer() {
    if (timer != null) {
      timer.stop();
      timer = null;
    }
    pbOk.setText("Ok");
  }
}

/*
 * Shows a throwable as a modal error dialog. The constructor logs it, walks to its deepest cause
 * and lists that cause's message as wrapped labels. The stack trace text sits in a hidden panel
 * that the second button shows or hides. initialize ends by showing the modal dialog, so
 * constructing one blocks until it closes. The static displayException methods build it through a
 * Displayer on the Swing event thread.
 */
package fr.quanenix.finances.cp.utils.ui;

import fr.quanenix.finances.dgfip.utils.WordWrap;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cette classe est une {@link JDialog} permettant d'afficher une exception de mani&egrave;re lisible par
 * l'utilisateur.<br/>
 * Son affichage est modal.
 */
public class DisplayExceptionDlg extends JDialog implements ActionListener {
  private final static Logger LOGGER = LoggerFactory.getLogger(DisplayExceptionDlg.class);

  /**
   * Serial UID.
   */
  private static final long    serialVersionUID = 3979274659365664560L;
  private JButton              pbClose          = null;
  private JButton              pbHideShow       = null;
  private JPanel               center           = null;

  /**
   * Constructeur basique permettant de sp&eacute;cifier la fen&ecirc;tre parente.
   * 
   * @param owner
   * @param toDisplay
   * @throws HeadlessException
   */
  public DisplayExceptionDlg(Window owner, Throwable toDisplay) throws HeadlessException {
    super(owner, "Erreur", Dialog.ModalityType.APPLICATION_MODAL);
    initialize(toDisplay);
  }

  /**
   * Constructeur basique sans fen&ecirc;tre parente.
   * 
   * @param toDisplay
   * @throws HeadlessException
   */
  public DisplayExceptionDlg(Throwable toDisplay) throws HeadlessException {
    // No owner or title is passed here, so this call is what makes the dialog modal before
    // initialize builds and shows it.
    setModal(true);
    initialize(toDisplay);

  }

  protected void initialize(Throwable toDisplay) {

    LOGGER.error("", toDisplay); //$NON-NLS-1$

    // Follows getCause until it is null, so the message shown is the innermost cause's, which may
    // itself be null.
    while (toDisplay.getCause() != null)
      toDisplay = toDisplay.getCause();

    JPanel pane = new JPanel(new BorderLayout());

    // beautify returns an empty array for a null message, leaving the north panel empty.
    String[] msg = beautify(toDisplay.getMessage());
    JPanel msgPane = new JPanel(new VerticalFlowLayout());
    for (String element : msg) {
      msgPane.add(new JLabel(element));
    }
    pane.add(msgPane, BorderLayout.NORTH);

    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);

    // toDisplay now holds the root cause, whose getCause is null, so this loop writes that one
    // trace followed by the marker line.
    while (toDisplay != null) {
      toDisplay.printStackTrace(pw);
      pw.println("caused by...");
      toDisplay = toDisplay.getCause();
    }

    pw.flush();
    String ex = sw.toString();
    pw.close();

    JTextArea ml = new JTextArea(ex);
    ml.setColumns(60);
    ml.setRows(20);
    center = new JPanel();
    center.add(new JScrollPane(ml));

    pane.add(center, BorderLayout.CENTER);
    // Hidden at first so pack sizes the window for the message and buttons only.
    center.setVisible(false);

    JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.CENTER));
    buttonPane.add(pbClose = new JButton("Fermer"));
    buttonPane.add(pbHideShow = new JButton("Afficher"));
    pane.add(buttonPane, BorderLayout.SOUTH);

    super.setContentPane(pane);
    pbClose.addActionListener(this);
    super.pack();
    super.setLocationRelativeTo(super.getOwner());

    pbHideShow.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        boolean visible = center.isVisible();
        if (visible) {
          center.setVisible(false);
          pbHideShow.setText("Afficher");
        } else {
          center.setVisible(true);
          pbHideShow.setText("Cacher");
        }
        // pack must run again so the window grows or shrinks to fit the shown or hidden trace
        // panel.
        DisplayExceptionDlg.this.pack();

      }
    });

    // The dialog is modal, so this call, and therefore the constructor, returns only once the
    // dialog is hidden or disposed.
    super.setVisible(true);

  }

  public void actionPerformed(ActionEvent e) {
    // Only the close button uses this listener; disposing ends the blocking show in initialize.
    super.dispose();
  }

  public static void displayException(final Window owner, final Throwable toDisplay) {
    Runnable code = new Displayer(owner, toDisplay);
    // On the event thread the dialog is built at once and blocks the caller until closed;
    // otherwise it is queued with invokeLater and this method returns immediately.
    if (SwingUtilities.isEventDispatchThread())
      code.run();
    else
      SwingUtilities.invokeLater(code);
  }

  public static void displayException(final Dialog owner, final Throwable toDisplay) {
    Runnable code = new Displayer(owner, toDisplay);
    if (SwingUtilities.isEventDispatchThread())
      code.run();
    else
      SwingUtilities.invokeLater(code);
  }

  /**
   * Carries the owner and throwable to the event thread; each constructor sets only one of the two
   * owner fields.
   */
  private static class Displayer implements Runnable {

    private Window      fOwner;
    private Dialog      dOwner;
    private final Throwable t;

    public Displayer(Window owner, Throwable t2) {
      super();
      this.fOwner = owner;
      this.t = t2;
    }

    public Displayer(Dialog owner, Throwable t2) {
      super();
      this.dOwner = owner;
      this.t = t2;
    }

    public void run() {
      // A null Window owner falls through to the dialog branch, which then passes a null owner as
      // well.
      if (fOwner != null) {
        new DisplayExceptionDlg(fOwner, t);
      } else {
        new DisplayExceptionDlg(dOwner, t);
      }
    }
  }

  /**
   * Wraps the message with WordWrap.wrap at width 80, then splits it on newline, carriage return
   * and form feed; runs of separators give no empty entries, so "a\n\nb" yields two labels.
   */
  protected static String[] beautify(String msg) {
    if (msg == null)
      return new String[0];
    String s = WordWrap.wrap(msg, 80);
    StringTokenizer st = new StringTokenizer(s, "\n\r\f");
    String[] ret = new String[st.countTokens()];
    for (int i = 0; i < ret.length; i++) {
      ret[i] = st.nextToken();
    }
    return ret;
  }
}

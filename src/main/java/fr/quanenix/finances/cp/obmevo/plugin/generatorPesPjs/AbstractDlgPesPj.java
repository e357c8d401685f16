/*
 * Base for a Swing dialog wrapper that can block user input while work is in progress. The
 * constructor creates the JDialog and then calls initGlassPane, which builds a transparent panel
 * that listens to its own key and mouse events and consumes them. setBusy swaps that panel in as
 * the dialog's glass pane and shows a wait cursor, then restores the previous pane when set back.
 * run shows the dialog and close disposes it.
 */
package fr.quanenix.finances.cp.obmevo.plugin.generatorPesPjs;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public abstract class AbstractDlgPesPj 
  implements KeyListener, MouseListener {

  private static final Logger logger = Logger.getLogger(AbstractDlgPesPj.class);

  protected javax.swing.JDialog dialog = null;
  protected JFrame parentWindow;
  
  /**
   * Only setBusy changes this flag, and it does so only on a real change, so that the saved
   * default glass pane is never overwritten by this class's own pane.
   */
  private boolean busy = false;
  private Component glassPane = null;
  private Component defaultGlassPane = null;

  
  public AbstractDlgPesPj(java.awt.Frame parent, boolean modal) {
    dialog = new javax.swing.JDialog(parent, modal);
    initGlassPane();
  }

  public boolean isBusy() {
    return busy;
  }

  void setBusy(boolean busy) {
    if (this.busy != busy) {
      this.busy = busy;
      if (busy) {
        // The current pane must be captured before it is replaced so that setBusy(false) can put
        // it back. It is cleared again after the restore.
        defaultGlassPane = dialog.getGlassPane();
        dialog.setGlassPane(glassPane);
      } else {
        dialog.setGlassPane(defaultGlassPane);
        defaultGlassPane = null;
      }
      // The glass pane must be visible to intercept input. Hiding it when not busy lets events
      // reach the dialog's content again.
      glassPane.setVisible(busy);
      glassPane.setCursor(busy ? Cursor.getPredefinedCursor(
              Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
      dialog.setCursor(glassPane.getCursor());
    }
  }

  @Override
  public void keyTyped(java.awt.event.KeyEvent ke) {
    // Consuming every key and mouse event here is what blocks input while the glass pane is shown.
    ke.consume();
  }

  @Override
  public void keyReleased(java.awt.event.KeyEvent ke) {
    System.out.println("keyReleased !" + ke.getKeyCode());
    ke.consume();
  }

  @Override
  public void keyPressed(java.awt.event.KeyEvent ke) {
    ke.consume();
  }

  public void mouseClicked(java.awt.event.MouseEvent e) {
    e.consume();
  }

  public void mouseEntered(java.awt.event.MouseEvent e) {
    e.consume();
  }

  public void mouseExited(java.awt.event.MouseEvent e) {
    e.consume();
  }

  public void mousePressed(java.awt.event.MouseEvent e) {
    System.out.println("mousePressed:" + e.getButton());
    e.consume();
  }

  public void mouseReleased(java.awt.event.MouseEvent e) {
    e.consume();
  }

  /**
   * This is called from the superclass constructor, so an override runs before any subclass field
   * initialisers. It must leave glassPane non-null, because setBusy dereferences it.
   */
  protected void initGlassPane() {
    glassPane = new JPanel();
    ((JPanel) glassPane).setOpaque(false);
    // The panel registers this object as its own listener, so input landing on it goes through the
    // consuming handlers above.
    glassPane.addKeyListener(this);
    glassPane.addMouseListener(this);
  }

  public Component getGlassPane() {
    return glassPane;
  }

  public void run() {
    dialog.setVisible(true);
  }

  /**
   * Disposes the dialog (not its owner, which may be the host's main window).
   */
  public void close() {
    logger.debug("closing dialog (DlgPesPj)");
    dialog.dispose();
  }
}

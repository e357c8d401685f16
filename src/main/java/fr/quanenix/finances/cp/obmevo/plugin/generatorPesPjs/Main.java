package fr.quanenix.finances.cp.obmevo.plugin.generatorPesPjs;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Classe d'accès au plugin de saisie PJ
 * Utiliser l'accès standalone pour debugger.
 */
public class Main {

  /**
   * @param args the command line arguments
   */
  public static void main(String[] args) {
    /**
     * Tâche à lancer : la méthode "run" ouvre la fenêtre principale
     * Ce runnable sera lancé dans le thread des events Swing
     */
    Runnable mainTask = new Runnable() {

      // Runs on the Swing event thread. The dialog is modal, so run() returns only once it is
      // closed, and the process then exits.
      @Override
      public void run() {
        JFrame frame = new JFrame("test");
        frame.setTitle("Générateur de PES PJ : Accueil");
        WizardPesPj dialog = new WizardPesPj(frame, true);
        /* Si on ferme cette fenêtre à la croix, cela doit suffire pour fermer
         * l'application
         */
        dialog.dialog.addWindowListener(new WindowAdapter() {

          @Override
          public void windowClosing(WindowEvent e) {
            // Closing with the window's close button ends the process at once.
            System.exit(0);
          }
        });
        dialog.run();
        System.exit(0);
      }
    };

    // Never started as a thread. invokeLater only calls its run method on the event thread, so the
    // priority set here has no effect on that call.
    Thread t = new Thread(mainTask);
    t.setPriority(Thread.NORM_PRIORITY);
    EventQueue.invokeLater(t);
  }
}

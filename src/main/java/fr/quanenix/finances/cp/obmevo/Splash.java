/*
 * Shows a centered window holding an image and a progress bar while the program starts, then hands
 * over to the main window. main creates the splash inside a Displayer passed to
 * UiUtils.invokeInEDT, then runs a Starter directly on the calling thread. The Starter advances
 * the bar one step, builds MainWindow with the splash and the arguments, waits one second, then
 * hides and disposes the splash. Progress is kept both in the bar and in the requiredProgress
 * counter, and the static instance field holds the last splash constructed.
 */
package fr.quanenix.finances.cp.obmevo;

import fr.quanenix.finances.cp.utils.ui.IhmFactory;
import fr.quanenix.finances.cp.utils.ui.UiUtils;
import fr.quanenix.finances.cp.obmevo.common.listeners.StartListener;
import fr.quanenix.finances.cp.obmevo.ui.MainWindow;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

/**
 * <pre>
 * Splash Screen du programme OBMEVO
 * </pre>
 */
public class Splash extends JWindow implements StartListener {

    /** serialVersionUID=3257570598480654904L */
    private static final long serialVersionUID = 3257570598480654904L;

    /** MAX_PROGRESS=46 */
    private final static int MAX_PROGRESS = 46;

    /**
     * Null until a Splash is constructed; each construction overwrites it.
     */
    public static Splash instance = null;

    static {
        if ("true".equals(System.getProperty("obmevo.debug.ui"))) {
        }
    }

    private JProgressBar progress;

    /**
     * Number of pushProgress steps taken so far. completeProgress and notifyProgress set the bar
     * without touching it, so the next push continues from this count, not from the bar's value.
     */
    private int requiredProgress = 0;

    public Splash() {
        initialize();
        instance = this;
    }

    /**
     * Initialise la fenetre
     */
    protected void initialize() {
        JFrame.setDefaultLookAndFeelDecorated(true);
        IhmFactory.newInstance();

        ImageIcon ii = IhmFactory.getIconFromResource("fr/quanenix/finances/cp/obmevo/ui/resources/montage3.jpg");
        JPanel pane = new JPanel(new BorderLayout());
        pane.add(new JLabel(ii), BorderLayout.CENTER);
        // Orientation 0 is horizontal, and the range is 0 to MAX_PROGRESS, starting at 0.
        pane.add(progress = new JProgressBar(0, 0, MAX_PROGRESS), BorderLayout.SOUTH);

        getContentPane().add(pane);
        pack();

        // positionne t on la fenetre
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the packed window, e.g. a 1920-pixel-wide screen and a 600-pixel-wide window
        // give x = (1920 - 600) / 2 = 660.
        setLocation((int) (screen.getWidth() - getWidth()) / 2, (int) (screen.getHeight() - getHeight()) / 2);
        // Calls toFront on both gaining and losing focus, so the splash keeps coming back above
        // other windows while it is shown.
        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                toFront();
            }

            public void focusLost(FocusEvent e) {
                toFront();
            }
        });
    }

    /**
     * Fait progresser la petite barre de progression
     */
    public void pushProgress() {
        Thread runner = new Thread() {
            @Override
            public void run() {
                // Advances by exactly one step per call, e.g. from 45 to 46, which equals
                // MAX_PROGRESS and fills the bar. From 46 the count becomes 47: the bar is left
                // unchanged and a message is printed, and every later call prints again because
                // the count keeps growing.
                int p = requiredProgress;
                if (++p < MAX_PROGRESS) {
                    progress.setValue(p);
                }
                else if (p == MAX_PROGRESS) {
                    progress.setValue(MAX_PROGRESS);
                }
                else {
                    System.out.println("MAX_PROGRESS trop petit: " + p);
                }
                requiredProgress = p;
            }
        };
        UiUtils.invokeInEDT(runner, true);
    }

    /**
     * Completed progression
     */
    public void completeProgress() {
        Thread runner = new Thread() {
            @Override
            public void run() {
                progress.setValue(MAX_PROGRESS);
            }
        };
        UiUtils.invokeInEDT(runner, true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * fr.quanenix.finances.cp.obmevo.common.listeners.StartListener#notifyMessage
     * (java.lang.String)
     */
    public void notifyMessage(String msg) {
        // messages are discarded
    }

    /*
     * (non-Javadoc)
     * 
     * @see fr.quanenix.finances.cp.obmevo.common.listeners.StartListener#
     * notifyProgress (int)
     */
    public void notifyProgress(int progress) {
        // Accepts 0 to 100, but the bar's maximum is 46, and the Swing range model clamps any
        // larger value, so 50 to 100 all show a full bar.
        if (progress >= 0 && progress <= 100) {
            this.progress.setValue(progress);
        }
    }

    /**
     * Main
     * 
     * @param args
     */
    public static void main(String args[]) {
        Splash splash = null;
        // The Displayer builds and shows the splash, and getSplash reads it back once invokeInEDT
        // returns.
        Displayer displayer = new Displayer();

        UiUtils.invokeInEDT(displayer, true);
        splash = displayer.getSplash();

        // co-opte la venue d'un thread Starter
        Starter starter = new Starter(args, splash);
        // Called directly, so the whole startup sequence runs on the thread that entered main.
        starter.run();
    }

    private static final class Displayer extends Thread {
        private Splash splash = null;

        @Override
        public void run() {
            splash = new Splash();
            splash.setVisible(true);
        }

        public Splash getSplash() {
            return splash;
        }
    }

    private static final class Starter implements Runnable {

        Splash sl;

        String[] args = null;

        public Starter(String[] args, Splash sl) {
            this.args = args;
            this.sl = sl;
        }

        public void run() {
            try {
                // Short pause before the first progress step; an interruption just ends the pause
                // early.
                Thread.sleep(100);
            }
            catch (Throwable t) {
            }

            if (sl != null) {
                sl.pushProgress();
            }

            Thread runner = new Thread() {
                @Override
                public void run() {
                    // The main window is built through UiUtils.invokeInEDT and receives the splash
                    // along with the command-line arguments.
                    new MainWindow("OBMEVO", sl, args);
                }
            };
            UiUtils.invokeInEDT(runner, true);

            try {
                // Keeps the splash up for one more second after the main window is built, then
                // releases it; both steps are skipped when no splash was obtained.
                Thread.sleep(1000);
            }
            catch (Throwable t) {
            }

            if (sl != null) {
                sl.setVisible(false);
                sl.dispose();
            }
        }
    };
}

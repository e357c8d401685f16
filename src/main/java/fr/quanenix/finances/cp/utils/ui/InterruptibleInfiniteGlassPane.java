/*
 * Glass pane that stacks a hidden "Arrêt en cours..." label, a cancel button and the rotor through
 * OverlayLayout. It must be shown with setVisible(SwingWorker); pressing Annuler then reveals the
 * label and calls cancel(true) on that worker, and setVisible(false) hides everything again. The
 * worker reference stays stored after hiding, so a later setVisible(true) reuses it.
 */
package fr.quanenix.finances.cp.utils.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;
import org.jdesktop.swingworker.SwingWorker;

public class InterruptibleInfiniteGlassPane extends InfiniteGlassPane {

    private static final Logger logger = Logger.getLogger(InterruptibleInfiniteGlassPane.class);

    /**
     * Has no initializer, so the value set while initComponents runs inside the superclass
     * constructor is not reset afterwards; the same holds for pbCancel and lblStop.
     */
    private SwingWorker threadToInterrupt;
    protected JButton pbCancel;
    protected JLabel lblStop;

    public InterruptibleInfiniteGlassPane() {
        super();
        this.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        this.setAlignmentY(JComponent.CENTER_ALIGNMENT);
    }

    @Override
    protected void initComponents() {
        // Replaces the superclass layout entirely; the base initComponents is not called, so rotor
        // must be created here.
        setLayout(new OverlayLayout(this));
        lblStop = new JLabel("Arrêt en cours...");
        lblStop.setForeground(Color.RED);
        lblStop.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        lblStop.setAlignmentY(JComponent.CENTER_ALIGNMENT);
        lblStop.setHorizontalAlignment(SwingConstants.CENTER);
        // the label sits at the bottom of a fixed-size transparent panel
        JPanel p1 = new JPanel(new BorderLayout());
        p1.setOpaque(false);
        // Fixed at 150 by 80, so the label sits at the bottom edge of this box instead of
        // stretching with the pane.
        p1.setSize(150, 80);
        Dimension dim = new Dimension(150, 80);
        p1.setPreferredSize(dim);
        p1.setMinimumSize(dim);
        p1.setMaximumSize(dim);
        p1.add(lblStop, BorderLayout.SOUTH);
        add(p1);

        pbCancel = new JButton("Annuler");
        pbCancel.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        pbCancel.setAlignmentY(JComponent.CENTER_ALIGNMENT);
        add(pbCancel);

        // Created before the setVisible(false) below, which reaches this class's override and uses
        // rotor, lblStop and pbCancel.
        rotor = new JRotatePanel();
        rotor.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        rotor.setAlignmentY(JComponent.CENTER_ALIGNMENT);
        add(rotor);

        setVisible(false);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                InterruptibleInfiniteGlassPane.this.rotor.setSize(InterruptibleInfiniteGlassPane.this.getSize());
                // Places the button 3 pixels from the left and bottom edges; for example, a height
                // of 400 with a 25-pixel button gives y 372.
                InterruptibleInfiniteGlassPane.this.pbCancel.setLocation(3, (int) (InterruptibleInfiniteGlassPane.this.getSize().getHeight() - InterruptibleInfiniteGlassPane.this.pbCancel.getHeight() - 3.0));
            }
        });

        pbCancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                lblStop.setVisible(true);
                if (threadToInterrupt != null) {
                    // cancel(true) also interrupts the worker's thread if it is running. The label
                    // stays visible until the pane is hidden or shown again with a worker.
                    threadToInterrupt.cancel(true);
                }
            }
        });
    }

    @Override
    public void setSize(Dimension d) {
        super.setSize(d);
        rotor.setSize(d);
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        rotor.setSize(width, height);
    }

    /**
     * Calls the superclass setVisible directly, skipping this class's worker check, and hides any
     * stop label left over from an earlier cancel.
     */
    public void setVisible(SwingWorker sw) {
        this.threadToInterrupt = sw;
        lblStop.setVisible(false);
        super.setVisible(true);
        rotor.setSize(this.getSize());
        rotor.setVisible(true);
        pbCancel.setVisible(true);
    }

    @Override
    public void setVisible(boolean aFlag) {
        // Showing through this method needs a worker already stored by setVisible(SwingWorker) or
        // setThreadToInterrupt.
        if (aFlag && (this.threadToInterrupt == null)) {
            throw new UnsupportedOperationException(
                    "You must use setVisible(SwingWorker) to show this glassPane");
        }
        super.setVisible(aFlag);
        if (!aFlag) {
            lblStop.setVisible(false);
        }
        rotor.setSize(this.getSize());
        rotor.setVisible(aFlag);
        pbCancel.setVisible(aFlag);
    }

    @Override
    protected void paintComponent(Graphics g) {
        rotor.paintBackground(g);
        rotor.paintComponent(g);
    }

    /**
     * Changes which worker Annuler cancels, without showing the pane.
     */
    public void setThreadToInterrupt(SwingWorker threadToInterrupt) {
        this.threadToInterrupt = threadToInterrupt;
    }
}

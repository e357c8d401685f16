/*
 * Asks the user, in a modal dialog, whether available updates should be installed, and reports the
 * answer as an int. A caller builds the dialog with a parent frame and the UpdateUtil holding the
 * pending components, then calls run(). run() blocks until Yes or No hides the dialog, then
 * returns 0 for Yes and 1 for No. Escape and Enter reach the No and Yes buttons through bindings
 * installed on the root pane. The detail button opens a second modal dialog listing the same
 * UpdateUtil's components, with links built from the obmevo.maj.config environment property.
 */
package fr.quanenix.finances.cp.obmevo.updater;

import fr.quanenix.finances.cp.obmevo.ui.MainWindow;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;

public class DlgConfirmDownloadUpdate extends JDialog {

	public static final transient String MSG = 
		"<html>Des mises à jour sont disponibles.<br><br>Voulez-vous les installer ?</html>";
	
	private final UpdateUtil uu;
	/**
	 * Result read by run(): 0 means Yes, 1 means No. It starts at 1, so closing the window from
	 * its title bar, which hides it without either button, is reported as No.
	 */
	private int retValue = 1;
	
    public DlgConfirmDownloadUpdate(Frame parent, final UpdateUtil uu) {
        // Passing true makes the dialog modal, which is what lets run() block inside setVisible
        // until a button hides the dialog.
        super(parent, true);
        this.uu = uu;
        initComponents();
        // Centring comes after initComponents because the pack() call there fixes the size that
        // the placement depends on.
        setLocationRelativeTo(parent);
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jLabel1 = new JLabel();
        jSeparator1 = new JSeparator();
        pbYes = new JButton();
        pbNo = new JButton();
        pbDetail = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Mises à jour");

        jLabel1.setText(MSG);

        pbYes.setText("Oui");
        pbYes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pbYesActionPerformed(evt);
            }
        });

        pbNo.setText("Non");
        pbNo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pbNoActionPerformed(evt);
            }
        });

        pbDetail.setText("Voir le détail...");
        pbDetail.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent evt) {
        		pbDetailActionPerformed(evt);
        	}
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE))
                    .addComponent(jSeparator1, GroupLayout.DEFAULT_SIZE, 388, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap(291, Short.MAX_VALUE)
                        .addComponent(pbDetail)))
                .addContainerGap())
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(173, Short.MAX_VALUE)
                .addComponent(pbYes)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pbNo)
                .addGap(162, 162, 162))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 27, Short.MAX_VALUE)
                .addComponent(pbDetail)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(pbYes)
                    .addComponent(pbNo))
                .addContainerGap())
        );

        pack();
    }

    private void pbYesActionPerformed(ActionEvent evt) {
        retValue = 0;
        // Hiding a modal dialog lets the setVisible(true) call in run() return, after which run()
        // reads the value just set.
        setVisible(false);
    }

    private void pbNoActionPerformed(ActionEvent evt) {
        retValue = 1;
        setVisible(false);
    }
    
    private void pbDetailActionPerformed(ActionEvent evt) {
    	// The value of "obmevo.maj.config" becomes the path segment between each component URI
    	// and "update.xml" in the detail dialog.
    	String source = MainWindow.getInstance().getEnvProperties().getProperty("obmevo.maj.config");
    	// The detail dialog is modal over this one, so this handler returns only after it is
    	// closed, and the confirmation stays open with retValue unchanged.
    	DlgShowUpdateDetail dsud = new DlgShowUpdateDetail(this, uu, source);
    	dsud.setVisible(true);
    }
    
    /**
     * Blocks in the modal setVisible(true) until a button or the window close hides the dialog,
     * then returns 0 for Yes or 1 for No.
     */
    public int run() {
        setVisible(true);
        return retValue;
    }
    
    @Override
    protected JRootPane createRootPane() {
    	// The JDialog constructor calls createRootPane before initComponents runs, so pbNo and
    	// pbYes are still null at this point. The actions below read those fields only when a key
    	// is pressed, and by then they are set.
    	JRootPane rp = new JRootPane();
        
        KeyStroke ksEscape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        AbstractAction escapeAction = new AbstractAction("Non") {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent evt) {
                pbNo.doClick();
			}
        };
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component in the dialog has focus.
        // doClick runs the same listener as a mouse click, so Escape leaves retValue at 1.
        rp.registerKeyboardAction(escapeAction, "CANCEL", ksEscape, JComponent.WHEN_IN_FOCUSED_WINDOW);

        KeyStroke ksEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        AbstractAction enterAction = new AbstractAction("Oui") {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent evt) {
                pbYes.doClick();
			}
        };
        // Enter likewise clicks Yes from anywhere in the dialog, which sets retValue to 0 and
        // hides it.
        rp.registerKeyboardAction(enterAction, "ENTER", ksEnter, JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        return rp;
    }

    private JLabel jLabel1;
    private JSeparator jSeparator1;
    private JButton pbDetail;
    private JButton pbNo;
    private JButton pbYes;
}

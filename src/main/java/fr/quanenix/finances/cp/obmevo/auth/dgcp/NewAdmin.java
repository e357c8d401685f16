/*
 * A modal dialog collects an administrator login and a password typed twice, and reports whether
 * the entry was accepted. The JDialog constructor calls createRootPane, which builds escapeAction
 * before initialize runs. Initialize lays out the form and reuses that action for the Cancel
 * button. Run shows the dialog and returns ret once the dialog is hidden, either by checkResponse
 * accepting the input or by the cancel action. Callers then read getNewLogin and getNewPassword.
 */
package fr.quanenix.finances.cp.obmevo.auth.dgcp;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import fr.quanenix.finances.cp.utils.ui.IhmFactory;

import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class NewAdmin extends JDialog {

	private static final long serialVersionUID = 3616731564957317170L;
	public static final String TITLE = "Cr\u00e9ation de mot de passe";

	private JTextField dfLogin;
	private  JPasswordField pwd1;
	private  JPasswordField pwd2;
	private JButton pbOk, pbCancel;
	/**
	 * True only after checkResponse accepts the input; the cancel action resets it to false.
	 */
	private boolean ret;
	
	// Created in createRootPane(), which runs during the JDialog constructor
	private Action escapeAction;

	static {
		// Runs once at class load, so decoration is enabled before any dialog of this class is
		// built on Windows.
		System.out.println(System.getProperty("os.name"));
		if (System.getProperty("os.name").toLowerCase().indexOf("win")>=0) {
			JDialog.setDefaultLookAndFeelDecorated(true);
		}
	}

	public NewAdmin(JFrame owner) throws HeadlessException {
		super(owner,TITLE,true);
		initialize();
	}

	protected void initialize() {
		// Each index is two rows below the previous one because the row spec alternates pref rows
		// with gap rows: sepInfo 2, lineInfo 4, and so on up to buttonLine 14, all of them pref
		// rows.
		int sepInfo=2;
		int lineInfo=sepInfo+2;
		int sepRWline=lineInfo+2;
		int loginLine=sepRWline+2;
		int pwdLine=loginLine+2;
		int confirmLine=pwdLine+2;
		int buttonLine=confirmLine+2;
		JTextArea area = null;
		
        FormLayout fl = new FormLayout(
                "3dlu,20dlu,pref,3dlu,pref,3dlu",                 //$NON-NLS-1$
                "7dlu,pref,3dlu,pref,7dlu,pref,3dlu,pref,3dlu,pref,1dlu,pref,10dlu,pref,10dlu");  //$NON-NLS-1$
        CellConstraints cc = new CellConstraints();
        PanelBuilder pb = new PanelBuilder(fl);
        IhmFactory iF = IhmFactory.newInstance();
        pb.addSeparator("Informations", cc.xyw(2,sepInfo,4));
        pb.add(area=new JTextArea(), cc.xyw(3,lineInfo,3));
        
        pb.addSeparator("Administrateur", cc.xyw(2,sepRWline,4));
        
        pb.add(iF.newLabel("Identifiant","normal"), cc.xy(3,loginLine));
        pb.add(dfLogin=new JTextField(), cc.xy(5,loginLine));
        
        pb.add(iF.newLabel("Mot de passe","normal"), cc.xy(3,pwdLine));
        pb.add(pwd1=new JPasswordField(), cc.xy(5,pwdLine));
        
        pb.add(iF.newLabel("Confirmer","normal"), cc.xy(3,confirmLine));
        pb.add(pwd2=new JPasswordField(), cc.xy(5,confirmLine));
        
        JPanel bPane = new JPanel(new FlowLayout(FlowLayout.CENTER));
        // escapeAction is already set here, and the button takes its Annuler text and behaviour
        // from it. The field must keep no initializer, since that would run after super() and
        // overwrite it.
        pbCancel=new JButton(escapeAction);
        pbOk=new JButton("Ok");
        bPane.add(pbOk);
        bPane.add(pbCancel);
        pb.add(bPane, cc.xyw(2,buttonLine,4));
        
        pwd1.setColumns(15);
        add(pb.getPanel());
        
        area.setEditable(false);
        area.setLineWrap(true);
        area.setRows(3);
        // Matching the dialog background makes the read-only text area look like a label.
        area.setBackground(getBackground());
        area.setText(
        		 "Afin de prot\u00e9ger l'acc\u00e8s \u00e0 cet outil,\nvous devez cr\u00e9er un super-utilisateur dont le r\u00f4le sera d'administrer les utilisateurs.");
              
        pbOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				checkResponse();
			}
		});


        // Pressing Enter in any field triggers Ok and so checkResponse.
        getRootPane().setDefaultButton(pbOk);
        
        pack();
        setLocationRelativeTo(getParent());
	}

	@Override
	protected JRootPane createRootPane() {
		KeyStroke ks = KeyStroke.getKeyStroke(
				KeyEvent.VK_ESCAPE, 0);
		JRootPane rp = new JRootPane();

		escapeAction = new AbstractAction("Annuler") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(java.awt.event.ActionEvent evt) {
					ret = false;
					setVisible(false);
			}
		};
		// WHEN_IN_FOCUSED_WINDOW lets Escape cancel whichever child has focus.
		rp.registerKeyboardAction(escapeAction,"TOTOTOTO", ks,
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		return rp;
	}

	protected void checkResponse() {
		// The checks run in order and each one is guarded by ret, so only the first failure shows
		// a message. An empty first field reports and focuses pwd1, not pwd2.
		ret=true;
		if (pwd1.getPassword()==null || 
				pwd1.getPassword().length==0) {
			JOptionPane.showMessageDialog(this, "Les champs de mot de passe sont obligatoires", "Erreur de saisie", JOptionPane.WARNING_MESSAGE);
			pwd1.grabFocus();
			ret=false;
		}
		if (ret && (pwd2.getPassword()==null || 
				pwd2.getPassword().length==0)) {
			JOptionPane.showMessageDialog(this, "Les champs de mot de passe sont obligatoires", "Erreur de saisie", JOptionPane.WARNING_MESSAGE);
			pwd2.grabFocus();
			ret=false;
		}
		// The match compares the char arrays element by element.
		if (ret && !Arrays.equals(pwd1.getPassword(), pwd2.getPassword())) {
			JOptionPane.showMessageDialog(this, "Vous devez saisir le même mot de passe dans les deux champs", "Erreur de saisie", JOptionPane.WARNING_MESSAGE);
			ret=false;
		}
		
		if (ret) {
			setVisible(false);
		}
	}

	public boolean run() {
		// Because the dialog is modal, setVisible blocks until the dialog is hidden, so ret holds
		// the final outcome.
		setVisible(true);
		toFront();
		return ret;
	}

	public String getNewPassword() {
		// After acceptance pwd1 equals pwd2, so either field gives the same password.
		return new String(pwd1.getPassword());
	}

	public String getNewLogin() {
		return dfLogin.getText();
	}
	
	@Override
	public void setVisible(boolean b) {
		// The focus request runs on both showing and hiding, so a reopened dialog starts at the
		// login field.
		dfLogin.grabFocus();
		super.setVisible(b);
	}
}

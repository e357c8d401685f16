/*
 * Modal login dialog that asks for a user name and password and remembers the last user name in
 * obmevo.properties under the user's home directory. The constructor loads that file and builds
 * the form. run() prefills the name, chooses where focus starts and blocks in setVisible until OK
 * or Escape/Annuler hides the dialog, then returns the result flag. The getters are meant to be
 * read after that. OK checks that both fields are filled, copies them, sets the flag, hides the
 * dialog and rewrites the file. JDialog's constructor calls createRootPane before initComposants
 * runs, which is how escapeAction already exists when the cancel button is built.
 */
package fr.quanenix.finances.cp.obmevo.auth;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import fr.quanenix.finances.cp.utils.ui.IhmFactory;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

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

public class DlgLogin
        extends JDialog {

    private static final long serialVersionUID = 3546362837975971889L;

    public static final transient String DLG_TITLE = "Authentification...";

    private JTextField txt1;

    private JPasswordField pwd1;

    private JButton pbOk;

    private JButton pbCancel;

    /**
     * Result of the last run: true only after a successful OK, false after Escape/Annuler or if
     * never set.
     */
    private boolean ret;

    private String userName;

    private String password;
    
    /**
     * Assigned inside createRootPane while the superclass constructor runs. It must stay without
     * an initializer, which would run after super() and reset it to null.
     */
    private Action escapeAction;
    
    private Properties props;

    static {
        // Runs once, before the first dialog is created. It prints the OS name, and when that name
        // contains "win" it asks for look-and-feel decorated dialogs.
        System.out.println(System.getProperty("os.name"));
        if (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0) {
            JDialog.setDefaultLookAndFeelDecorated(true);
        }
    }

    public DlgLogin(JFrame owner) {
        super(owner, DLG_TITLE, true);
        // A missing file leaves props empty; a read error is ignored and keeps whatever was loaded
        // before it.
        File f = new File(System.getProperty("user.home"), "obmevo.properties");
        props = new Properties();
        if (f.exists()) {
            try {
                FileInputStream in = new FileInputStream(f);
                try {
                    props.load(in);
                }
                finally {
                    in.close();
                }
            }
            catch (IOException ioEx) {
            }
        }
        initComposants();
    }

    protected void initComposants() {

        // définit la FormLayout
        int sepInfo = 2;
        // Component rows are the even rows 2, 4, 6, 8, 10 and 12 of the row spec below; odd rows
        // are gaps. Column 2 is a 20dlu indent under the separators, column 3 holds labels and
        // column 5 holds fields.
        int lineInfo = sepInfo + 2;
        int sepData = lineInfo + 2;
        int userLine = sepData + 2;
        int pwdLine = userLine + 2;
        int buttonLine = pwdLine + 2;
        JTextArea area = null;

        FormLayout fl = new FormLayout(
                "3dlu,20dlu,pref,3dlu,pref,3dlu",
                "7dlu,pref,3dlu,pref,7dlu,pref,3dlu,pref,3dlu,pref,10dlu,pref,3dlu");
        CellConstraints cc = new CellConstraints();
        PanelBuilder pb = new PanelBuilder(fl);
        IhmFactory iF = IhmFactory.newInstance();

        pb.addSeparator("Informations", cc.xyw(2, sepInfo, 4));
        pb.add(area = new JTextArea(), cc.xyw(3, lineInfo, 3));
        pb.addSeparator("Données", cc.xyw(2, sepData, 4));
        pb.add(iF.newLabel("Utilisateur", "normal"), cc.xy(3, userLine));
        pb.add((txt1 = new JTextField()), cc.xy(5, userLine));
        pb.add(iF.newLabel("Mot de passe", "normal"), cc.xy(3, pwdLine));
        pb.add((pwd1 = new JPasswordField()), cc.xy(5, pwdLine));
        JPanel bPane = new JPanel(new FlowLayout(FlowLayout.CENTER));
        // Reuses the Escape action, so this button shows "Annuler" and cancels exactly like the
        // Escape key.
        pbCancel = new JButton(escapeAction);
        pbOk = new JButton("Ok");
        bPane.add(pbOk);
        bPane.add(pbCancel);
        pb.add(bPane, cc.xyw(2, buttonLine, 4));
        pwd1.setColumns(15);
        add(pb.getPanel());
        area.setEditable(false);
        area.setLineWrap(true);
        area.setRows(3);
        area.setBackground(this.getBackground());
        area.setText("Veuillez saisir le mot de passe\r\npour accéder à OBMEVO");

        pbOk.setDefaultCapable(true);

        pbOk.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                // Each check keeps the dialog open and moves focus to the empty field, so nothing
                // is stored until both are filled.
                if (txt1.getText() == null || txt1.getText().length() == 0) {
                    JOptionPane.showMessageDialog(DlgLogin.this,
                            "L'identifiant est obligatoire",
                            "Erreur",
                            JOptionPane.ERROR_MESSAGE);
                    txt1.grabFocus();
                    return;
                }

                if (pwd1.getPassword().length == 0) {
                    JOptionPane.showMessageDialog(DlgLogin.this,
                            "Le mot de passe est obligatoire",
                            "Erreur",
                            JOptionPane.ERROR_MESSAGE);
                    pwd1.grabFocus();
                    return;
                }

                // Hiding the dialog lets the blocking setVisible(true) in run return. The file is
                // then rewritten with the new last.login, and a write failure is ignored without
                // undoing the login.
                userName = txt1.getText();
                password = new String(pwd1.getPassword());
                ret = true;
                props.setProperty("last.login", userName);
                setVisible(false);
                try {
                    FileOutputStream out = new FileOutputStream(new File(System.getProperty("user.home"), "obmevo.properties"));
                    try {
                        props.store(out, "");
                    }
                    finally {
                        out.close();
                    }
                }
                catch (IOException ioEx) {
                }
            }
        });

        // Pressing Enter anywhere in the dialog triggers OK.
        getRootPane().setDefaultButton(pbOk);
        pack();

        // on se positionne par rapport à la fenêtre de présentation
        setLocationRelativeTo(getParent());
    }

    public boolean run() {
        // The saved user name is put back into the field, and the password field is cleared for
        // every run.
        String lastLogin = props.getProperty("last.login");
        txt1.setText(lastLogin);
        pwd1.setText("");
        
        // With a remembered name, focus goes straight to the password; otherwise it starts on the
        // user field.
        if (lastLogin != null && lastLogin.length() > 0) {
            pwd1.grabFocus();
        }
        else {
            txt1.grabFocus();
        }
        // Blocks here because the dialog is modal, until OK or Escape/Annuler hides it.
        setVisible(true);
        return ret;
    }

    public String getPassword() {
        return password;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    protected JRootPane createRootPane() {
        KeyStroke ks= KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JRootPane rp = new JRootPane();
        
        escapeAction = new AbstractAction("Annuler") {

            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent evt) {
                ret = false;
                setVisible(false);
            }
        };
        // Escape is bound for the whole window, not just for the focused field.
        rp.registerKeyboardAction(escapeAction, "TOTOTOTO", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rp;
    }

    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
    }

}

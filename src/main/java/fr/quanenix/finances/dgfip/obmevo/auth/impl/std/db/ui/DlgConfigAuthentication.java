/*
 * Dialog, modal or not as the caller chooses, that picks the authentication engine class and
 * stores it as a row of the PARAMETERS table. The combo box lists the shipped engines whose class
 * loads and implements AuthEngine, plus the stored name if it is not among them. It stays editable
 * so any other class name can be typed. On Enregistrer the name goes through the same loading test
 * and is then written through a connection borrowed from the PoolManager singleton, which must
 * already be set up. The dialog closes only when saving succeeds.
 */
package fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.ui;

import fr.quanenix.finances.cp.utils.PropertiesExpansion;
import fr.quanenix.finances.dgfip.obmevo.auth.AuthEngine;
import fr.quanenix.finances.dgfip.obmevo.auth.AuthEngineFactory;
import fr.quanenix.finances.dgfip.obmevo.data.impl.pool.PoolManager;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.JdbcUtils;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.PStmtBinder;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Choix du moteur d'authentification : la classe choisie (parmi les moteurs livrés présents dans
 * le class path, ou une autre saisie) est enregistrée dans le paramètre authEngineClassName de la
 * table PARAMETERS, à travers la réserve de connexions (PoolManager) déjà initialisée.
 */
public class DlgConfigAuthentication extends JDialog {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(DlgConfigAuthentication.class);

	/** les moteurs livrés */
	public static final String[] KNOWN_ENGINES = { AuthEngineFactory.DEFAULT_ENGINE_CLASS_NAME, "fr.quanenix.finances.cp.obmevo.auth.dgcp.DgcpAuthEngine",
			"fr.quanenix.finances.cp.obmevo.auth.ldap.LdapAuthEngineImpl" };

	private final JComboBox cbxEngines;

	/**
	 * @param initialEngineName
	 *            le moteur enregistré (null : aucun, le moteur standard est alors proposé)
	 * @param applicationProperties
	 *            les propriétés de l'application (obmevo.properties)
	 */
	public DlgConfigAuthentication(Frame owner, boolean modal, String initialEngineName, PropertiesExpansion applicationProperties) {
		super(owner, "Moteur d'authentification", modal);
		Vector<String> engines = new Vector<String>();
		// Only shipped engines actually present on the class path are offered; an absent one is
		// dropped without a message.
		for (String name : KNOWN_ENGINES) {
			if (loadEngineClass(name) != null) {
				engines.add(name);
			}
		}
		// A stored name that is not offered is inserted first so it still appears, e.g. a class
		// typed in earlier or a shipped engine whose class is not present.
		if (initialEngineName != null && !engines.contains(initialEngineName)) {
			engines.add(0, initialEngineName);
		}
		cbxEngines = new JComboBox(engines);
		cbxEngines.setEditable(true);
		// With no stored engine the default engine class is preselected.
		cbxEngines.setSelectedItem(initialEngineName != null ? initialEngineName : AuthEngineFactory.DEFAULT_ENGINE_CLASS_NAME);

		JPanel center = new JPanel(new BorderLayout(6, 6));
		center.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		center.add(new JLabel("Classe du moteur d'authentification"), BorderLayout.NORTH);
		center.add(cbxEngines, BorderLayout.CENTER);

		JButton pbOk = new JButton("Enregistrer");
		pbOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A false result keeps the dialog open so the name can be corrected.
				if (save((String) cbxEngines.getSelectedItem())) {
					setVisible(false);
				}
			}
		});
		JButton pbCancel = new JButton("Annuler");
		pbCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		south.add(pbOk);
		south.add(pbCancel);
		getContentPane().add(center, BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
		// Pressing Enter triggers Enregistrer.
		getRootPane().setDefaultButton(pbOk);
		pack();
		setLocationRelativeTo(owner);
	}

	/** la classe du moteur, null si elle est introuvable ou n'est pas un AuthEngine */
	private static Class<?> loadEngineClass(String className) {
		try {
			// initialize=false loads the class without running its static initializers, and the
			// thread's context class loader decides which classes are visible.
			Class<?> clazz = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
			// A class that loads but does not implement AuthEngine counts as absent.
			return AuthEngine.class.isAssignableFrom(clazz) ? clazz : null;
		} catch (ClassNotFoundException | LinkageError ex) {
			return null;
		}
	}

	/** enregistre le moteur ; faux (avec un message) s'il n'est pas un moteur présent ou si la base refuse */
	boolean save(String className) {
		// Same test as for the list; surrounding blanks are trimmed before the lookup and before
		// the value is stored.
		if (className == null || loadEngineClass(className.trim()) == null) {
			JOptionPane.showMessageDialog(this, className + " n'est pas un moteur d'authentification présent", "Moteur d'authentification", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		Connection con = null;
		try {
			con = PoolManager.getInstance().getConnection();
			// Binds the class name then the parameter name, which matches both the UPDATE
			// placeholders and the INSERT column order, so one binder serves both statements.
			PStmtBinder binder = new PStmtBinder.SimplePStmtBinderBuilder().add(className.trim()).add(AuthEngineFactory.PARAM_ENGINE_CLASS_NAME).toPStmtBinder();
			// Update first; when no row carries this parameter name yet, the insert creates it,
			// otherwise the existing value is overwritten.
			if (JdbcUtils.executeUpdate(con, "UPDATE PARAMETERS SET PARAM_VALUE = ? WHERE PARAM_NAME = ?", binder).getCountUpdated() == 0) {
				JdbcUtils.executeUpdate(con, "INSERT INTO PARAMETERS (PARAM_VALUE, PARAM_NAME) VALUES (?, ?)", binder);
			}
			return true;
		} catch (SQLException sqlEx) {
			logger.error("enregistrement du moteur d'authentification", sqlEx);
			JOptionPane.showMessageDialog(this, "Le moteur ne peut pas être enregistré : " + sqlEx.getMessage(), "Moteur d'authentification", JOptionPane.ERROR_MESSAGE);
			return false;
		} finally {
			// The connection is handed back to the pool on every path, including after an SQL
			// failure.
			PoolManager.getInstance().releaseConnection(con);
		}
	}

	public void run() {
		setVisible(true);
	}
}

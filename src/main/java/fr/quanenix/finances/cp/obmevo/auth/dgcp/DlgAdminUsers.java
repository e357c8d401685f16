/*
 * Modal administration dialog over the DGCP_USERS table, built, shown and disposed entirely within
 * its constructor. UsersTableModel keeps an in-memory copy of each login and its ACCESS mask,
 * loaded through a pooled connection; ticking a cell computes the new mask and writes it through
 * DgcpAuthEngine before the copy changes. The create and password buttons also go through that
 * same engine, and creation reloads the whole table afterwards.
 */
package fr.quanenix.finances.cp.obmevo.auth.dgcp;

import fr.quanenix.finances.cp.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.data.impl.pool.PoolManager;
import fr.quanenix.finances.dgfip.obmevo.data.impl.pool.SQLRuntimeException;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.JdbcUtils;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.RowMapper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

/**
 * Gestion des utilisateurs de la table DGCP_USERS (menu Administration des administrateurs de
 * DgcpAuthEngine) : la liste, un droit par colonne (coché : le bit est dans ACCESS, enregistré
 * aussitôt), la création d'un utilisateur et le mot de passe local (qui ne sert qu'aux
 * administrateurs quand l'annuaire les refuse).
 */
public class DlgAdminUsers extends JDialog {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(DlgAdminUsers.class);

	/** droits d'un nouvel utilisateur, comme à sa première connexion par l'annuaire */
	public static final int DEFAULT_ACCESS = ObmevoUser.ROLE_CONNECT | ObmevoUser.ROLE_SEARCH | ObmevoUser.ROLE_BROWSE | ObmevoUser.ROLE_EXPORT;

	/** Les utilisateurs et leurs droits ; cocher ou décocher un droit l'enregistre. */
	static class UsersTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;
		/**
		 * COLUMNS and BITS are read with the same column index, so they must keep the same length
		 * and order; BITS[0] is 0 because column 0 holds the login, not a right.
		 */
		static final String[] COLUMNS = { "Utilisateur", "Connexion", "Import", "Suppression", "Recherche", "Navigation", "Export", "Administration" };
		static final int[] BITS = { 0, ObmevoUser.ROLE_CONNECT, ObmevoUser.ROLE_IMPORT, ObmevoUser.ROLE_CLEAN, ObmevoUser.ROLE_SEARCH,
				ObmevoUser.ROLE_BROWSE, ObmevoUser.ROLE_EXPORT, DgcpAuthEngine.ROLE_ADMIN_BIT };

		private final DgcpAuthEngine engine;
		/**
		 * Replaced as a whole by load; each entry is { String login, Integer access } and
		 * setValueAt updates entry[1] in place.
		 */
		private List<Object[]> rows = new ArrayList<Object[]>();

		UsersTableModel(DgcpAuthEngine engine) {
			this.engine = engine;
			load();
		}

		/** relit la table DGCP_USERS : chaque ligne est { login, access } */
		void load() {
			// The connection goes back to the pool in the finally block whether or not the query
			// succeeds.
			Connection con = null;
			try {
				con = PoolManager.getInstance().getConnection();
				rows = JdbcUtils.queryObjects(con, "SELECT LOGIN, ACCESS FROM DGCP_USERS ORDER BY LOGIN", new RowMapper() {
					public Object map(ResultSet rs) throws SQLException {
						return new Object[] { rs.getString(1), Integer.valueOf(rs.getInt(2)) };
					}
				});
			} catch (SQLException sqlEx) {
				throw new SQLRuntimeException(sqlEx);
			} finally {
				PoolManager.getInstance().releaseConnection(con);
			}
			// Signals a full data change because the number of rows may differ after reloading.
			fireTableDataChanged();
		}

		String getLogin(int row) {
			return (String) rows.get(row)[0];
		}

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		@Override
		public Class<?> getColumnClass(int column) {
			// Boolean for the rights columns makes JTable draw and edit them as checkboxes.
			return column == 0 ? String.class : Boolean.class;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// The login column cannot be edited.
			return column > 0;
		}

		public Object getValueAt(int row, int column) {
			if (column == 0) {
				return rows.get(row)[0];
			}
			// Example: with access 113 (0x71), the Import column tests 113 & 2 = 0 and shows
			// unchecked, while Recherche tests 113 & 0x10 = 16 and shows checked.
			return ((Integer) rows.get(row)[1] & BITS[column]) != 0;
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			int access = (Integer) rows.get(row)[1];
			// Only this column's bit changes: checking Import on 113 gives 113 | 2 = 115; then
			// unchecking Connexion gives 115 & ~1 = 114.
			access = Boolean.TRUE.equals(value) ? access | BITS[column] : access & ~BITS[column];
			try {
				// The database is written first, so when it throws, the cached mask below stays
				// unchanged and the checkbox keeps showing the stored value.
				engine.updateAuthUser(getLogin(row), access);
			} catch (SQLException sqlEx) {
				throw new SQLRuntimeException(sqlEx);
			}
			rows.get(row)[1] = access;
			fireTableRowsUpdated(row, row);
		}
	}

	private final DgcpAuthEngine engine;
	private final UsersTableModel model;
	private final JTable tblUsers;

	public DlgAdminUsers(JFrame owner) {
		super(owner, "Gestion des utilisateurs", true);
		// Any failure while building the engine ends construction with a RuntimeException, before
		// anything is shown.
		try {
			engine = new DgcpAuthEngine();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		model = new UsersTableModel(engine);
		tblUsers = new JTable(model);
		// Single selection, since the password button works on one selected user.
		tblUsers.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JButton pbCreate = new JButton("Nouvel utilisateur...");
		pbCreate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String login = JOptionPane.showInputDialog(DlgAdminUsers.this, "Identifiant du nouvel utilisateur", "Nouvel utilisateur", JOptionPane.QUESTION_MESSAGE);
				// Cancel returns null; empty or blank input is ignored, and the login is stored
				// trimmed.
				if (login != null && login.trim().length() > 0) {
					createUser(login.trim());
				}
			}
		});
		JButton pbPassword = new JButton("Mot de passe...");
		pbPassword.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				askPassword();
			}
		});
		JButton pbClose = new JButton("Fermer");
		pbClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(pbCreate);
		buttons.add(pbPassword);
		buttons.add(pbClose);
		getContentPane().add(new JScrollPane(tblUsers), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(760, 360);
		setLocationRelativeTo(owner);
		// The dialog is modal, so this call blocks until Fermer hides it; dispose then frees the
		// window before the constructor returns.
		setVisible(true);
		dispose();
	}

	/** crée l'utilisateur avec les droits par défaut ; message s'il existe déjà */
	void createUser(String login) {
		boolean created;
		try {
			// DEFAULT_ACCESS is 1 | 0x10 | 0x20 | 0x40 = 0x71 (113): connexion, recherche,
			// navigation and export, with no import, suppression or administration.
			created = engine.create(login, DEFAULT_ACCESS);
		} catch (SQLException sqlEx) {
			// An SQLException gets the same warning as a refused creation.
			created = false;
		}
		if (!created) {
			JOptionPane.showMessageDialog(this, "L'utilisateur " + login + " n'a pas pu être créé (existe-t-il déjà ?)", "Nouvel utilisateur", JOptionPane.WARNING_MESSAGE);
		}
		// Reloads after every attempt, so a new login appears in its ORDER BY LOGIN position.
		model.load();
	}

	/** demande deux fois le nouveau mot de passe de l'utilisateur sélectionné, puis l'enregistre */
	private void askPassword() {
		int row = tblUsers.getSelectedRow();
		if (row < 0) {
			JOptionPane.showMessageDialog(this, "Choisissez d'abord un utilisateur", "Mot de passe", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Maps the view row to the model row, which differ only if the table is sorted or
		// filtered.
		String login = model.getLogin(tblUsers.convertRowIndexToModel(row));
		JPasswordField pwd1 = new JPasswordField(15);
		JPasswordField pwd2 = new JPasswordField(15);
		JPanel p = new JPanel(new GridLayout(2, 2, 4, 4));
		p.add(new JLabel("Mot de passe"));
		p.add(pwd1);
		p.add(new JLabel("Confirmer"));
		p.add(pwd2);
		if (JOptionPane.showConfirmDialog(this, p, "Mot de passe de " + login, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return;
		}
		// An empty first field or two different entries stops here, before anything is sent to the
		// engine.
		if (pwd1.getPassword().length == 0 || !Arrays.equals(pwd1.getPassword(), pwd2.getPassword())) {
			JOptionPane.showMessageDialog(this, "Vous devez saisir le même mot de passe, non vide, dans les deux champs", "Erreur de saisie", JOptionPane.WARNING_MESSAGE);
			return;
		}
		try {
			// A false result from the engine gives a warning; an SQLException is logged and its
			// message shown.
			if (!engine.modifyPassword(login, new String(pwd1.getPassword()))) {
				JOptionPane.showMessageDialog(this, "Le mot de passe n'a pas été changé", "Mot de passe", JOptionPane.WARNING_MESSAGE);
			}
		} catch (SQLException sqlEx) {
			logger.error("mot de passe de " + login, sqlEx);
			JOptionPane.showMessageDialog(this, sqlEx.getMessage(), "Mot de passe", JOptionPane.ERROR_MESSAGE);
		}
	}
}

/*
 * Drives the profile and collectivité admin panels through their Swing components and checks the
 * DataHelper rows behind them. Each test starts from emptied AUTH_* tables (AUTH_HAB_DOC is left
 * alone because these tests never write it). find walks the component tree and button picks a
 * button by name or tooltip, so no window is shown. The assertions read the database with first,
 * or read back through DataHelper, to confirm that each panel action has already been saved.
 */
package fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.ui;

import static fr.quanenix.finances.dgfip.obmevo.auth.AuthTestSupport.first;
import static fr.quanenix.finances.dgfip.obmevo.auth.AuthTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.quanenix.finances.cp.utils.PropertiesExpansion;
import fr.quanenix.finances.dgfip.obmevo.auth.AuthTestSupport;
import fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.DataHelper;
import fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.DataHelper.CollectiviteLib;
import fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.DataHelper.Profil;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SortOrder;

import org.jdesktop.swingx.JXTable;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The administration panels of the standard engine on the test database, driven through their
 * components (no window needed): profiles (PnlProfils), collectivités (PnlCreateCollectivite,
 * PnlSearchCollectivite) and the DataHelper rules under them.
 */
public class AdminPanelsTest {

	@BeforeClass
	public static void setUpClass() throws Exception {
		AuthTestSupport.startDataLayer();
	}

	@Before
	public void setUp() throws Exception {
		for (String t : new String[] { "AUTH_UTILISATEUR", "AUTH_UTI_PRF", "AUTH_PROFIL", "AUTH_PRF_FONC", "AUTH_HAB_COL", "AUTH_COLLECTIVITE" }) {
			sql("DELETE FROM " + t);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add((T) child);
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}

	private static AbstractButton button(Container c, String nameOrTooltip) {
		for (AbstractButton b : find(c, AbstractButton.class)) {
			if (nameOrTooltip.equals(b.getName()) || nameOrTooltip.equals(b.getToolTipText())) {
				return b;
			}
		}
		// An AssertionError fails the test and names the missing button, instead of returning
		// null.
		throw new AssertionError("pas de bouton " + nameOrTooltip);
	}

	private static int fonctions(String profil) throws Exception {
		return ((Number) first("SELECT COUNT(*) FROM AUTH_PRF_FONC WHERE PRF_CODE = ?", profil)).intValue();
	}

	@Test
	public void profileIsCreatedChangedAndDeleted() throws Exception {
		Profil p = new Profil("LECT", "Lecteur");
		p.getFonctionnalites().add("CONNECT");
		assertTrue(DataHelper.createProfil(p));
		// A second profile with an existing code is refused and returns false.
		assertFalse(DataHelper.createProfil(new Profil("LECT", "Autre")));

		PnlProfils pnl = new PnlProfils(null, DataHelper.getProfils());
		JList list = find(pnl, JList.class).get(0);
		// Selecting the profile loads its functions into the check boxes, so chkConnect starts
		// ticked.
		list.setSelectedIndex(0);
		assertTrue(button(pnl, "chkConnect").isSelected());
		// Each click is saved at once: after adding SEARCH, adding USER_ADMIN and removing
		// CONNECT, a fresh read gives [SEARCH, USER_ADMIN].
		button(pnl, "chkSearch").doClick();
		button(pnl, "chkAdminUser").doClick();
		button(pnl, "chkConnect").doClick();
		Profil saved = DataHelper.getProfils().get(0);
		assertEquals("[SEARCH, USER_ADMIN]", saved.getFonctionnalites().toString());

		// UTI_ID 1 is not a user here; the link row only has to exist for removeProfil to delete
		// it.
		sql("INSERT INTO AUTH_UTI_PRF (UTI_ID, PRF_CODE) VALUES (1, 'LECT')");
		// Removing the profile also deletes its function rows and its user links; removing it a
		// second time returns false.
		assertTrue(DataHelper.removeProfil(saved));
		assertEquals(0, fonctions("LECT"));
		assertNull(first("SELECT PRF_CODE FROM AUTH_UTI_PRF WHERE PRF_CODE = 'LECT'"));
		assertFalse(DataHelper.removeProfil(saved));
	}

	@Test
	public void collectiviteIsCreatedThenRenamed() throws Exception {
		PnlCreateCollectivite pnl = new PnlCreateCollectivite(null, null, new PropertiesExpansion());
		List<JTextField> fields = find(pnl, JTextField.class);
		JComboBox nature = find(pnl, JComboBox.class).get(0);
		// Index 1 is the CODIC nature, as the query below shows.
		nature.setSelectedIndex(1);
		fields.get(0).setText("011001");
		// With the key set but no label, nothing is selected.
		assertTrue(pnl.getSelectedData().isEmpty());
		fields.get(1).setText("Trésorerie de Test");
		// getSelectedData also stores the row once both fields are filled. Calling it again with a
		// new label renames the same key, and the count stays at 1.
		assertEquals(1, pnl.getSelectedData().size());
		assertEquals("Trésorerie de Test", first("SELECT COL_LIBELLE FROM AUTH_COLLECTIVITE WHERE TID_CODE = 'CODIC' AND COL_CLEF = '011001'"));
		fields.get(1).setText("Trésorerie principale");
		pnl.getSelectedData();
		assertEquals("Trésorerie principale", first("SELECT COL_LIBELLE FROM AUTH_COLLECTIVITE WHERE COL_CLEF = '011001'"));
		assertEquals(1, ((Number) first("SELECT COUNT(*) FROM AUTH_COLLECTIVITE")).intValue());
	}

	@Test
	public void collectivitesOfAUserAreGivenOnceAndTakenBack() throws Exception {
		CollectiviteLib a = new CollectiviteLib("SIRET", "21000000000017", "Commune A");
		DataHelper.createCollectivite(a);
		CollectiviteLib unknown = new CollectiviteLib("CODIC", "011001", null);
		assertTrue(DataHelper.addCollectiviteUtilisateur(7, a));
		// The same collectivité cannot be given twice to a user.
		assertFalse(DataHelper.addCollectiviteUtilisateur(7, a));
		// A collectivité with no AUTH_COLLECTIVITE row can still be given; it comes back first
		// with a null label.
		assertTrue(DataHelper.addCollectiviteUtilisateur(7, unknown));
		List<CollectiviteLib> colls = DataHelper.getCollectivitesUtilisateur(7);
		assertEquals(2, colls.size());
		assertNull(colls.get(0).getLibelle());
		assertEquals("Commune A", colls.get(1).getLibelle());
		DataHelper.removeCollectiviteUtilisateur(7, unknown);
		assertEquals(1, DataHelper.getCollectivitesUtilisateur(7).size());
		assertTrue(DataHelper.getCollectivitesUtilisateur(8).isEmpty());
	}

	@Test
	public void searchFiltersAndCounts() throws Exception {
		DataHelper.createCollectivite(new CollectiviteLib("SIRET", "21000000000017", "Commune A"));
		DataHelper.createCollectivite(new CollectiviteLib("SIRET", "21000000000025", "Commune B"));
		DataHelper.createCollectivite(new CollectiviteLib("CODIC", "011001", "Trésorerie A"));
		assertEquals(3, DataHelper.searchCollectivites("*", null, null, 0, 100).getFoundRecords());
		assertEquals(2, DataHelper.searchCollectivites("SIRET", null, null, 0, 100).getFoundRecords());
		// The id prefix 2100000000002 matches 21000000000025 but not 21000000000017.
		assertEquals("21000000000025", DataHelper.searchCollectivites("*", "2100000000002", null, 0, 100).getData().get(0).getId());
		// Case is ignored in the label search: " a" matches "Commune A" and "Trésorerie A" but not
		// "Commune B".
		assertEquals(2, DataHelper.searchCollectivites("*", null, " a", 0, 100).getFoundRecords());
		// second page of one
		assertEquals("Commune B", DataHelper.searchCollectivites("*", null, null, 1, 1).getData().get(0).getLibelle());
	}

	@Test
	public void searchPanelPagesAndSelectsTheRowsShown() throws Exception {
		// Keys are 21 plus 12 digits, and labels run from Commune 000 to Commune 199.
		for (int i = 0; i < 200; i++) {
			DataHelper.createCollectivite(new CollectiviteLib("SIRET", String.format("21%012d", i), String.format("Commune %03d", i)));
		}
		PnlSearchCollectivite pnl = new PnlSearchCollectivite();
		JLabel pages = null;
		for (JLabel l : find(pnl, JLabel.class)) {
			// The page indicator is the label whose text contains "/".
			if (l.getText().contains("/")) {
				pages = l;
			}
		}
		button(pnl, "Chercher").doClick();
		// The 200 rows fill two pages.
		assertEquals("1 / 2", pages.getText());
		button(pnl, "Dernière page").doClick();
		assertEquals("2 / 2", pages.getText());
		// On the last page, the next-page button is disabled.
		assertFalse(button(pnl, "Page suivante").isEnabled());

		// sorted in reverse, the first row shown is the last of the page
		JXTable table = (JXTable) find(pnl, JTable.class).get(0);
		table.setSortOrder(2, SortOrder.DESCENDING);
		table.setRowSelectionInterval(0, 0);
		// The selected view row is mapped back to the model, so the reverse sort gives Commune
		// 199.
		assertEquals("Commune 199", pnl.getSelectedData().get(0).getLibelle());
	}
}

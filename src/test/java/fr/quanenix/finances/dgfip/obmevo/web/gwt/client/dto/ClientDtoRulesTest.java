/*
 * Checks, without any server, the in-memory rules of three client DTO families: the field and sort
 * lists of ListResultatDTO, the equality of LabelValueDTO, and key selection across a tree of
 * export elements.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Regles des DTO du client sur lesquelles reposent "Champs et tris", les listes de selection et
 * l'enregistrement des configurations d'export.
 */
public class ClientDtoRulesTest {

	@Test
	public void champsEtTris() {
		ListResultatDTO lr = new ListResultatDTO();
		DisplayableFieldDTO a = new DisplayableFieldDTO("a", "A", true);
		DisplayableFieldDTO b = new DisplayableFieldDTO("b", "B", true);
		DisplayableFieldDTO c = new DisplayableFieldDTO("c", "C", false);
		lr.addField(a);
		lr.addField(b);
		lr.addField(c);
		// A second field with the existing id "b" is not added, whatever its label or display
		// flag, so the count stays at 3.
		lr.addField(new DisplayableFieldDTO("b", "autre libelle", false));
		assertEquals(3, lr.getDisplayableFields().size());

		// un champ neuf n'est pas trie ; un champ non affiche ne peut pas l'etre
		assertFalse(lr.addSortField(a));
		c.setSortPosition(0);
		c.setSortOrder(0);
		assertFalse(lr.addSortField(c));
		b.setSortPosition(0);
		b.setSortOrder(1);
		assertTrue(lr.addSortField(b));
		a.setSortPosition(0);
		a.setSortOrder(0);
		// Although it is added after b, a is expected first in getSortedFields; a carries sort
		// order 0 against b's 1.
		assertTrue(lr.addSortField(a));
		assertEquals("a", lr.getSortedFields().get(0).getId());
		assertEquals("b", lr.getSortedFields().get(1).getId());

		// Starting from a,b,c, moving the first field up and the last one down change nothing, and
		// moving index 2 up swaps c with b, giving a,c,b.
		lr.moveFieldUp(0);
		lr.moveFieldDown(2);
		lr.moveFieldUp(2);
		assertEquals("a", lr.getDisplayableFields().get(0).getId());
		assertEquals("c", lr.getDisplayableFields().get(1).getId());
		assertEquals("b", lr.getDisplayableFields().get(2).getId());
	}

	@Test
	public void labelValueEgalParCode() {
		// Equality and hashCode depend on the code alone, so two DTOs with the same code and
		// different labels count as one entry in lists and sets.
		assertEquals(new LabelValueDTO("01", "Budget principal"), new LabelValueDTO("01", "autre"));
		assertEquals(new LabelValueDTO("01", "x").hashCode(), new LabelValueDTO("01", "y").hashCode());
		assertNotEquals(new LabelValueDTO("01", "x"), new LabelValueDTO("02", "x"));
	}

	@Test
	public void clesSelectionneesAvecLesChampsExportes() {
		ExportElementDTO parent = new ExportElementDTO("e", "Element");
		ExportChampDTO cle = new ExportChampDTO("id", "Id", false, false, true);
		parent.addChamp(cle);
		parent.addChamp(new ExportChampDTO("montant", "Montant", false, true, false));
		ExportElementDTO enfant = new ExportElementDTO("l", "Ligne");
		ExportChampDTO cleEnfant = new ExportChampDTO("idl", "Id ligne", false, false, true);
		enfant.addChamp(cleEnfant);
		parent.addEnfant(enfant);

		// Only the keys of the element it is called on are expected to become selected: the
		// child's key stays unselected, and the parent's selected key alone makes hasChampSelected
		// true.
		parent.ensureKeysSelected();
		assertTrue(cle.isSelectionne());
		assertFalse(cleEnfant.isSelectionne());
		assertTrue(parent.hasChampSelected());
	}
}

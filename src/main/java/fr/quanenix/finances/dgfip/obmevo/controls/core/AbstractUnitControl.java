package fr.quanenix.finances.dgfip.obmevo.controls.core;

import java.util.ArrayList;
import java.util.Map;

import nu.xom.Document;

/**
 * Contrôle qui rend ses anomalies en ArrayList et tient un statut : 2 tant que le cas contrôlé n'a
 * pas été rencontré, 0 une fois contrôlé sans erreur, 1 dès qu'une anomalie est relevée.
 */
public abstract class AbstractUnitControl extends Control<ArrayList<ControlReturn>> {

	/** libellés des statuts, par valeur */
	public static String[] vStatuts = { "contrôlé sans anomalie", "en anomalie", "non contrôlé" };

	private int statusControle = 2;

	private MessagesProvider messagesProvider;

	private Map<String, ArrayList<Document>> tablesReference;

	public abstract String getControlId();

	public int getStatusControle() {
		return statusControle;
	}

	public void setStatusControle(int statusControle) {
		this.statusControle = statusControle;
	}

	public MessagesProvider getMessagesProvider() {
		return messagesProvider;
	}

	public void setMessagesProvider(MessagesProvider messagesProvider) {
		this.messagesProvider = messagesProvider;
	}

	/** tables de référence des contrôles, par identifiant de contrôle */
	public void setTablesReference(Map<String, ArrayList<Document>> tablesReference) {
		this.tablesReference = tablesReference;
	}

	/** les tables de référence du contrôle, dans leur ordre de déclaration, ou null */
	public ArrayList<Document> getTablesReference(String ctrlId) {
		return tablesReference == null ? null : tablesReference.get(ctrlId);
	}

	/** la (première) table de référence du contrôle, ou null si elle manque */
	public Document getTableReference(String ctrlId) {
		ArrayList<Document> tables = getTablesReference(ctrlId);
		return tables == null || tables.isEmpty() ? null : tables.get(0);
	}
}

package fr.quanenix.finances.dgfip.obmevo.data.impl.sqlconfig;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Table d'index d'un état : une ligne par noeud que path désigne dans un document stocké, avec
 * COLLECTIVITE, BUDGET, DOC_ID et une colonne par column (nom, type SQL, chemin XPath relatif au
 * noeud). Son nom (base-name) vaut PREFIXE_ETAT_ID par défaut.
 */
public class TIndexTable {

	/** une colonne de la table */
	public static class TColumn {
		private final String name;
		private final String type;
		private final String path;

		TColumn(Element e) {
			name = PersistenceConfig.attr(e, "name");
			String t = PersistenceConfig.attr(e, "type");
			type = t != null ? t : "VARCHAR(255)";
			path = PersistenceConfig.attr(e, "path");
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public String getPath() {
			return path;
		}
	}

	private final String id;
	private final String baseName;
	private final String path;
	private final List<TColumn> columns = new ArrayList<TColumn>();

	TIndexTable(TDocument doc, TEtat etat, Element e) {
		id = PersistenceConfig.attr(e, "id");
		String b = PersistenceConfig.attr(e, "base-name");
		baseName = b != null ? b : doc.getPrefix() + "_" + TDocument.sqlName(etat.getId()) + "_" + TDocument.sqlName(id);
		path = PersistenceConfig.attr(e, "path");
		for (Element c : PersistenceConfig.children(e, "column")) {
			columns.add(new TColumn(c));
		}
	}

	public String getId() {
		return id;
	}

	/** le nom de la table */
	public String getBaseName() {
		return baseName;
	}

	public String getPath() {
		return path;
	}

	public List<TColumn> getColumns() {
		return columns;
	}
}

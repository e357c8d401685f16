package fr.quanenix.finances.dgfip.obmevo.data.impl.sqlconfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Les tables d'un état : celle de ses documents (PREFIXE_ETAT_DOCUMENTS) et ses tables d'index.
 */
public class TEtat {

	private final String id;
	private final String documentsTable;
	private final Map<String, TIndexTable> indexTables = new LinkedHashMap<String, TIndexTable>();

	TEtat(TDocument doc, String id) {
		this.id = id;
		this.documentsTable = doc.getPrefix() + "_" + TDocument.sqlName(id) + "_DOCUMENTS";
	}

	TEtat(TDocument doc, Element e) {
		this(doc, PersistenceConfig.attr(e, "id"));
		for (Element it : PersistenceConfig.children(e, "index-table")) {
			TIndexTable t = new TIndexTable(doc, this, it);
			indexTables.put(t.getId(), t);
		}
	}

	public String getId() {
		return id;
	}

	public String getDocumentsTable() {
		return documentsTable;
	}

	/** la table d'index de cet identifiant, null si l'état n'en a pas */
	public TIndexTable getIndexTable(String id) {
		return indexTables.get(id);
	}

	public Collection<TIndexTable> getIndexTables() {
		return new ArrayList<TIndexTable>(indexTables.values());
	}
}

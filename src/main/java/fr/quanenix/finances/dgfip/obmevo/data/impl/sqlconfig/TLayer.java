package fr.quanenix.finances.dgfip.obmevo.data.impl.sqlconfig;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Les tables des types de documents pour une couche de données.
 */
public class TLayer {

	private final String name;
	private final Map<String, TDocument> documents = new HashMap<String, TDocument>();

	TLayer(String name) {
		this.name = name;
	}

	TLayer(Element e) {
		this(PersistenceConfig.attr(e, "name"));
		for (Element d : PersistenceConfig.children(e, "document")) {
			TDocument td = new TDocument(d);
			documents.put(td.getId(), td);
		}
	}

	public String getName() {
		return name;
	}

	/** les tables du type de document (par défaut si la configuration n'en dit rien) */
	public TDocument getDocument(String docId) {
		TDocument ret = documents.get(docId);
		return ret != null ? ret : new TDocument(docId);
	}
}

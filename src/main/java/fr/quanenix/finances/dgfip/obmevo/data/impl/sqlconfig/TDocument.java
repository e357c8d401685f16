package fr.quanenix.finances.dgfip.obmevo.data.impl.sqlconfig;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Les tables d'un type de document : préfixe des noms (l'identifiant en majuscules par défaut),
 * table des référentiels (PREFIXE_REPOSITORY par défaut), chemin des pièces jointes à stocker dans
 * la table PJ (aucune par défaut) et tables de chaque état.
 */
public class TDocument {

	private final String id;
	private final String prefix;
	private final String repositoryTable;
	private String pjPath;
	private final Map<String, TEtat> etats = new HashMap<String, TEtat>();

	TDocument(String id) {
		this.id = id;
		this.prefix = sqlName(id);
		this.repositoryTable = prefix + "_REPOSITORY";
	}

	TDocument(Element e) {
		id = PersistenceConfig.attr(e, "id");
		String p = PersistenceConfig.attr(e, "prefix");
		prefix = p != null ? p : sqlName(id);
		String r = PersistenceConfig.attr(e, "repository-table");
		repositoryTable = r != null ? r : prefix + "_REPOSITORY";
		pjPath = PersistenceConfig.attr(e, "pj-path");
		for (Element et : PersistenceConfig.children(e, "etat")) {
			TEtat te = new TEtat(this, et);
			etats.put(te.getId(), te);
		}
	}

	public String getId() {
		return id;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getRepositoryTable() {
		return repositoryTable;
	}

	/** les pièces jointes du document (PES_PJ/PJ), depuis sa racine ; null s'il n'en porte pas */
	public String getPjPath() {
		return pjPath;
	}

	/** les tables de l'état (par défaut si la configuration n'en dit rien) */
	public TEtat getEtat(String etatId) {
		TEtat ret = etats.get(etatId);
		return ret != null ? ret : new TEtat(this, etatId);
	}

	/** un identifiant en nom SQL : majuscules, autre chose que lettres et chiffres changé en _ */
	static String sqlName(String id) {
		return id.toUpperCase().replaceAll("[^A-Z0-9_]", "_");
	}
}

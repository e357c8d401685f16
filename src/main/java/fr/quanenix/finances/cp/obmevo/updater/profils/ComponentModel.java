package fr.quanenix.finances.cp.obmevo.updater.profils;

/**
 * Un composant installable, repéré par son URI (l'adresse de ses mises à jour) ; la version est
 * celle installée ou proposée (null : pas encore installé). Deux composants de même URI sont le
 * même composant, quelle que soit leur version.
 */
public class ComponentModel {

	private final String uri;
	private final String version;
	private final String description;
	private final boolean editable;

	/**
	 * @param editable faux pour un composant que l'utilisateur ne peut retirer
	 */
	public ComponentModel(String uri, String version, String description, boolean editable) {
		this.uri = uri;
		this.version = version;
		this.description = description;
		this.editable = editable;
	}

	public String getUri() {
		return uri;
	}

	public String getVersion() {
		return version;
	}

	public String getDescription() {
		return description;
	}

	public boolean isEditable() {
		return editable;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ComponentModel && uri.equals(((ComponentModel) o).uri);
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public String toString() {
		return description;
	}
}

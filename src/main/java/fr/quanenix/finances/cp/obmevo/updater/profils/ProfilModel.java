package fr.quanenix.finances.cp.obmevo.updater.profils;

import java.util.ArrayList;

/**
 * Un profil d'abonnement : un ensemble de composants. Un profil requis est toujours installé.
 * Deux profils de même identifiant sont le même profil.
 */
public class ProfilModel {

	private final String id;
	private final String description;
	private final boolean required;
	private final ArrayList<ComponentModel> components;

	/** un profil tel qu'il est gardé dans le fichier des composants installés */
	public ProfilModel(String id, String description) {
		this(id, description, false, new ArrayList<ComponentModel>());
	}

	public ProfilModel(String id, String description, boolean required, ArrayList<ComponentModel> components) {
		this.id = id;
		this.description = description;
		this.required = required;
		this.components = components;
	}

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public boolean isRequired() {
		return required;
	}

	public ArrayList<ComponentModel> getComponents() {
		return components;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ProfilModel && id.equals(((ProfilModel) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}

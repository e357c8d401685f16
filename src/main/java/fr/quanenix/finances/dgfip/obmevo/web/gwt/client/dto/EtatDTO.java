/*
 * Describes an etat by id and label plus two flags, exportable and multiPage, which are both false
 * unless the four-argument constructor or a setter sets them.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.io.Serializable;

public class EtatDTO implements Serializable{

	private String id;
	private String libelle;
	private boolean exportable = false;
	private boolean multiPage = false;
	
	
	
	public EtatDTO() {
		super();
	}

	/**
	 * Runs the no-argument constructor first, which adds nothing beyond the field defaults, then
	 * overwrites every field with the given values.
	 */
	public EtatDTO(String id, String libelle, boolean exportable, boolean multiPage) {
		this();
		this.id = id;
		this.libelle = libelle;
		this.exportable = exportable;
		this.multiPage = multiPage;
	}

	

	public boolean isExportable() {
		return exportable;
	}

	public void setExportable(boolean exportable) {
		this.exportable = exportable;
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getLibelle() {
		return libelle;
	}
	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}
	
	
	public boolean isMultiPage() {
		return multiPage;
	}
	public void setMultiPage(boolean multiPage) {
		this.multiPage = multiPage;
	}
}

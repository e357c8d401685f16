/*
 * Holds reference information made of a collectivite, an id, a nom and a support, all strings that
 * can be read and set.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.io.Serializable;

public class PjRefInfoDTO implements Serializable{
	private String collectivite;
	private String id=null;
	private String nom=null;
	private String support=null;
	
	public PjRefInfoDTO(){
		super();
	}
	
	/**
	 * Calls the no-argument constructor, then sets all four fields; the no-argument form leaves
	 * them all null.
	 */
	public PjRefInfoDTO(String collectivite, String id, String nom,
			String support) {
		this();
		this.collectivite = collectivite;
		this.id = id;
		this.nom = nom;
		this.support = support;
	}

	public String getCollectivite() {
		return collectivite;
	}
	public void setCollectivite(String collectivite) {
		this.collectivite = collectivite;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getNom() {
		return nom;
	}
	public void setNom(String nom) {
		this.nom = nom;
	}
	public String getSupport() {
		return support;
	}
	public void setSupport(String support) {
		this.support = support;
	}
	
	
}

/*
 * Node of an export tree: each element holds fields (champs) and child elements, and addChamp and
 * addEnfant point the added item back to this element as parent. Queries walk the tree depth
 * first, own fields before children.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ExportElementDTO implements Serializable{

	private String id=null;
	private String libelle=null;
	private ExportElementDTO parent=null;
	private List<ExportChampDTO> champs=null;
	private List<ExportElementDTO> enfants=null;
	
	
	/**
	 * Both lists start empty, so the add methods and the loops below need no null checks.
	 */
	public ExportElementDTO(){
		champs=new ArrayList<ExportChampDTO>();
		enfants=new ArrayList<ExportElementDTO>();
	}
	
	
	
	
	public ExportElementDTO(String id, String libelle) {
		this();
		this.id = id;
		this.libelle = libelle;
	}




	public List<ExportChampDTO> getChamps() {
		return champs;
	}
	/**
	 * Replaces the list without setting the parent of its fields, unlike addChamp.
	 */
	public void setChamps(List<ExportChampDTO> champs) {
		this.champs = champs;
	}
	public List<ExportElementDTO> getEnfants() {
		return enfants;
	}
	public void setEnfants(List<ExportElementDTO> enfants) {
		this.enfants = enfants;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public void addChamp(ExportChampDTO champ){
		champs.add(champ);
		champ.setParent(this);
	}
	public void addEnfant(ExportElementDTO enfant){
		enfants.add(enfant);
		enfant.setParent(this);
	}




	public String getLibelle() {
		return libelle;
	}




	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}




	public ExportElementDTO getParent() {
		return parent;
	}




	public void setParent(ExportElementDTO parent) {
		this.parent = parent;
	}




	/**
	 * Returns true as soon as this element or any descendant has a selected field, checking own
	 * fields first and then children in list order.
	 */
	public boolean hasChampSelected() {
		boolean ret = hasOwnChampSelected();
		if(!ret){
			for(ExportElementDTO el:getEnfants()){
				if(el.hasChampSelected()){
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	
	private boolean hasOwnChampSelected(){
		boolean ret = false;
		for(ExportChampDTO champ : getChamps()){
			if(champ.isSelectionne()){
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Each element decides from its own fields only. For example, a parent with no selected field
	 * gets no identifier selected even when a child has one, while that child still gets its own
	 * identifiers selected.
	 */
	public void ensureKeysSelected(){
		if(hasOwnChampSelected())
			selectKeys();
		for(ExportElementDTO el:getEnfants()){
			el.ensureKeysSelected();
		}
	}
	
	private void selectKeys(){
		for(ExportChampDTO champ : getChamps()){
			if(champ.isIdentifiant())
				champ.setSelectionne(true);
		}
	}
	
	/**
	 * Returns the first field whose id equals the given one, or null when none matches.
	 */
	public ExportChampDTO getChampById(String id){
		ExportChampDTO ret=null;
		for(ExportChampDTO champ:getChamps()){
			if(champ.getId().equals(id)){
				ret=champ;
				break;
			}
		}
		return ret;
	}
	
}

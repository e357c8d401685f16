/*
 * Holds one collectivite tree: a document id, a label, parent models kept in the order they were
 * added and read back by index, and an optional list of special key definitions.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.io.Serializable;
import java.util.ArrayList;

public class CollectiviteTreeDTO implements Serializable {

	private String documentId;
	
	private ArrayList<ParentCollectiviteDTO> parentModels = new ArrayList<ParentCollectiviteDTO>();
	private String libelleCollectivite;
		
	/**
	 * Stays null until the first addSpecialKey call creates it, so getSpecialKeys returns null
	 * while no key has been added.
	 */
	private ArrayList<SpecialKeyDefDTO> specialKeys;


	/**
	 * @return the documentId
	 */ 
	public String getDocumentId() {
		return documentId;
	}

	/**
	 * @param documentId the documentId to set
	 */
	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}	
	

	public int getCollectivitesParentModelCount(){
		return parentModels.size();
	}
	
	/**
	 * Throws IndexOutOfBoundsException unless i is between 0 and
	 * getCollectivitesParentModelCount() minus one.
	 */
	public ParentCollectiviteDTO getParentModel(int i){
		
		return parentModels.get(i);
	}
	
	public void addParentCollectivite(ParentCollectiviteDTO pc){
		parentModels.add(pc);
	}

	public String getLibelleCollectivite() {
		return libelleCollectivite;
	}

	public void setLibelleCollectivite(String libelleCollectivite) {
		this.libelleCollectivite = libelleCollectivite;
	}

	public ArrayList<SpecialKeyDefDTO> getSpecialKeys() {
		return specialKeys;
	}
	
	public void addSpecialKey(SpecialKeyDefDTO sk){
		if (specialKeys==null){
			specialKeys = new ArrayList<SpecialKeyDefDTO>();
		}
		this.specialKeys.add(sk);
	}

}

/*
 * Describes an export model by id, code and label, optionally tied to a document id and an etat
 * id, and carries the root element of its export tree. The five-argument constructor chains to the
 * three-argument one before setting docId and etatId.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.io.Serializable;

public class ExportModelDTO implements Serializable{

	private String docId=null;
	private String etatId=null;
	private String id=null;
	private String code=null;
	private String libelle=null;
	/**
	 * Root of the export element tree. No constructor sets it, so it stays null until setElement
	 * is called.
	 */
	private ExportElementDTO element=null;
	
	
	public ExportModelDTO(){
		
	}
	
	



	public ExportModelDTO(String id, String code, String libelle) {
		this();
		this.id = id;
		this.code = code;
		this.libelle = libelle;
	}




	public ExportModelDTO(String docId, String etatId, String id, String code,
			String libelle) {
		this(id,code,libelle);
		this.docId = docId;
		this.etatId = etatId;
	}





	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getDocId() {
		return docId;
	}
	public void setDocId(String docId) {
		this.docId = docId;
	}
	public ExportElementDTO getElement() {
		return element;
	}
	public void setElement(ExportElementDTO element) {
		this.element = element;
	}
	public String getEtatId() {
		return etatId;
	}
	public void setEtatId(String etatId) {
		this.etatId = etatId;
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
}

/*
 * Collects documents in insertion order; getDocuments returns the stored list itself, so changes
 * made through it show here.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.io.Serializable;
import java.util.ArrayList;

public class DocumentsDTO implements Serializable {

	private ArrayList<DocumentDTO> documents = new ArrayList<DocumentDTO>();

	public void addDocument(DocumentDTO doc){
		documents.add(doc);
	}
	
	public ArrayList<DocumentDTO> getDocuments(){
		return documents;
	}
}

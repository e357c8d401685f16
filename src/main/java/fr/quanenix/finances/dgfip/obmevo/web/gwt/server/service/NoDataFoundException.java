/*
 * Unchecked exception that carries the id of a document model, read back when the failure is
 * reported.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.server.service;

public class NoDataFoundException extends RuntimeException {

	private String documentId;
	
	public NoDataFoundException(String documentId){
		this.documentId = documentId;
	}

	public String getDocumentId() {
		return documentId;
	}
	
}

/*
 * Holds a search result as an XML string with its pagination info and total result count; toString
 * returns the XML, so it returns null until setXml is called.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.io.Serializable;

public class SearchResultDTO implements Serializable {

	/** du xml */
	private String xml;
	
	/** La pagination */
	private PaginationInfoDTO PaginationInfo;
	
	/** Le nombre total de résultats */
	private int countAll;
	
	public SearchResultDTO() {
		
	}
	
	public String getXml() {
		return xml;
	}
	
	public void setXml(String xml) {
		this.xml = xml;
	}
	
	public PaginationInfoDTO getPaginationInfo() {
		return PaginationInfo;
	}

	public void setPaginationInfo(PaginationInfoDTO paginationInfo) {
		this.PaginationInfo = paginationInfo;
	}

	public int getCountAll() {
		return countAll;
	}

	public void setCountAll(int countAll) {
		this.countAll = countAll;
	}

	public String toString() {
		return xml;
	}
}

/*
 * Mutable page position of a search result, exposed to PaginationWidget through its PaginationInfo
 * interface. Because the current page counts from 0, the last valid page is pageCount - 1.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.io.Serializable;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.PaginationWidget;

/**
 * Page courante (a partir de 0) et nombre de pages d'un resultat de recherche.
 */
public class PaginationInfoDTO implements Serializable, PaginationWidget.PaginationInfo {

	/**
	 * Zero-based: a new instance starts on the first page, with a pageCount of 0.
	 */
	private int currentPageNumber;
	private int pageCount;

	public PaginationInfoDTO() {
	}

	public int getCurrentPageNumber() {
		return currentPageNumber;
	}

	public void setCurrentPageNumber(int currentPageNumber) {
		this.currentPageNumber = currentPageNumber;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
}

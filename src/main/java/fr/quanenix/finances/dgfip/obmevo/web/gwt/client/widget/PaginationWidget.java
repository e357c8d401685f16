/*
 * Page navigator with first, previous, next and last images and a page drop-down. It never changes
 * page itself: clicks and selections only send page requests, carrying a zero-based page number,
 * to the registered listeners. The display follows whatever PaginationInfo the owner next passes
 * to setPaginationInfo, which calls update to rebuild the labels and drop-down. Until then, or
 * when the page count is zero, the drop-down is empty and disabled and the arrows send nothing.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget;

import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.Widget;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.utils.GWTUtils;

import java.util.ArrayList;
import java.util.EventListener;

public class PaginationWidget extends Composite {

	private HorizontalPanel horizontalPanel;
	private PaginationInfo paginationInfo;
	
	private Image firstButton;
	private Image previousButton;
	private Image nextButton;
	private Image lastButton;
	private ListBox lb;
	private HTML label1;
	private HTML label2;
	private ChangePageRequestListenerCollection changePageRequestListenerCollection = new ChangePageRequestListenerCollection();

	
	public PaginationWidget() {
		
		horizontalPanel = new HorizontalPanel();
		
		this.firstButton = new Image(GWTUtils.getContextPath() + "/img/first-page.gif");
		// The title text goes through an HTML widget so the browser parses its entity references
		// before the result is used as the tooltip.
		this.firstButton.setTitle(new HTML("Premi&egrave;re page").getHTML());
		
		this.previousButton = new Image(GWTUtils.getContextPath() + "/img/previous-page.gif");
		this.previousButton.setTitle(new HTML("Page pr&eacute;c&eacute;dente").getHTML());
		
		this.nextButton = new Image(GWTUtils.getContextPath() + "/img/next-page.gif");
		this.nextButton.setTitle(new HTML("Page suivante").getHTML());
		
		this.lastButton = new Image(GWTUtils.getContextPath() + "/img/last-page.gif");
		this.lastButton.setTitle(new HTML("Derni&egrave;re page").getHTML());
		
		horizontalPanel.add(firstButton);
		horizontalPanel.add(new HTML("&nbsp;"));
		horizontalPanel.add(previousButton);
	
		horizontalPanel.getElement().setId("PageNavigation");
		
		label1 = new HTML("&nbsp;");
		horizontalPanel.add(label1);
		
		horizontalPanel.add(lb = new ListBox());
		
		label2 = new HTML("&nbsp;");
		horizontalPanel.add(label2);
		
		horizontalPanel.add(nextButton);
		horizontalPanel.add(new HTML("&nbsp;"));
		horizontalPanel.add(lastButton);
		
		// va mettre à jour le combo-box..
		this.update();
		
		
		// Listeners are attached after the first update, which has no PaginationInfo yet and so
		// blanks the labels and disables the drop-down.
		firstButton.addClickListener(
			new ClickListener() {
                public void onClick(Widget sender) {
                    // The first page is page 0. The hasPrevious guard means nothing is sent when
                    // already on it or when no info is set.
                    if (PaginationWidget.this.hasPrevious()) {                    
                    	PaginationWidget.this.changePageRequestListenerCollection
                    		.fireChangePageRequest(PaginationWidget.this,  0);
                    }
                }
            });
		
                
		previousButton.addClickListener(
			new ClickListener() {
                public void onClick(Widget sender) {
                    if (PaginationWidget.this.hasPrevious()) {                    
                    	PaginationWidget.this.changePageRequestListenerCollection
                    		.fireChangePageRequest(PaginationWidget.this, PaginationWidget.this.paginationInfo.getCurrentPageNumber() - 1);
                    }
                }
            });
		
		nextButton.addClickListener(
				new ClickListener() {
                    public void onClick(Widget sender) {
                        // Guarded like the previous button, so a request never goes past the last
                        // page.
                        if (PaginationWidget.this.hasNext()) {                    
                        	PaginationWidget.this.changePageRequestListenerCollection
                        		.fireChangePageRequest(PaginationWidget.this, PaginationWidget.this.paginationInfo.getCurrentPageNumber() + 1);
                        }
                    }
                });
		
		lastButton.addClickListener(
				new ClickListener() {
                    public void onClick(Widget sender) {
                        // Pages are numbered from zero, so the last one is getPageCount() - 1; for
                        // example, with 5 pages this requests page 4.
                        if (PaginationWidget.this.hasNext()) {                    
                        	PaginationWidget.this.changePageRequestListenerCollection
                        		.fireChangePageRequest(PaginationWidget.this, PaginationWidget.this.paginationInfo.getPageCount()-1);
                        }
                    }
                });
		
		lb.addChangeListener(
			new ChangeListener() {
				@Override
				public void onChange(Widget sender) {

					// Items are added in page order, so the selected index is itself the
					// zero-based page number.
					int index = lb.getSelectedIndex();
                        
                    PaginationWidget.this.changePageRequestListenerCollection
						.fireChangePageRequest(PaginationWidget.this, index);                    
				}
				
			});

		this.initWidget(horizontalPanel);
		
	}
	
	/**
	 * Rebuilds the drop-down from scratch each time, so it is also the refresh to call after a
	 * page request has been handled.
	 */
	public void setPaginationInfo(PaginationInfo paginationInfo) {
		this.paginationInfo = paginationInfo;
		this.update();
	}
	
	public void addChangePageRequestListener(ChangePageRequestListener changePageRequestListener) {
		changePageRequestListenerCollection.add(changePageRequestListener);
	}

	/**
	 *  Mette à jour la combo box..
	 */
	private void update() {
		
		// Null info or zero pages, as with emptyPage, shows no pagination.
		if (paginationInfo != null && paginationInfo.getPageCount() > 0) {

			label1.setHTML("&nbsp;Page&nbsp;");
			label2.setHTML("&nbsp;/&nbsp;"+paginationInfo.getPageCount()+"&nbsp;");
			lb.clear();
			for(int i = 0; i < paginationInfo.getPageCount(); i++) {
				// Labels are one-based and values zero-based: for 3 pages the items read 1, 2, 3
				// with values 0, 1, 2, and label2 shows / 3.
				lb.addItem(Integer.toString(i+1), Integer.toString(i));
			}
			// The current page number has to be within 0..pageCount-1 for the matching item to be
			// selected.
			lb.setSelectedIndex(paginationInfo.getCurrentPageNumber());
			lb.setEnabled(true);
		}
		else {
			
			// pas de pagination		
			label1.setHTML("&nbsp;");
			label2.setHTML("&nbsp;");
			lb.clear();
			lb.setEnabled(false);
			
		}

	}
	
	/**
	 * True only when a page follows: with 3 pages, current page 1 gives 1 < 2, which is true, and
	 * current page 2 gives false. For emptyPage, -1 < -1 is false.
	 */
	private boolean hasNext() {
		return paginationInfo != null &&
			paginationInfo.getCurrentPageNumber() < paginationInfo.getPageCount() - 1;		
	}

	/**
	 * For emptyPage, the current page of -1 makes this false too.
	 */
	private boolean hasPrevious() {
		return paginationInfo != null &&
			paginationInfo.getCurrentPageNumber() > 0;
	}

	/**
	 * Listeners are called in the order they were added, and one added twice is called twice.
	 */
	private static class ChangePageRequestListenerCollection extends ArrayList<ChangePageRequestListener> {
		
		public void fireChangePageRequest(PaginationWidget sender, int requestedPageNumber) {
			for (ChangePageRequestListener listener : this) {
				listener.onChangePageRequest(sender, requestedPageNumber);
			}
		}
		
	}
	
	public interface PaginationInfo {
		
		/**
		 * Shared placeholder with no pages and current page -1, for which update disables the
		 * drop-down and both hasNext and hasPrevious return false.
		 */
		public static final PaginationInfo emptyPage = new PaginationInfo() {
			
			public int getPageCount() {
				return 0;
			}
			
			public int getCurrentPageNumber() {
				return -1;
			}

		};
		
		int getPageCount();
		
		int getCurrentPageNumber();
		
	}
	
	public interface ChangePageRequestListener extends EventListener {
		
		/**
		 * requestedPageNumber is zero-based.
		 */
		void onChangePageRequest(PaginationWidget sender, int requestedPageNumber);

	}
	
}

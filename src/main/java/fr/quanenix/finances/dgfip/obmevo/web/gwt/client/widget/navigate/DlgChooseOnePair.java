/*
 * A modal pick-list that shows code/label pairs in a two-column table under a fixed header and
 * reports the row the user clicks. setItems fills the table and stores each row's id and label as
 * a "code" attribute on that row's two cell widgets. Any cell click reads both attributes back
 * into a new LabelValueDTO, passes it to every registered SelectListener, then hides the dialog.
 * The cancel button only hides the dialog, so listeners are not told about it. Listeners must be
 * added before the user clicks to receive the choice.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.navigate;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SourcesTableEvents;
import com.google.gwt.user.client.ui.TableListener;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.LabelValueDTO;

import java.util.ArrayList;
import java.util.List;

public class DlgChooseOnePair
extends DialogBox
implements TableListener
{
  
  private FlexTable itemContainer;
  private SelectListenerCollection selectListeners;
  
  public DlgChooseOnePair(String title)
  {
    super();
    
    setText(title);
    selectListeners = new SelectListenerCollection();
    
    VerticalPanel mainPanel = new VerticalPanel();
    
    // The header is a separate Grid outside the scroll panel, so it stays visible while the rows
    // scroll; its 50% column widths match the 50% widths set on each item row so the columns line
    // up.
    Grid header = new Grid(1, 2);
    header.setWidth("100%");
    header.setCellSpacing(0);
    header.setStyleName("table-collapsed");
    header.setWidget(0, 0, new InlineHTML("Code"));
    header.setWidget(0, 1, new InlineHTML("Libell&eacute;"));
    HTMLTable.CellFormatter cf = header.getCellFormatter();
    cf.setAlignment(0, 0, 
        HasHorizontalAlignment.ALIGN_CENTER, 
        HasVerticalAlignment.ALIGN_MIDDLE);
    cf.setWidth(0, 0, "50%");
    cf.setStyleName(0, 0, "cell-header");
    cf.setAlignment(0, 1, 
        HasHorizontalAlignment.ALIGN_CENTER, 
        HasVerticalAlignment.ALIGN_MIDDLE);
    cf.setStyleName(0, 1, "cell-header");
    cf.setWidth(0, 1, "50%");
    
    mainPanel.add(header);
    
    ScrollPanel scrollPanel = new ScrollPanel();
    scrollPanel.setSize("350", "200");
      
    itemContainer = new FlexTable();
    itemContainer.setWidth("100%");
    itemContainer.addTableListener(this);
    itemContainer.setStyleName("table-collapsed");
    itemContainer.setCellSpacing(0);
    
    scrollPanel.add(itemContainer);
    
    mainPanel.add(scrollPanel);

    // VerticalPanel applies this alignment only to widgets added afterwards, so just the button
    // panel is right-aligned.
    mainPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
    mainPanel.add(createButtonsPanel());
    
    setWidget(mainPanel);
  }

  public void addSelectListener(SelectListener selectListener) {
    selectListeners.add(selectListener);
  }
  
  /**
   * Constructs and returns the horizontal panel holding the cancel button.
   * 
   * @return the button panel
   */
  private Widget createButtonsPanel()
  {
    HorizontalPanel horizontalPanel = new HorizontalPanel();
    
    Button cancelButton = new Button();
    cancelButton.setText("Annuler");
    cancelButton.addClickListener(new ClickListener(){
      public void onClick(Widget sender) {
        cancel();
      }});
    horizontalPanel.add(cancelButton);
    
    return horizontalPanel;
  }
  
  private void cancel() {
    hide();
  }
  
  public void setItems(List<? extends LabelValueDTO> items) {
    // Clearing first makes repeated calls replace the list instead of appending to it.
    itemContainer.removeAllRows();
    for(LabelValueDTO item : items) {
      // After clearing, the row count is the next free index, so the first item lands in row 0 and
      // the third in row 2.
      int row = itemContainer.getRowCount();
      itemContainer.insertRow(row);
      itemContainer.addCell(row);
      itemContainer.addCell(row);
      HTMLTable.CellFormatter cf = itemContainer.getCellFormatter();
      cf.setStyleName(row, 0, "clickable-cell");
      cf.setWidth(row, 0, "50%");
      cf.setWidth(row, 1, "50%");
      cf.setStyleName(row, 1, "clickable-cell");
      itemContainer.setWidget(row, 0, new InlineLabel(item.getId()));
      itemContainer.setWidget(row, 1, new InlineLabel(item.getLibelle()));
      // The click handler rebuilds the selection from these attributes rather than from the label
      // text: column 0 holds the id and column 1 holds the label, both under the attribute name
      // "code".
      itemContainer.getWidget(row, 0).getElement().setAttribute("code", item.getId());
      itemContainer.getWidget(row, 1).getElement().setAttribute("code", item.getLibelle());
    }
  }
  
  @Override
  public void onCellClicked(SourcesTableEvents sender, int row, int cell) {
    // The clicked cell index is ignored, so clicking either column of a row gives the same pair:
    // the first argument comes from column 0, the second from column 1.
    selectListeners.fireSelect(new LabelValueDTO(
        itemContainer.getWidget(row, 0).getElement().getAttribute("code"), 
        itemContainer.getWidget(row, 1).getElement().getAttribute("code")));
    // Listeners run before the dialog hides.
    hide();
  }

  
  public static class SelectListenerCollection
  extends ArrayList<SelectListener>
  {
    /**
     * Listeners are called in the order they were added, and one added twice is called twice.
     */
    public void fireSelect(Object selectedItem) {
      for(SelectListener listener : this) {
        listener.onSelect(selectedItem);
      }
    }
  }
  
  public interface SelectListener {
    public void onSelect(Object selectedItem);
  }

}

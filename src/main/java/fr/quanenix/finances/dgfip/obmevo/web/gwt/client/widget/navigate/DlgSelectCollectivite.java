/*
 * A navigation-target dialog for choosing a collectivité. On OK it checks that every list box has
 * a selection, focusing the first empty one and stopping there. Otherwise it passes the chosen
 * collectivité's value and visible text to the ColAndBudListener and closes.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.navigate;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.ListBox;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.LabelValueDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search.ColAndBudListener;

public class DlgSelectCollectivite extends DlgSelectNavigationTarget {
  
  
  protected ColAndBudListener listener;

  
  public DlgSelectCollectivite(String documentId, ColAndBudListener listener) {
    super(documentId);
    this.listener = listener;
  }

  public boolean shouldIncludeBudgetSK() {
    return false;
  }
  
  public void pbOkClicked() {
    for(ListBox cbx : listBoxes) {
      if(cbx.getSelectedIndex() < 0) {
        Window.alert("Vous devez renseigner cette valeur.");
        cbx.setFocus(true);
        return;
      }
    }
    // The value of the selected entry becomes the first field and its displayed text the second;
    // the check above ensures the index is not negative.
    LabelValueDTO coll = new LabelValueDTO(cbxCollectivite.getValue(cbxCollectivite.getSelectedIndex()), cbxCollectivite.getItemText(cbxCollectivite.getSelectedIndex()));
    listener.setCollectivite(coll);
    hide();
  }
  
  public String getDialogTitle() {
    return "Choisir une collectivit&eacute;";
  }

}

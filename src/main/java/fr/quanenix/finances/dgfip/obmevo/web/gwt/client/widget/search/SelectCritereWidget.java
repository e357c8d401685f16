package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search;

import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.Widget;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.CritereTypeDTO;

import java.util.List;

/**
 * Liste des types de critere d'une ligne de recherche. Une liste fixe (critere obligatoire) ne peut
 * pas etre changee.
 */
public class SelectCritereWidget extends Composite {

	private List<CritereTypeDTO> types;
	private ListBox listBox = new ListBox();

	public SelectCritereWidget(List<CritereTypeDTO> types, boolean fixed) {
		this.types = types;
		for (CritereTypeDTO type : types) {
			listBox.addItem(type.getLibelle(), type.getId());
		}
		listBox.setEnabled(!fixed);
		initWidget(listBox);
	}

	public CritereTypeDTO getSelectedCritere() {
		int index = listBox.getSelectedIndex();
		return index >= 0 ? types.get(index) : null;
	}

	public void setSelectedCritere(CritereTypeDTO critere) {
		for (int i = 0; i < types.size(); i++) {
			if (types.get(i).getId().equals(critere.getId())) {
				listBox.setSelectedIndex(i);
				break;
			}
		}
	}

	/**
	 * Le listener recoit ce widget comme emetteur, et non la liste interne, pour que la table des
	 * criteres retrouve la ligne.
	 */
	public void addChangeListener(final ChangeListener changeListener) {
		listBox.addChangeListener(new ChangeListener() {
			public void onChange(Widget sender) {
				changeListener.onChange(SelectCritereWidget.this);
			}
		});
	}
}

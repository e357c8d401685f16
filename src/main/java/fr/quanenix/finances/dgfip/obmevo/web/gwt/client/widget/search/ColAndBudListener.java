/*
 * Callback through which a chooser receives the collectivité picked elsewhere, as a LabelValueDTO.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.LabelValueDTO;

public interface ColAndBudListener {
	/**
	 * Choix de la collectivite.
	 */
	void setCollectivite(LabelValueDTO collectivite);
}

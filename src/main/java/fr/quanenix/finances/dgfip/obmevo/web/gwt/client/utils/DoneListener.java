package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.utils;

import com.google.gwt.user.client.ui.Widget;

/**
 * Prevenu quand un widget a fini de s'initialiser.
 */
public interface DoneListener {

	void done(Widget w);
}

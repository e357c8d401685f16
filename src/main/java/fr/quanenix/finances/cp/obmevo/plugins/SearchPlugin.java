package fr.quanenix.finances.cp.obmevo.plugins;

import fr.quanenix.finances.cp.obmevo.ui.search.SearchWindow;
import fr.quanenix.finances.cp.utils.ui.InterruptibleInfiniteGlassPane;
import fr.quanenix.finances.dgfip.obmevo.data.DataResultSet;

import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;

import org.jdesktop.swingworker.SwingWorker;

/**
 * Plug-in de recherche du poste de travail, créé sans argument. La fenêtre de recherche lui donne
 * ses paramètres puis le lance en tâche de fond (execute()) : doInBackground() fait la recherche,
 * done() (fil de l'interface) montre le résultat, en général par un ResultDisplayerThread.
 */
public abstract class SearchPlugin extends fr.quanenix.finances.dgfip.obmevo.plugins.SearchPlugin {

	private int start;
	private SearchWindow searchWindow;

	private final SwingWorker<DataResultSet, Object> worker = new SwingWorker<DataResultSet, Object>() {
		@Override
		protected DataResultSet doInBackground() throws Exception {
			return SearchPlugin.this.doInBackground();
		}

		@Override
		protected void done() {
			SearchPlugin.this.done();
		}
	};

	public SearchPlugin() {
		super(null);
	}

	/** la recherche, en tâche de fond */
	protected abstract DataResultSet doInBackground() throws Exception;

	/** fin de la recherche, dans le fil de l'interface */
	protected void done() {
	}

	/** la recherche faite dans le fil courant */
	@Override
	public DataResultSet getResultSet() throws Exception {
		return doInBackground();
	}

	/** lance la recherche en tâche de fond */
	public void execute() {
		worker.execute();
	}

	/** le résultat, une fois la recherche finie */
	public DataResultSet get() throws InterruptedException, ExecutionException {
		return worker.get();
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		worker.addPropertyChangeListener(listener);
	}

	public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		worker.firePropertyChange(propertyName, oldValue, newValue);
	}

	/** la page du résultat à montrer d'abord */
	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public SearchWindow getSearchWindow() {
		return searchWindow;
	}

	public void setSearchWindow(SearchWindow searchWindow) {
		this.searchWindow = searchWindow;
	}

	/** la fenêtre qui porte la fenêtre de recherche (pour les messages) */
	public Window getOwner() {
		return searchWindow == null ? null : SwingUtilities.getWindowAncestor(searchWindow);
	}

	/** montre ou ôte le voile d'attente de la fenêtre de recherche (son bouton annule la recherche) */
	public void setProgressVisible(boolean visible) {
		if (searchWindow == null) {
			return;
		}
		InterruptibleInfiniteGlassPane glass = (InterruptibleInfiniteGlassPane) searchWindow.getGlassPane();
		if (visible) {
			glass.setVisible(worker);
		} else {
			glass.setVisible(false);
		}
	}

	/**
	 * Traduit l'opérateur d'un critère texte et sa valeur en fin de condition SQL :
	 * xem:StringEquals 'a' donne = 'a', starts-with donne LIKE 'a%', contains LIKE '%a%',
	 * xem:ends-with LIKE '%a', xem:StringIsNull IS NULL, xem:StringIsNotNull IS NOT NULL ; un
	 * opérateur infixe (=, <...) est gardé devant la valeur.
	 */
	protected String convertOpString(String op, String value) {
		String v = value.replace("\\", "\\\\").replace("'", "''");
		if (op == null || "xem:StringEquals".equals(op)) {
			return "= '" + v + "'";
		} else if ("starts-with".equals(op)) {
			return "LIKE '" + v + "%'";
		} else if ("contains".equals(op)) {
			return "LIKE '%" + v + "%'";
		} else if ("xem:ends-with".equals(op)) {
			return "LIKE '%" + v + "'";
		} else if ("xem:StringIsNull".equals(op)) {
			return "IS NULL";
		} else if ("xem:StringIsNotNull".equals(op)) {
			return "IS NOT NULL";
		}
		return op + " '" + v + "'";
	}
}

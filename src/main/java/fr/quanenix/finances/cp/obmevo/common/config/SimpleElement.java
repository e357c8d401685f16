package fr.quanenix.finances.cp.obmevo.common.config;

/**
 * Lien d'un élément vers son parent ou vers un de ses sous-éléments : l'id de l'autre élément et
 * le chemin XPath relatif qui y mène ("..", "n:Ligne"). pseudoCompletePath est le chemin calculé
 * par l'export depuis l'élément exporté.
 */
public class SimpleElement {

	private final String element;
	private final String path;
	private String pseudoCompletePath;

	public SimpleElement (String element, String path) {
		this.element = element;
		this.path = path;
	}

	public String getElement () {
		return element;
	}

	public String getPath () {
		return path;
	}

	public String getPseudoCompletePath () {
		return pseudoCompletePath;
	}

	public void setPseudoCompletePath (String pseudoCompletePath) {
		this.pseudoCompletePath = pseudoCompletePath;
	}
}

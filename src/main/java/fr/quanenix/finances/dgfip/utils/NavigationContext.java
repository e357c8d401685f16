package fr.quanenix.finances.dgfip.utils;

import java.util.Properties;

/**
 * Position de la navigation dans les documents : document, état, élément, collectivité, budget,
 * clés spéciales et chemin XPath du document affiché, avec la dernière destination atteinte.
 */
public class NavigationContext implements Cloneable {

	private String docId;
	private String etatId;
	private String elementId;
	private String collectivite;
	private String budget;
	private String sp1;
	private String sp2;
	private String sp3;
	private String path;
	private Dest lastDestination;

	/**
	 * Complète le contexte avec les paramètres de la requête qui ne sont pas des paramètres connus :
	 * "sp3" donne la troisième clé spéciale et chaque %nom% du chemin est remplacé par la valeur du
	 * paramètre nom.
	 */
	public void configXPath(Properties parameters) {
		sp3 = parameters.getProperty("sp3", sp3);
		if (path != null) {
			for (String name : parameters.stringPropertyNames()) {
				path = path.replace("%" + name + "%", parameters.getProperty(name));
			}
		}
	}

	@Override
	public NavigationContext clone() {
		try {
			return (NavigationContext) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getDocId() {
		return docId;
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}

	public String getEtatId() {
		return etatId;
	}

	public void setEtatId(String etatId) {
		this.etatId = etatId;
	}

	public String getElementId() {
		return elementId;
	}

	public void setElementId(String elementId) {
		this.elementId = elementId;
	}

	public String getCollectivite() {
		return collectivite;
	}

	public void setCollectivite(String collectivite) {
		this.collectivite = collectivite;
	}

	public String getBudget() {
		return budget;
	}

	public void setBudget(String budget) {
		this.budget = budget;
	}

	public String getSp1() {
		return sp1;
	}

	public void setSp1(String sp1) {
		this.sp1 = sp1;
	}

	public String getSp2() {
		return sp2;
	}

	public void setSp2(String sp2) {
		this.sp2 = sp2;
	}

	public String getSp3() {
		return sp3;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Dest getLastDestination() {
		return lastDestination;
	}

	public void setLastDestination(Dest lastDestination) {
		this.lastDestination = lastDestination;
	}
}

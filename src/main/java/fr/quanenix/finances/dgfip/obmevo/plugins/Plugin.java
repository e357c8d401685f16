package fr.quanenix.finances.dgfip.obmevo.plugins;

import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.EtatModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.PluginModel;
import fr.quanenix.finances.dgfip.utils.Pair;

import java.util.Hashtable;

/**
 * Ce que reçoivent les plug-ins de recherche et d'export : l'utilisateur connecté, le plug-in de
 * la définition, la collectivité, le budget, les valeurs saisies (VALEUR:id, OPERATEUR:id) et
 * l'élément concerné.
 */
public abstract class Plugin {

	private final ObmevoUser user;
	private PluginModel pluginModel;
	private Pair collectivite;
	private Pair budget;
	private Hashtable<String, String> parameters = new Hashtable<String, String>();
	private ElementModel elementModel;

	protected Plugin(ObmevoUser user) {
		this.user = user;
	}

	public ObmevoUser getUser() {
		return user;
	}

	public PluginModel getPluginModel() {
		return pluginModel;
	}

	public void setPluginModel(PluginModel pluginModel) {
		this.pluginModel = pluginModel;
	}

	public Pair getCollectivite() {
		return collectivite;
	}

	public void setCollectivite(Pair collectivite) {
		this.collectivite = collectivite;
	}

	public Pair getBudget() {
		return budget;
	}

	public void setBudget(Pair budget) {
		this.budget = budget;
	}

	/** les valeurs saisies, par nom (VALEUR:id, OPERATEUR:id) */
	public Hashtable<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Hashtable<String, String> parameters) {
		this.parameters = parameters;
	}

	public ElementModel getElementModel() {
		return elementModel;
	}

	public void setElementModel(ElementModel elementModel) {
		this.elementModel = elementModel;
	}

	public EtatModel getEtatModel() {
		return elementModel.getParent();
	}
}

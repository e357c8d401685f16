package fr.quanenix.finances.dgfip.obmevo.plugins;

import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.EtatModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.PluginModel;
import fr.quanenix.finances.dgfip.utils.Pair;

import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Plug-in d'export (type "export" de la définition du document), chargé par le nom de sa classe
 * avec l'utilisateur connecté. L'appelant lui donne le plug-in de la définition, la collectivité,
 * le budget, les valeurs saisies (VALEUR:id), l'élément recherché et le flux de sortie, puis
 * appelle computeParameters() et doExport().
 */
public abstract class ExportPlugin {

	/** suivi de l'avancement d'un export */
	public interface ProgressListener {
		/** nombre de pas attendus (0 s'il n'est pas connu) et message */
		void setProgressInfos(int max, String message);

		void pushProgress();

		void setProgressVisible(boolean visible);
	}

	private final ObmevoUser user;
	private PluginModel pluginModel;
	private Pair collectivite;
	private Pair budget;
	private Hashtable<String, String> parameters = new Hashtable<String, String>();
	private ElementModel elementModel;
	private OutputStream outputStream;
	private ProgressListener progressListener;

	public ExportPlugin(ObmevoUser user) {
		this.user = user;
	}

	/** lit les propriétés du plug-in et prépare l'export, avant getDefaultFileExtension() et doExport() */
	public abstract void computeParameters() throws Exception;

	/** l'extension du fichier produit (selon les paramètres) */
	public abstract String getDefaultFileExtension();

	/**
	 * Ecrit l'export dans le flux de sortie.
	 *
	 * @return le nombre de lignes écrites
	 */
	public abstract Long doExport() throws Exception;

	/** un pas de plus pour le suivi de l'avancement, s'il y en a un */
	protected void pushProgress() {
		if (progressListener != null) {
			progressListener.pushProgress();
		}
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

	public DocumentModel getDocumentModel() {
		return getEtatModel().getParent();
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public ProgressListener getProgressListener() {
		return progressListener;
	}

	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}
}

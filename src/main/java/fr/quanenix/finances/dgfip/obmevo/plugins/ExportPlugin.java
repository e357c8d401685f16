package fr.quanenix.finances.dgfip.obmevo.plugins;

import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;

import java.io.OutputStream;

/**
 * Plug-in d'export (type "export" de la définition du document), chargé par le nom de sa classe
 * avec l'utilisateur connecté. L'appelant lui donne le plug-in de la définition, la collectivité,
 * le budget, les valeurs saisies (VALEUR:id), l'élément recherché et le flux de sortie, puis
 * appelle computeParameters() et doExport().
 */
public abstract class ExportPlugin extends Plugin {

	/** suivi de l'avancement d'un export */
	public interface ProgressListener {
		/** nombre de pas attendus (0 s'il n'est pas connu) et message */
		void setProgressInfos(int max, String message);

		void pushProgress();

		void setProgressVisible(boolean visible);
	}

	private OutputStream outputStream;
	private ProgressListener progressListener;

	public ExportPlugin(ObmevoUser user) {
		super(user);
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

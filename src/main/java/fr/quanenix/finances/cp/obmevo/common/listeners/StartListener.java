package fr.quanenix.finances.cp.obmevo.common.listeners;

/**
 * Reçoit l'avancement du démarrage de l'application (l'écran d'accueil).
 */
public interface StartListener {

	/** message de l'étape en cours */
	public void notifyMessage(String msg);

	/** avancement, de 0 à 100 */
	public void notifyProgress(int progress);

	/** une étape de plus */
	public void pushProgress();

	/** démarrage terminé */
	public void completeProgress();
}

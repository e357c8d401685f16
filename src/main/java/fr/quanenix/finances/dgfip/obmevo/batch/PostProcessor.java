package fr.quanenix.finances.dgfip.obmevo.batch;

import fr.quanenix.finances.dgfip.obmevo.export.ExportJob;

/**
 * Traitement complémentaire d'un export terminé (classe publique avec un constructeur sans
 * argument, nommée dans la propriété post.processors du batch).
 */
public interface PostProcessor {

	/** la demande d'export dont le fichier vient d'être produit */
	public void setConfigData(ExportJob job);

	public void postProcess() throws Exception;
}

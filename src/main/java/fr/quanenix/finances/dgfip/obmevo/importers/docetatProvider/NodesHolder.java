package fr.quanenix.finances.dgfip.obmevo.importers.docetatProvider;

/**
 * Etat partagé entre le moteur d'import et l'écrivain d'un fichier pour les noeuds : le moteur en
 * donne un nouveau à chaque écrivain ; l'écrivain de base n'en lit rien, une sous-classe peut s'en
 * servir.
 */
public class NodesHolder {
}

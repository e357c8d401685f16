package fr.quanenix.finances.dgfip.obmevo.common;

/**
 * Résultat de l'import d'un fichier, rendu par les importeurs.
 */
public class FileInfo {
}

package fr.quanenix.finances.dgfip.obmevo.web.gwt.client;

/**
 * Element affichable dans une liste : identifiant, libelle et image facultative (nom de fichier
 * sous /img/).
 */
public interface Displayable {

	String getId();

	String getLibelle();

	String getResource();
}

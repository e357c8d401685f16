package fr.quanenix.finances.dgfip.obmevo.controls.core;

/**
 * Ce qu'un contrôle rend à la fin d'un élément (une anomalie).
 */
public interface ControlReturn {
}

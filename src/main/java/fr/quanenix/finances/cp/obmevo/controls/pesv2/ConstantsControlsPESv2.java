/*
 * Declares shared string constants for the expense and revenue bordereau names, which implementing
 * control classes inherit.
 */
package fr.quanenix.finances.cp.obmevo.controls.pesv2;

/**
 *
 * Constantes qui seront utilisées dans les controles.
 *
 */
public interface ConstantsControlsPESv2 {

    public static final String BORDEREAU_DEPENSE = "BordereauDepense";

    public static final String BORDEREAU_RECETTE = "BordereauRecette";



}

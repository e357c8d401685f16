package fr.quanenix.finances.cp.obmevo.tools;

/**
 * Ancien nom de la base des outils du menu Outils.
 */
public abstract class AbstractTool extends fr.quanenix.finances.dgfip.obmevo.tools.AbstractTool {
}

package fr.quanenix.finances.cp.obmevo.controls;

import fr.quanenix.finances.dgfip.obmevo.controls.core.Control;

import java.util.Vector;

/**
 * Contrôle de l'ancienne forme : endElement rend ses anomalies en Vector ; ni statut ni
 * identifiant de contrôle.
 */
public abstract class AbstractUnitControl extends Control<Vector<Anomalie>> {
}

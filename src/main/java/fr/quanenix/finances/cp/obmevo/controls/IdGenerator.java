package fr.quanenix.finances.cp.obmevo.controls;

/**
 * Identifiants uniques des anomalies des contrôles de l'ancienne forme.
 */
public final class IdGenerator {

	private IdGenerator() {
	}

	public static String nextId() {
		return fr.quanenix.finances.dgfip.obmevo.controls.core.IdGenerator.nextId();
	}
}

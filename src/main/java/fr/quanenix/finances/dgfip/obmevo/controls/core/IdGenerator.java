/*
 * Issues anomaly ids from one shared generator; nextId is synchronized, so concurrent calls never
 * overlap.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.core;

import fr.quanenix.finances.dgfip.obmevo.controls.core.processors.impl.TstampIPUniqueId;

/**
 * Identifiants uniques des anomalies.
 */
public final class IdGenerator {

	private static final TstampIPUniqueId GENERATOR = new TstampIPUniqueId();

	private IdGenerator() {
	}

	public static synchronized String nextId() {
		return GENERATOR.generateId();
	}
}

/*
 * Produces identifier strings, and IdGeneratorProcessor instantiates the implementation named by
 * its parameter.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.core.processors.impl;

public interface IdGenerator {

	public String generateId();
}

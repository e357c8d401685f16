/*
 * Defines the string keys for messages about disallowed roles or collectivites and the import
 * role.
 */
package org.obmevo.persist.oracle.resources;

/**
 * Les clés des messages.
 */
public interface MessageEntries {
	public static final String NOT_ALLOWED_ROLE = "not.allowed.role";
	public static final String NOT_ALLOWED_COLLECTIVITE = "not.allowed.collectivite";
	public static final String ROLE_IMPORT = "role.import";
}

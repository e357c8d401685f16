package fr.quanenix.finances.dgfip.obmevo.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Empreinte des mots de passe gardés en base : le même mot de passe donne toujours la même
 * empreinte, qui ne permet pas de le retrouver.
 */
public class Crypter {

	/** l'empreinte SHA-256 du mot de passe, en 64 chiffres hexadécimaux */
	public static String cryptPassword(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

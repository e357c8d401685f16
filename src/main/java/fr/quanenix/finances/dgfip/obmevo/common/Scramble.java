package fr.quanenix.finances.dgfip.obmevo.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Mots de passe des fichiers de configuration, gardés brouillés pour qu'ils ne s'y lisent pas
 * d'un coup d'oeil : octets UTF-8 combinés (ou exclusif) à une clé fixe, puis écrits en Base64.
 * Ce n'est pas un chiffrement.
 *
 * <pre>java fr.quanenix.finances.dgfip.obmevo.common.Scramble motDePasse</pre>
 * écrit la valeur à mettre dans la configuration.
 */
public class Scramble {

	private static final byte[] KEY = "obmevo-config".getBytes(StandardCharsets.US_ASCII);

	public static String scramblePassword(String password) {
		return Base64.getEncoder().encodeToString(xor(password.getBytes(StandardCharsets.UTF_8)));
	}

	public static String unScramblePassword(String scrambled) {
		return new String(xor(Base64.getDecoder().decode(scrambled)), StandardCharsets.UTF_8);
	}

	private static byte[] xor(byte[] data) {
		byte[] ret = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			ret[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
		}
		return ret;
	}

	public static void main(String[] args) {
		System.out.println(scramblePassword(args[0]));
	}
}

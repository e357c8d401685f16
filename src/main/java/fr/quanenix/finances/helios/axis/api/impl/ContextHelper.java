package fr.quanenix.finances.helios.axis.api.impl;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import fr.quanenix.finances.helios.axis.api.algorithms.Algorithm;
import fr.quanenix.finances.helios.axis.api.algorithms.impl.RSAandAES;

/**
 * Passage d'un contexte à sa forme transmise et retour : les jetons (version, expiration,
 * requête) séparés par {@link #SEPARATOR}, chiffrés (RSA + AES) puis encodés en Base64
 * utilisable dans une URL. Le déchiffrement suppose {@link RSAandAES#initServer(String)}.
 */
public class ContextHelper {

	/** transformations appliquées, dans l'ordre */
	public enum METHODS {
		CRYPT, BASE64
	}

	/** jetons du contexte, dans l'ordre */
	public enum TOKEN {
		VERSION, EXPIRY, QUERY
	}

	public static final String SEPARATOR = "\n";

	private static Algorithm algorithm() {
		return RSAandAES.getInstance();
	}

	public static String toString(Context ctx) {
		String plain = ctx.getVersion() + SEPARATOR + ctx.getExpiry() + SEPARATOR + ctx.getAtlasQuery();
		try {
			byte[] crypted = algorithm().crypt(plain.getBytes(StandardCharsets.UTF_8));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(crypted);
		} catch (Exception e) {
			throw new RuntimeException("Unable to crypt context", e);
		}
	}

	public static Context fromString(String crypted) throws Exception {
		byte[] plain = algorithm().decrypt(Base64.getUrlDecoder().decode(crypted));
		String[] tokens = new String(plain, StandardCharsets.UTF_8).split(SEPARATOR, TOKEN.values().length);
		if (tokens.length != TOKEN.values().length) {
			throw new IllegalArgumentException("Invalid context");
		}
		return new Context(tokens[TOKEN.VERSION.ordinal()], Long.parseLong(tokens[TOKEN.EXPIRY.ordinal()]),
				tokens[TOKEN.QUERY.ordinal()]);
	}
}

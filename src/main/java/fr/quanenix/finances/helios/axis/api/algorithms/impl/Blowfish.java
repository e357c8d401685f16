/*
 * Encrypts and decrypts with the JCE Blowfish cipher under the key in KEY; both directions go
 * through process, and params is ignored.
 */
package fr.quanenix.finances.helios.axis.api.algorithms.impl;

import fr.quanenix.finances.helios.axis.api.algorithms.Algorithm;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@Deprecated
public class Blowfish implements Algorithm {
	
	private static Algorithm instance = new Blowfish();	
	public static Algorithm getInstance() { return instance; }
	
	private static final String METHOD = "Blowfish";
	private static final String KEY = "PLACEHOLDER_BLOWFISH_KEY";
	
	/** Cryptage des datas **/
	public byte[] crypt(byte[] data, Object... params) throws Exception {
		return process(Cipher.ENCRYPT_MODE, data);
	}
	
	/**  Decryptage des datas **/
	public byte[] decrypt(byte[] data, Object... params) throws Exception {
		return process(Cipher.DECRYPT_MODE, data);
	}
	
	private byte[] process(int mode, byte[] data) throws Exception {
		
		// A new key and Cipher are built on every call, so no state carries over between calls;
		// the key bytes follow the platform default charset.
		Key clef = new SecretKeySpec(KEY.getBytes(), METHOD);
		// Naming only the algorithm leaves mode and padding to the provider's defaults.
		Cipher cipher = Cipher.getInstance(METHOD);
		cipher.init(mode, clef);
        byte[] cipherBytes = cipher.doFinal(data);

        return cipherBytes;
	}
}

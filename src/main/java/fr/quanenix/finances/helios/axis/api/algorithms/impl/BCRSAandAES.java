/*
 * Encrypts data with a hybrid scheme built on Bouncy Castle engines. A random 32-byte AES key
 * encrypts the payload in CBC mode with PKCS7 padding. The server's RSA public key, read from a
 * PEM file named in the configuration, encrypts that AES key. crypt first runs the per-thread RSA
 * setup, then fetches the shared AES key, encrypts the payload, wraps the key and packs both into
 * one array. Ciphers are cached per thread, one per mode, while the AES key, its creation time and
 * its validity are static and shared by all threads.
 */
package fr.quanenix.finances.helios.axis.api.algorithms.impl;

import fr.quanenix.finances.helios.axis.api.Configuration;
import fr.quanenix.finances.helios.axis.api.algorithms.Algorithm;
import fr.quanenix.finances.helios.axis.api.conf.ApiProps;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedAsymmetricBlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.prng.FixedSecureRandom;
import org.bouncycastle.openssl.PEMParser;

@Deprecated
public class BCRSAandAES implements Algorithm {
	
	private static Algorithm instance = new BCRSAandAES();
	public static Algorithm getInstance() { return instance; }
	
	// Algorithme de chiffrement des donnees
	private static final int DATA_KEY_STRENGTH = 256; // bits

	// VI
	private static final byte[] DATA_SALT = "this salt is bad".getBytes();
	
	// Regeneration des clefs (key exchange problem btw server and client)
	private static final long DEFAULT_KEY_VALIDITY = 86400000L; // 1 jour
	/**
	 * Lifetime of the AES key in milliseconds; initEncrypt replaces it with the configured refresh
	 * interval, and since it is static the last thread to initialise sets it for all threads.
	 */
	private static long keyValidity = DEFAULT_KEY_VALIDITY;
	/**
	 * AES key used by every thread until it expires; null until the first crypt call.
	 */
	private static byte[] generatedKey = null;
	private static long lastKeyGeneration = 0L;
	
	/**
	 * Records, per thread, which modes have had their RSA cipher initialised, so the configuration
	 * and PEM file are read once per thread rather than on every call.
	 */
	private static ThreadLocal<Set<MODE>> threadInit = new ThreadLocal<Set<MODE>>(){
		protected Set<MODE> initialValue() { return new HashSet<>(); }
	};
	private static enum MODE { ENCRYPT,DECRYPT }
	
	/**
	 * Each thread gets its own raw RSA engine per mode, because a buffered cipher holds input
	 * between processBytes and doFinal.
	 */
	private static ThreadLocal<Map<MODE, BufferedAsymmetricBlockCipher>> RSA = new ThreadLocal<Map<MODE, BufferedAsymmetricBlockCipher>>(){
		protected Map<MODE, BufferedAsymmetricBlockCipher> initialValue() {
			try {
				Map<MODE, BufferedAsymmetricBlockCipher> value = new HashMap<>();
				for (MODE k : MODE.values()){
					AsymmetricBlockCipher engine = new RSAEngine();
					BufferedAsymmetricBlockCipher cipher = new BufferedAsymmetricBlockCipher(engine);
					value.put(k, cipher);
				}
				return value;
			}catch (Exception ex) { throw new RuntimeException(ex); }
		}
	};
	
	/**
	 * Per-thread AES-CBC ciphers with PKCS7 padding, one per mode; their key is set again on every
	 * call by initAES.
	 */
	private static ThreadLocal<Map<MODE, BufferedBlockCipher>> AES = new ThreadLocal<Map<MODE, BufferedBlockCipher>>(){
		protected Map<MODE, BufferedBlockCipher> initialValue() {
			try {
				Map<MODE, BufferedBlockCipher> value = new HashMap<>();
				for (MODE k : MODE.values()){
					BlockCipher engine = new AESFastEngine();
					CBCBlockCipher algo = new CBCBlockCipher(engine);
					BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(algo, new PKCS7Padding());
					value.put(k, cipher);
				}
				return value;
			}catch (Exception ex) { throw new RuntimeException(ex); }
		}
	};
	
	/**
	 * Regenerates when no key exists yet or the current one is older than keyValidity; with the
	 * default 86400000 ms, a key made at time T is reused until T+86400000 and replaced on the
	 * first call after that.
	 */
	private static byte[] getGeneratedKey() throws Exception {
		
		// Need to renew the keys after a certain amount of time
		if (generatedKey == null || lastKeyGeneration + keyValidity < System.currentTimeMillis()) {
            // 32 bytes give the 256-bit AES key.
            generatedKey = FixedSecureRandom.getInstance("SHA1PRNG").generateSeed(32);
            lastKeyGeneration = System.currentTimeMillis();
		}
		return generatedKey;
	}
	
	/** Recuperer un objet server a partir d'un fichier PEM **/
	private <T> T readObjectFromPEMFile(String file, Class<T> clazz) throws Exception {
		
		// Looks the path up on the classpath first and falls back to the file system only when no
		// resource matches; a missing file becomes a RuntimeException naming the path.
		InputStream is = getClass().getClassLoader().getResourceAsStream(file);
		if (is==null) {
			try {
				is = new FileInputStream(file);
			}catch (Exception ex) { throw new RuntimeException("Unable to find key file ["+file+"]", ex); }
		}
		
		Reader reader = new BufferedReader(new InputStreamReader(is));
		PEMParser parser = null;
		try {
			parser = new PEMParser(reader);
			// The cast is unchecked, so a PEM holding another object type surfaces as a
			// ClassCastException where the caller assigns the result; closing the parser also
			// closes the underlying stream.
			return (T)parser.readObject();
		}finally {
			if (parser!=null) parser.close();
		}
	}
	

	private void initAES(MODE mode, byte[] generatedKey) throws Exception {
		
		 CipherParameters key = new KeyParameter(generatedKey);
		 // DATA_SALT's bytes serve as the CBC IV, and the result is then wrapped with a default
		 // random source that the padded cipher unwraps on init.
		 key = new ParametersWithIV(key, DATA_SALT);
		 key = new ParametersWithRandom(key);
		 // Initialising resets the cipher, discarding state from any previous key; the boolean
		 // selects encryption for ENCRYPT and decryption otherwise.
		 AES.get().get(mode).init(mode.equals(MODE.ENCRYPT), key);
	}
	
	/** Init RSA mode encrypt **/
	private void initEncrypt() throws Exception { 
		
		// Runs once per thread; later calls on that thread skip straight to encryption, even if
		// the configuration changed since.
		if (!threadInit.get().contains(MODE.ENCRYPT)){
			
			// Chargement de la configuration en memoire : validite, et clef publique server
			String validity = Configuration.get(ApiProps.crypt_public_key_refresh_interval);
			if(validity != null) {
				// A non-numeric value throws NumberFormatException; when the property is absent
				// the current validity is kept.
				keyValidity = Long.parseLong(validity);
			} 
			String file = Configuration.get(ApiProps.crypt_server_public_key);
			if (file==null) throw new RuntimeException("Unable to find property ["+ApiProps.crypt_server_public_key.name()+"]");
			SubjectPublicKeyInfo k = readObjectFromPEMFile(file, SubjectPublicKeyInfo.class);
			RSAPublicKey publicRSAKey = RSAPublicKey.getInstance(k.parsePublicKey());
			
			// Init de l'algo pour chiffrer
			RSA.get().get(MODE.ENCRYPT)
				.init(true, new RSAKeyParameters(false, publicRSAKey.getModulus(), publicRSAKey.getPublicExponent()));
			
			// Marked only after the cipher is initialised, so a failure above leaves the thread
			// uninitialised and the next call retries.
			threadInit.get().add(MODE.ENCRYPT);
		}
	}
	
	/** Init RSA mode decrypt : non supporte **/
	@Deprecated
	private void initDecrypt() throws Exception { 
		
		throw new IllegalAccessException(this.getClass().getName()+" is deprecated. Do not use it anymore");
	}

	/**
	 * params is ignored. Output is a 4-byte length of the wrapped key, the wrapped key, then the
	 * AES ciphertext: 100 bytes of data pad to 112, and with a 256-byte wrapped key the result is
	 * 4+256+112 = 372 bytes.
	 */
	public byte[] crypt(byte[] data, Object... params) throws Exception {
		
		initEncrypt();
		
		// Recup de la clef de cryptage des donnees
		byte[] key = getGeneratedKey();

		// Chiffrement de la requete
		byte[] cipherBytes = processAES(MODE.ENCRYPT, key, data);
		
		// Cryptage de la clef
		byte[] wrappedKey = processRSA(MODE.ENCRYPT, key);
		
		// Assemble request and encrypted key
		ByteBuffer buffer = ByteBuffer.allocate(cipherBytes.length + wrappedKey.length + 4);
		// ByteBuffer writes the int big-endian, matching the getInt in decrypt.
		buffer.putInt(wrappedKey.length);
		buffer.put(wrappedKey);
		buffer.put(cipherBytes);
		
		return buffer.array();
	}
	
	/** Decripter les data **/
	public byte[] decrypt(byte[] data, Object... params) throws Exception {
		
		// initDecrypt always throws IllegalAccessException, so the parsing below is never reached.
		initDecrypt();
		
		// Extract the data's from the message
		ByteBuffer buffer = ByteBuffer.wrap(data);
		// Reads the wrapped-key length written by crypt; the bytes after the key are the
		// ciphertext, e.g. 372 - 4 - 256 = 112.
		int size = buffer.getInt();
		
		// Extract the wrapped key
		byte[] wrappedKey = new byte[size];
		buffer.get(wrappedKey);
		
		// Extract the payload request
		byte[] cipherBytes = new byte[data.length-size-4];
		buffer.get(cipherBytes);
		
		byte[] key = processRSA(MODE.DECRYPT, wrappedKey);

		// Dechiffrement de la requete
		return processAES(MODE.DECRYPT, key, cipherBytes);
	}
	
	/**
	 * Needs the mode's cipher already initialised, which only initEncrypt does for ENCRYPT.
	 */
	private byte[] processRSA(MODE mode, byte[] data) throws Exception {

		BufferedAsymmetricBlockCipher rsa = null;
		try {
			rsa = RSA.get().get(mode);
			rsa.processBytes(data, 0, data.length);
			return rsa.doFinal();

		} catch (Exception ex){
			// Resets on failure so input left buffered in this thread's cipher cannot corrupt its
			// next call.
			if (rsa!=null) rsa.reset();
			throw ex;
		}
	}
	
	private byte[] processAES(MODE mode, byte[] generatedKey, byte[] data) throws Exception {
		
		BufferedBlockCipher aes = null;
		try {
			// The shared key may have been renewed since the last call, so the cipher is rekeyed
			// each time.
			initAES(mode, generatedKey); // Have to re-init the AES with right key each time
			aes = AES.get().get(mode);
			
			// getOutputSize is an upper bound: 100 bytes to encrypt reserve 112, while decrypting
			// 112 bytes reserves all 112, more than the unpadded plaintext.
			byte[] paddedCipherText = new byte[aes.getOutputSize(data.length)];
			int size = aes.processBytes(data, 0, data.length, paddedCipherText, 0);
			// doFinal processes the last block and adds or strips the PKCS7 padding, so size ends
			// as the true output length.
			size += aes.doFinal(paddedCipherText, size);

			// trim the cipher text (without padding)
			byte[] cipherText = new byte[size];
			// Keeps only the written bytes, dropping the unused tail of the oversized buffer.
			System.arraycopy(paddedCipherText, 0, cipherText, 0, size);
			return cipherText;
			
		}catch (Exception ex){
			if (aes!=null) aes.reset();
			throw ex;
		}
	}
}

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
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

@Deprecated
public class RSAandAES implements Algorithm {
	
	private static Algorithm instance = new RSAandAES();	
	public static Algorithm getInstance() { return instance; }
	
	private static final String PROVIDER = "BC";
	private static final String KEY_ALGO = "RSA";
	
	// Probleme avec les mots de passes 128 bits, il faut ajouter les jars pour le 256
	
	// Algorithme de chiffrement des donnees
	private static final String DATA_KEY_TYPE = "AES";
	private static final String DATA_ALGO = "AES/CBC/PKCS7Padding";
	private static final int DATA_KEY_STRENGTH = 256; // bits

	// VI
	private static final byte[] DATA_SALT = "this salt is bad".getBytes();
	
	// Regeneration des clefs (key exchange problem btw server and client)
	private static final long DEFAULT_KEY_VALIDITY = 86400000L; // 1 jour
	private static long keyValidity = DEFAULT_KEY_VALIDITY;
	private static final IvParameterSpec salt = new IvParameterSpec(DATA_SALT);
	
	private Key publicRSAKey;
	private static Key privateRSAKey;
	private Key generatedKey = null;
	private long lastKeyGeneration = 0L;
	private volatile boolean isInitClient = false;
	private static boolean isInitServer = false;
	
	private ThreadLocal<Cipher> RSAtl = new ThreadLocal<Cipher>(){
		protected Cipher initialValue() {
			try {
				return Cipher.getInstance(KEY_ALGO, PROVIDER);
			}catch (Exception ex) { throw new RuntimeException(ex); }
		}
	};
	
	private static ThreadLocal<Cipher> AEStl = new ThreadLocal<Cipher>(){
		protected Cipher initialValue() {
			try {
				return Cipher.getInstance(DATA_ALGO, PROVIDER);
			}catch (Exception ex) { throw new RuntimeException(ex); }
		}
	};
	
	public RSAandAES() {
        // Adding the bouncy castle provider to the security provider
		Security.addProvider(new BouncyCastleProvider());
	}
	
	/** Renvoi la clef de cryptage AES utilise pour chiffrer les datas **/
	private Key getGeneratedKey() throws Exception {
       
		// Need to renew the keys after a certain amount of time
		if (generatedKey == null || lastKeyGeneration + keyValidity < System.currentTimeMillis()) {
            byte[] key = null;
			key = SecureRandom.getInstance("SHA1PRNG").generateSeed(32);
            generatedKey = new SecretKeySpec(key, DATA_KEY_TYPE);
            lastKeyGeneration = System.currentTimeMillis();
		}
		return generatedKey;
	}
	
	/** Recuperer un objet server a partir d'un fichier PEM **/
	private static <T> T readObjectFromPEMFile(String file, Class<T> clazz) throws Exception {
		
		InputStream is = RSAandAES.class.getClassLoader().getResourceAsStream(file);
		if (is==null) {
			try {
				is = new FileInputStream(file);
			}catch (Exception ex) { throw new RuntimeException("Unable to find key file ["+file+"]", ex); }
		}
		
		Reader reader = new BufferedReader(new InputStreamReader(is));
		PEMParser parser = null;
		try {
			parser = new PEMParser(reader);
			return (T)parser.readObject();
		}finally {
			if (parser!=null) parser.close();
		}
	}
	
	/** Init RSA mode encrypt **/
	private void initClient() throws Exception { 
		
		if (!isInitClient){
			
			// Chargement de la configuration en memoire : validite, et clef publique server
			String validity = Configuration.get(ApiProps.crypt_public_key_refresh_interval);
			if(validity != null) {
				keyValidity = Long.parseLong(validity);
			}
			String file = Configuration.get(ApiProps.crypt_server_public_key);
			if (file==null) throw new RuntimeException("Unable to find property [" + ApiProps.crypt_server_public_key.name()+"]");
			SubjectPublicKeyInfo k = readObjectFromPEMFile(file, SubjectPublicKeyInfo.class);
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider( PROVIDER );
			publicRSAKey = converter.getPublicKey(k);
	
			isInitClient = true;
		}
	}

	/** Init RSA mode decrypt **/
	public static void initServer(String privateKeyFile) throws Exception {
				
		if (!isInitServer){
			// Chargement de la configuration en memoire : clef privee server
			PrivateKeyInfo k = readObjectFromPEMFile(privateKeyFile, PrivateKeyInfo.class);
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider( PROVIDER );
			privateRSAKey = converter.getPrivateKey(k);
			
			isInitServer = true;
		}
	}

	public byte[] crypt(byte[] data, Object... params) throws Exception {
		
		initClient();
		
		// Recup de la clef de cryptage des donnees
		Key key = getGeneratedKey();

		// Chiffrement de la requete
		byte[] cipherBytes = processAES(Cipher.ENCRYPT_MODE, key, data);
		
		// Cryptage de la clef
		byte[] wrappedKey = null;
		try {
			RSAtl.get().init(Cipher.WRAP_MODE, publicRSAKey);
			wrappedKey = RSAtl.get().wrap(key);
		}catch(InvalidKeyException ike) {
			RSAtl.remove();
			throw new InvalidKeyException(ike.getMessage()
						+ " : Check JAVA_HOME/jre/lib/security contains Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files", ike);
		}catch(Exception ex) {
			RSAtl.remove();
			throw ex;
		}
	
		// Assemble request and encrypted key
		ByteBuffer buffer = ByteBuffer.allocate(cipherBytes.length + wrappedKey.length + 4);
		buffer.putInt(wrappedKey.length);
		buffer.put(wrappedKey);
		buffer.put(cipherBytes);
		
		return buffer.array();
	}
	
	/** Decripter les data **/
	public byte[] decrypt(byte[] data, Object... params) throws Exception {
		
		// Extract the data's from the message
		ByteBuffer buffer = ByteBuffer.wrap(data);
		int size = buffer.getInt();
		
		// Extract the wrapped key
		byte[] wrappedKey = new byte[size];
		buffer.get(wrappedKey);
		
		// Extract the payload request
		byte[] cipherBytes = new byte[data.length-size-4];
		buffer.get(cipherBytes);
		
		Key key = null;
		try {
			RSAtl.get().init(Cipher.UNWRAP_MODE, privateRSAKey);
			key = RSAtl.get().unwrap(wrappedKey, DATA_KEY_TYPE, Cipher.SECRET_KEY);
		}catch(InvalidKeyException ike) {
			RSAtl.remove();
			throw new InvalidKeyException(ike.getMessage()
					+ " : Check JAVA_HOME/jre/lib/security contains Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files", ike);
		}catch(Exception ex) {
			RSAtl.remove();
			throw ex;
		}

		// Dechiffrement de la requete
		return processAES(Cipher.DECRYPT_MODE, key, cipherBytes);
	}
	
	private byte[] processAES(int mode, Key generatedKey, byte[] data) throws Exception {
		
		try {
			AEStl.get().init(mode, generatedKey, salt); // Have to re-init the AES with right key each time
			return AEStl.get().doFinal(data);
			
		}catch(InvalidKeyException ike) {
			AEStl.remove();
			throw new InvalidKeyException(ike.getMessage()
						+ " : Check JAVA_HOME/jre/lib/security contains Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files", ike);
				
		}catch(Exception ex) {
			AEStl.remove();
			throw ex;
		}
	}

}

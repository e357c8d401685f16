package fr.quanenix.finances.helios.axis.api.algorithms;

public interface Algorithm {
	
	/** Crypter des datas **/
	public byte[] crypt(byte[] data, Object... params) throws Exception;
	
	/** Decrypter des datas**/
	public byte[] decrypt(byte[] cipherBytes, Object... params) throws Exception;
	
}

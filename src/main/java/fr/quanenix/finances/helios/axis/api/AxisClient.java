package fr.quanenix.finances.helios.axis.api;

public interface AxisClient {
	
	static final String VERSION = "1";
	
	/** Crypter une chaine **/
	public String encrypt(String data);
	
	/** Crypter une chaine **/
	public String encrypt(String data, long timeout);
	
	/** Generer une url direct a axis pour une ressource **/
	public String getDirectUrl(String idAdressAxis, String idDirectAxis);
	
	/** Generer une url a eco pour une ressource **/
	public String getContextUrl(String idAdressAxis, String idContext);
	
	/** Generer une url a eco pour un document **/
	public String getDocumentUrl(String idAdressAxis, String idDocument);
	
	/** Generer une derive horaire a axis pour une ressource **/
	public String getTimeUrl(String idAdressAxis);
	
}

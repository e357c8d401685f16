package fr.quanenix.finances.dgfip.obmevo.tools;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

/**
 * Interface to request external service
 * 
 *
 */
public interface ObmevoToolServiceProvider {

	/**
	 * List of all Id of document configuration
	 * @return
	 */
	List<String> getAvailableDocumentsConfigurations();
	
	/**
     * List of all Id of document configuration
     * if we can search document in GUI
     * @return
     */
	List<String> getSearchableDocumentsConfigurations();
	
	/**
	 * List of all Id of document configuration
	 * we can import document  in GUI
	 * @return
	 */
	List<String> getImportableDocumentsConfigurations();
	
	/**
	 * List of all Id of document configuration
	 * if we can browser document in GUI
	 * @return
	 */
	List<String> getBrowsableDocumentsConfigurations();

	/**
	 * Return the most specific title for the document configuration
	 * 
	 * @param pDocumentId
	 * @return
	 */
	String getDocumentConfigurationTitle(String pDocumentId);

	/**
	 * Get schema url for the documentId
	 * 
	 * @param pDocumentId
	 * @return
	 */
	URL getDocumentSchema(String pDocumentId);
	
	/**
	 * Import file to Obmevo
	 * 
	 * @param pFileToImport file to import
	 * @param pDocumentId  id of document type
	 * @param afterImportActions Actions to realize after import
	 * @throws ServiceException
	 */
	void importFile(File pFileToImport, String pDocumentId, AfterImportActions afterImportActions)
			throws Exception;

	/**
	 * Import file to Obmevo
	 * 
	 * @param filesToImport list of file to import
	 * @throws ServiceException
	 */
	void importFiles(List<ImportContent> filesToImport) throws Exception;

	/**
	 * Return application properties
	 * 
	 * @return
	 */
	ObmevoProperties getApplicationProperties();
	
	/**
	 * Méthode pour obtenir une liste de collectivités depuis un fichier de référentiel
	 * @param pDocumentId Identifiant du fichier
	 * @param pSiret Numéro de siret
	 * @return Liste des informations des collectivités
	 */
	List<ObmevoCollectivite> getAllLibellesFromReferentielBySiret( String pDocumentId, String pSiret );

	/**
	 * Interface for import file
	 * 
	 *
	 */
	public interface ImportContent {
		
		/**
		 * 
		 * @return file
		 */
		File getFile();

		/**
		 * 
		 * @return document id
		 */
		String getDocumentId();

		/**
		 * 
		 * @return archive name. Name
		 */
		String getArchiveName();
	}

	/**
	 * Interface properties
	 * 
	 *
	 */
	public interface ObmevoProperties {

		/**
		 * Get property by name
		 * 
		 * @param pName
		 * @return
		 */
		String getProperty(String pName);

		/**
		 * Get keys
		 * 
		 * @return
		 */
		Enumeration<Object> keys();

		/**
		 * Get keys set
		 * 
		 * @return
		 */
		Set<Object> keySet();
	}
	
	/**
	 * Interface for getting information of an entity
	 * 
	 *
	 */
	public interface ObmevoCollectivite {

		/**
		 * Getter
		 * 
		 * @return
		 */
		String getLibelleCollectivite();

		/**
		 * Getter
		 * 
		 * @return
		 */
		String getLibellePoste();
	}

}

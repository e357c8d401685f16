/*
 * Picks the factory class that supplies the external service provider, and gives a default
 * provider that does no real work. newInstance asks getClassName for a class name, then builds
 * that class by reflection with its public no-argument constructor. getClassName tries a system
 * property, then the first line of a META-INF/services resource, then this class itself. The
 * default getServiceProvider returns a stub: empty lists, null titles and schemas, imports that
 * throw, and properties backed by the JVM system properties.
 */
package fr.quanenix.finances.dgfip.obmevo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Factory to get provider
 * 
 *
 */
public class ToolServiceProviderFactory {

	/**
	 * New instance
	 * 
	 * @return
	 */
	public static ToolServiceProviderFactory newInstance() {
		// The order of lookup is: system property, then service resource, then this class; the
		// first non-null name wins.
		String className = getClassName();
		ToolServiceProviderFactory factory = null;
		try {
			Class clazz = Class.forName(className);
			Constructor<? extends ToolServiceProviderFactory> cc = clazz.getConstructor();
			// A class that does not extend this factory fails here, which is caught below
			// like any other failure.
			factory = cc.newInstance();
		} catch (Exception ex) {
			// Any failure ends up here: unknown class, no public no-argument constructor, wrong
			// type or a throwing constructor. The caller then gets the base factory and its stub
			// provider.
			factory = new ToolServiceProviderFactory();
		}
		return factory;
	}

	/**
	 * Get provider
	 * 
	 * @return
	 */
	public ObmevoToolServiceProvider getServiceProvider() {

		// Each call builds a new anonymous provider; nothing is cached or shared between calls.
		return new ObmevoToolServiceProvider() {

			@Override
			public List<String> getAvailableDocumentsConfigurations() {
				return new ArrayList<String>();
			}

			@Override
            public List<String> getSearchableDocumentsConfigurations() {
                return new ArrayList<String>();
            }

			@Override
			public List<String> getImportableDocumentsConfigurations() {
				return new ArrayList<String>();
			}
			@Override
			public List<String> getBrowsableDocumentsConfigurations() {
				return new ArrayList<String>();
			}

			@Override
			public String getDocumentConfigurationTitle(String documentId) {
				return null;
			}

			@Override
			public void importFile(File fileToImport, String documentId, 
					AfterImportActions afterImportActions) throws ServiceException {
				// The import never starts, and afterImportActions is not called on this path.
				throw new ServiceException("Service unavailable");
			}

			@Override
			public void importFiles(List<ImportContent> filesToImport) throws ServiceException {
				throw new ServiceException("Service unavailable");
			}

			@Override
			public ObmevoProperties getApplicationProperties() {
				// The wrapper holds the properties object returned by System.getProperties rather
				// than a snapshot, so later system property changes show through it.
				return new ObmevoPropertiesImpl(System.getProperties());
			}

			@Override
			public URL getDocumentSchema(String documentId) {
				return null;
			}
			
			@Override
			public List<ObmevoCollectivite> getAllLibellesFromReferentielBySiret(String documentId, String siret) {
				return Collections.emptyList();
			}

		};

	}

	private static String getClassName() {
		String className = null;

		// The property key is this class's fully qualified name, for example
		// -Dfr.quanenix.finances.dgfip.obmevo.tools.ToolServiceProviderFactory=some.other.Factory.
		className = System.getProperty(ToolServiceProviderFactory.class.getName());
		if (className != null) {
			System.out.println("found system property " + ToolServiceProviderFactory.class.getName() + "="
					+ className);
		}
		if (className == null) {
			String uri = "META-INF/services/" + ToolServiceProviderFactory.class.getName();
			InputStream is = ToolServiceProviderFactory.class.getClassLoader().getResourceAsStream(uri);
			if (is != null) {
				try {
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					// Only the first line is read, and it is not trimmed; a name that
					// Class.forName cannot resolve leads to the base factory in newInstance.
					className = br.readLine();
				} catch (IOException ioEx) {
					ioEx.printStackTrace();
				} finally {
					try {
						is.close();
					} catch (IOException closeEx) {
						closeEx.printStackTrace();
					}
				}
			}
			if (className != null) {
				System.out.println("found service uri=" + className);
			}
		}

		if (className == null) {
			// With no override found, newInstance loads this class by reflection and gets the stub
			// provider.
			className = ToolServiceProviderFactory.class.getName();
			System.out.println("using default factory: " + className);
		}

		return className;
	}

	/**
	 * As a non-static inner class, each instance needs an enclosing factory; here that is the
	 * factory that made the provider.
	 */
	public class ObmevoPropertiesImpl implements ObmevoToolServiceProvider.ObmevoProperties {

		private Properties props;

		public ObmevoPropertiesImpl(Properties props) {
			this.props = props;
		}

		@Override
		public String getProperty(String key) {
			return props.getProperty(key);
		}

		@Override
		public Enumeration<Object> keys() {
			return props.keys();
		}

		@Override
		public Set<Object> keySet() {
			return props.keySet();
		}

	}

	/**
	 * Values start as null until the setters are called.
	 */
	public class ObmevoCollectiviteImpl implements ObmevoToolServiceProvider.ObmevoCollectivite {

		private String libelleCollectivite;
		private String libellePoste;
		
		/* (non-Javadoc)
		 * @see fr.quanenix.finances.dgfip.obmevo.tools.ObmevoToolServiceProvider.ObmevoCollectivite#getLibelleCollectivite()
		 */
		@Override
		public String getLibelleCollectivite() {
			return libelleCollectivite;
		}

		/**
		 * Setter
		 * 
		 * @param libelleCollectivite
		 */
		public void setLibelleCollectivite(String libelleCollectivite) {
			this.libelleCollectivite = libelleCollectivite;
		}

		/* (non-Javadoc)
		 * @see fr.quanenix.finances.dgfip.obmevo.tools.ObmevoToolServiceProvider.ObmevoCollectivite#getLibellePoste()
		 */
		@Override
		public String getLibellePoste() {
			return libellePoste;
		}

		/**
		 * Setter
		 * 
		 * @param libellePoste
		 */
		public void setLibellePoste(String libellePoste) {
			this.libellePoste = libellePoste;
		}
	}

}

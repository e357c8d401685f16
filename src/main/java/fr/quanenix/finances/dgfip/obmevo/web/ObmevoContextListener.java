package fr.quanenix.finances.dgfip.obmevo.web;

import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

/**
 * Démarrage de l'application web : la couche de données (paramètre de contexte datalayer.name,
 * "mysql" par défaut ; ses classes sont celles de la propriété système
 * obmevo.available.datalayers) puis les définitions de documents (documents-def.dir, répertoires
 * séparés par ; ou , ; vide : celles livrées avec le programme).
 */
public class ObmevoContextListener implements ServletContextListener {

	private static final Logger logger = Logger.getLogger(ObmevoContextListener.class);

	public void contextInitialized(ServletContextEvent sce) {
		ServletContext ctx = sce.getServletContext();
		String layerName = ctx.getInitParameter("datalayer.name");
		String dirs = ctx.getInitParameter("documents-def.dir");
		try {
			DataLayerManager.setDataImpl(layerName == null || layerName.length() == 0 ? "mysql" : layerName);
			Loader.getDocumentsInfos(dirs == null || dirs.trim().length() == 0 ? null : dirs.trim());
			logger.info("application web démarrée : couche " + DataLayerManager.getImplementation().getLayerName());
		} catch (Exception ex) {
			logger.error("démarrage de l'application web impossible", ex);
			throw new RuntimeException("démarrage de l'application web impossible : " + ex.getMessage(), ex);
		}
	}

	public void contextDestroyed(ServletContextEvent sce) {
		logger.info("application web arrêtée");
	}
}

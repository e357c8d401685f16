package fr.quanenix.finances.dgfip.obmevo.batch;

import fr.quanenix.finances.cp.utils.PropertiesExpansion;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Un batch, lancé par {@link BatchRunner} : construit avec ses arguments (le premier est son
 * fichier de propriétés, au format des fichiers .properties, en UTF-8), puis
 * {@link #initialize()} et {@link #doProcess()}.
 */
public abstract class Batch {

	/** classes des post-traitements des exports, séparées par des virgules */
	public static final String PROP_POST_PROCESSORS = "post.processors";
	/** fichier de la configuration de l'application (obmevo.properties) */
	public static final String PROP_APPLICATION_CONFIGURATION = "application.configuration";

	private final Properties props = new Properties();
	private PropertiesExpansion applicationConfiguration;
	volatile boolean started = false;

	protected Batch(String[] args) {
		if (args != null && args.length > 0) {
			try (Reader r = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8)) {
				props.load(r);
			} catch (IOException ioEx) {
				throw new IllegalArgumentException("fichier de propriétés du batch illisible : " + args[0], ioEx);
			}
		}
	}

	/** lit la configuration du batch ; appelée une fois, avant {@link #doProcess()} */
	protected void initialize() throws Exception {
	}

	protected abstract void doProcess() throws Exception;

	public abstract String getResumeTraitement();

	public abstract String typeTraitementRefCode();

	public abstract String getInformations();

	protected abstract String getBatchVersion();

	/** les propriétés du batch (son fichier) */
	protected Properties getProps() {
		return props;
	}

	/** la configuration de l'application, lue dans le fichier nommé par application.configuration (vide sans lui) */
	protected synchronized PropertiesExpansion getApplicationConfiguration() {
		if (applicationConfiguration == null) {
			PropertiesExpansion pe = new PropertiesExpansion();
			String fileName = props.getProperty(PROP_APPLICATION_CONFIGURATION);
			if (fileName != null && fileName.trim().length() > 0) {
				try (Reader r = new InputStreamReader(new FileInputStream(fileName.trim()), StandardCharsets.UTF_8)) {
					pe.load(r);
				} catch (IOException ioEx) {
					throw new IllegalStateException("configuration de l'application illisible : " + fileName, ioEx);
				}
			}
			applicationConfiguration = pe;
		}
		return applicationConfiguration;
	}

	/** les classes des post-traitements (propriété post.processors), dans l'ordre */
	protected List<String> getPostProcessors() {
		List<String> ret = new ArrayList<String>();
		String value = props.getProperty(PROP_POST_PROCESSORS);
		if (value != null) {
			for (String s : value.split(",")) {
				if (s.trim().length() > 0) {
					ret.add(s.trim());
				}
			}
		}
		return ret;
	}

	/** vrai dès que {@link #doProcess()} a commencé */
	public boolean isStarted() {
		return started;
	}

	/**
	 * Une tâche d'un batch, menée dans son propre thread. Quand elle lance les tâches,
	 * {@link fr.quanenix.finances.dgfip.obmevo.batch.exports.ThreadPool} se fait prévenir de leur
	 * fin par {@link #getNotifier()}.
	 */
	public abstract static class RunnableBatch extends Thread {

		/** prévenu de la fin d'une tâche */
		public interface Notifier {
			public void notifyThreadStop(RunnableBatch thread);
		}

		private Notifier notifier;

		public RunnableBatch() {
			super();
		}

		/** l'état de la tâche, pour le suivi */
		public abstract String getInformations();

		public Notifier getNotifier() {
			return notifier;
		}

		public void setNotifier(Notifier notifier) {
			this.notifier = notifier;
		}
	}
}

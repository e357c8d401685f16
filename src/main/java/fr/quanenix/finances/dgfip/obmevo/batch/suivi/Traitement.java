package fr.quanenix.finances.dgfip.obmevo.batch.suivi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Le suivi d'une exécution de batch (ou d'une de ses tâches) : son nom, ses dates, ses messages,
 * son résumé et un journal joint. Le lanceur écrit chaque traitement à la fin du batch
 * ({@link #enregistrerTraitements(File)}) : dans le journal log4j de la classe du batch, et le
 * journal joint dans un fichier &lt;nom&gt;-&lt;début&gt;.log.gz.
 */
public class Traitement {

	private static final List<Traitement> aEnregistrer = new ArrayList<Traitement>();

	private final Class<?> batchClass;
	private final String name;
	private final long start = System.currentTimeMillis();
	private final List<Message> messages = new ArrayList<Message>();
	private String resume;
	private long end;
	private byte[] binaryData;

	public Traitement(Class<?> batchClass, String name) {
		this.batchClass = batchClass;
		this.name = name;
		synchronized (aEnregistrer) {
			aEnregistrer.add(this);
		}
	}

	public synchronized Message addMessage(String severity, String text) {
		Message m = new Message(severity, text);
		messages.add(m);
		return m;
	}

	public synchronized void setResume(String resume) {
		this.resume = resume;
	}

	public synchronized void setEnd(long end) {
		this.end = end;
	}

	/** le journal joint (gzip) */
	public synchronized void setBinaryData(byte[] binaryData) {
		this.binaryData = binaryData;
	}

	/** écrit les traitements créés depuis le dernier appel ; les journaux joints vont dans le répertoire donné */
	public static void enregistrerTraitements(File repertoire) {
		List<Traitement> liste;
		synchronized (aEnregistrer) {
			liste = new ArrayList<Traitement>(aEnregistrer);
			aEnregistrer.clear();
		}
		for (Traitement t : liste) {
			t.enregistrer(repertoire);
		}
	}

	private synchronized void enregistrer(File repertoire) {
		Logger logger = Logger.getLogger(batchClass);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
		StringBuilder sb = new StringBuilder("traitement ").append(name).append(" du ").append(new Date(start));
		if (end > 0) {
			sb.append(" au ").append(new Date(end));
		}
		if (resume != null) {
			sb.append(" : ").append(resume);
		}
		logger.info(sb.toString());
		for (Message m : messages) {
			logger.log("I".equals(m.getSeverity()) ? Level.INFO : "EN".equals(m.getSeverity()) ? Level.WARN : Level.ERROR, name + " " + m);
		}
		if (binaryData != null) {
			repertoire.mkdirs();
			File f = new File(repertoire, name.replaceAll("[^A-Za-z0-9._-]", "_") + "-" + sdf.format(new Date(start)) + ".log.gz");
			try (OutputStream os = new FileOutputStream(f)) {
				os.write(binaryData);
				logger.info(name + " : journal joint écrit dans " + f.getAbsolutePath());
			} catch (IOException ioEx) {
				logger.error(name + " : journal joint non écrit dans " + f.getAbsolutePath(), ioEx);
			}
		}
	}
}

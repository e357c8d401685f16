package fr.quanenix.finances.dgfip.logs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Appender log4j qui écrit à part la sortie de chaque traitement : entre les messages
 * "start.split.output" et "end.split.output", les messages émis sous la clé MDC "thread.key"
 * vont dans le fichier &lt;Directory&gt;/&lt;clé&gt;.log (répertoire temporaire par défaut).
 *
 * <pre>
 * log4j.appender.split=fr.quanenix.finances.dgfip.logs.MultiThreadAppender
 * log4j.appender.split.Directory=/var/log/obmevo
 * log4j.appender.split.layout=org.apache.log4j.PatternLayout
 * </pre>
 */
public class MultiThreadAppender extends AppenderSkeleton {

	public static final String THREAD_KEY = "thread.key";

	/** fichier de chaque clé, gardé après la fin de la découpe pour {@link #getFile(String)} */
	private static final Map<String, File> FILES = new ConcurrentHashMap<String, File>();

	private final Map<String, Writer> writers = new ConcurrentHashMap<String, Writer>();

	private String directory = System.getProperty("java.io.tmpdir");

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	/** le fichier de la sortie écrite sous cette clé (valeur MDC), null s'il n'y en a pas */
	public static File getFile(Object threadKey) {
		return threadKey == null ? null : FILES.get(threadKey.toString());
	}

	@Override
	protected void append(LoggingEvent event) {
		Object key = MDC.get(THREAD_KEY);
		if (key == null) {
			return;
		}
		String message = event.getRenderedMessage();
		try {
			if ("start.split.output".equals(message)) {
				File f = new File(directory, key + ".log");
				Writer previous = writers.put(key.toString(), new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8));
				FILES.put(key.toString(), f);
				if (previous != null) {
					previous.close();
				}
			} else if ("end.split.output".equals(message)) {
				Writer w = writers.remove(key.toString());
				if (w != null) {
					w.close();
				}
			} else {
				Writer w = writers.get(key.toString());
				if (w != null) {
					w.write(layout.format(event));
					if (layout.ignoresThrowable() && event.getThrowableStrRep() != null) {
						for (String line : event.getThrowableStrRep()) {
							w.write(line + System.lineSeparator());
						}
					}
					w.flush();
				}
			}
		} catch (IOException e) {
			errorHandler.error("écriture du journal de " + key, e, 0);
		}
	}

	public void close() {
		for (Writer w : writers.values()) {
			try {
				w.close();
			} catch (IOException e) {
				errorHandler.error("fermeture d'un journal", e, 0);
			}
		}
		writers.clear();
		closed = true;
	}

	public boolean requiresLayout() {
		return true;
	}
}

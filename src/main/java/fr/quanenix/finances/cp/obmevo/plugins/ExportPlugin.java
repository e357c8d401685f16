package fr.quanenix.finances.cp.obmevo.plugins;

import fr.quanenix.finances.dgfip.utils.Pair;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.ExecutionException;

import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;
import org.jdesktop.swingworker.SwingWorker;

/**
 * Plug-in d'export du poste de travail, créé sans argument : les paramètres sont ceux du plug-in
 * d'export, le fichier de sortie est choisi par l'utilisateur (getFileFilter(),
 * getDefaultFileExtension()) puis l'export tourne en tâche de fond (execute()) ; done() est appelé
 * à la fin, dans le fil de l'interface. Le plug-in écrit du texte (getWriter(), ISO-8859-1).
 */
public abstract class ExportPlugin extends fr.quanenix.finances.dgfip.obmevo.plugins.ExportPlugin {

	private static final Logger logger = Logger.getLogger(ExportPlugin.class);

	public static final String ENCODING = "ISO-8859-1";

	private String fileName;
	private Pair refenrenceNomenclature;
	private Writer writer;

	private final SwingWorker<Long, Object> worker = new SwingWorker<Long, Object>() {
		@Override
		protected Long doInBackground() throws Exception {
			return export();
		}

		@Override
		protected void done() {
			ExportPlugin.this.done();
		}
	};

	public ExportPlugin() {
		super(null);
	}

	/** le filtre du choix du fichier de sortie */
	public abstract FileFilter getFileFilter();

	/** lance l'export dans le fichier choisi (setFileName), en tâche de fond */
	public void execute() {
		worker.execute();
	}

	/** le nombre de lignes écrites, une fois l'export fini */
	public Long get() throws InterruptedException, ExecutionException {
		return worker.get();
	}

	private Long export() throws Exception {
		if (getProgressListener() != null) {
			getProgressListener().setProgressVisible(true);
		}
		setOutputStream(new FileOutputStream(fileName));
		try {
			return doExport();
		} finally {
			if (writer != null) {
				writer.close();
			} else {
				getOutputStream().close();
			}
		}
	}

	/** fin de l'export (fil de l'interface) : cache l'avancement et note l'échec éventuel */
	protected void done() {
		if (getProgressListener() != null) {
			getProgressListener().setProgressVisible(false);
		}
		try {
			logger.info(worker.get() + " lignes exportées dans " + fileName);
		} catch (InterruptedException e) {
			logger.error("export interrompu : " + fileName, e);
		} catch (ExecutionException e) {
			logger.error("export impossible : " + fileName, e.getCause());
		}
	}

	/** le flux de sortie en texte ISO-8859-1 */
	public Writer getWriter() throws IOException {
		if (writer == null) {
			writer = new OutputStreamWriter(getOutputStream(), ENCODING);
		}
		return writer;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/** le référentiel de nomenclature choisi (clé : son identifiant), null pour le plus récent */
	public Pair getRefenrenceNomenclature() {
		return refenrenceNomenclature;
	}

	public void setRefenrenceNomenclature(Pair refenrenceNomenclature) {
		this.refenrenceNomenclature = refenrenceNomenclature;
	}
}

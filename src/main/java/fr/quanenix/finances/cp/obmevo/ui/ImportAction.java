/*
 * Runs File > Import: the user picks an importable document type, then a file, and the main window
 * imports it in a background worker under the glass pane. When the worker ends, done hides the
 * pane and passes the FileInfo to showResult. showResult shows either the refusal reason or an
 * internal frame listing the anomalies found by the controls. An interrupted import shows a
 * warning, and any other failure goes to the exception dialog.
 */
package fr.quanenix.finances.cp.obmevo.ui;

import fr.quanenix.finances.cp.utils.ui.DisplayExceptionDlg;
import fr.quanenix.finances.cp.utils.ui.DlgSelectFromList;
import fr.quanenix.finances.cp.utils.ui.InterruptibleInfiniteGlassPane;
import fr.quanenix.finances.dgfip.obmevo.common.FileInfo;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;

import java.awt.BorderLayout;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;

import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingworker.SwingWorker;
import org.jdesktop.swingx.JXTable;

/**
 * Le menu Fichier &gt; Importer : choix du type de document, du fichier, import par le moteur
 * d'import (sous le voile d'attente, interruptible), puis les anomalies relevées par les contrôles,
 * ou le motif du refus.
 */
public class ImportAction implements Runnable {

	/**
	 * Static, so it is shared by every import and the chooser reopens in the last file's
	 * directory. It starts as null, which JFileChooser takes as its default directory.
	 */
	private static File lastDirectory;

	private final MainWindow mw;

	public ImportAction(MainWindow mw) {
		this.mw = mw;
	}

	public void run() {
		// Types are keyed by title in a TreeMap, so they are offered sorted, and a later model
		// with the same title replaces an earlier one. A type is listed only when it is
		// importable, shown in the menus and granted to the connected user.
		Map<String, DocumentModel> types = new TreeMap<String, DocumentModel>();
		for (DocumentModel dm : mw.getDocModels().getDocuments()) {
			if (dm.isImportable() && mw.isDisplayed(dm) && mw.getConnectedUser().hasDocument(dm.getId())) {
				types.put(dm.getTitre(), dm);
			}
		}
		DlgSelectFromList dlg = new DlgSelectFromList(mw, "Type du document à importer", types.keySet());
		// Cancelling, or confirming with nothing selected, ends the action without importing.
		if (!dlg.run() || dlg.getSelectedValue() == null) {
			return;
		}
		final DocumentModel dm = types.get(dlg.getSelectedValue());
		JFileChooser fc = new JFileChooser(lastDirectory);
		fc.setDialogTitle("Importer un document " + dm.getTitre());
		if (fc.showOpenDialog(mw) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		final File file = fc.getSelectedFile();
		// The directory is remembered as soon as a file is chosen, even if the import later fails.
		lastDirectory = file.getParentFile();
		final InterruptibleInfiniteGlassPane glass = (InterruptibleInfiniteGlassPane) mw.getGlassPane();
		SwingWorker<FileInfo, Object> worker = new SwingWorker<FileInfo, Object>() {
			@Override
			protected FileInfo doInBackground() throws Exception {
				return mw.importFile(file, dm);
			}

			@Override
			protected void done() {
				// The pane is hidden first on every outcome, before any dialog appears.
				glass.setVisible(false);
				try {
					showResult(get());
				} catch (CancellationException cEx) {
					JOptionPane.showMessageDialog(mw, "Import interrompu", "Import", JOptionPane.WARNING_MESSAGE);
				} catch (Exception ex) {
					DisplayExceptionDlg.displayException(mw, ex);
				}
			}
		};
		glass.setVisible(worker);
		worker.execute();
	}

	/** le motif du refus, ou le document importé et ses anomalies */
	void showResult(FileInfo info) {
		// A refused import shows only its message and opens no frame.
		if (!info.isImported()) {
			JOptionPane.showMessageDialog(mw, "Import refusé : " + info.getMessage(), "Import", JOptionPane.ERROR_MESSAGE);
			return;
		}
		final List<Anomalie> anomalies = info.getAnomalies();
		JInternalFrame frame = new JInternalFrame("Import de " + info.getFile().getName(), true, true, true, true);
		frame.getContentPane().add(new JLabel("<html>" + info.getDocumentModel().getTitre() + " importé : collectivité "
				+ info.getCollectivite().libelle + ", budget " + info.getBudget().libelle + "<br>" + anomalies.size()
				+ " anomalie(s)</html>"), BorderLayout.NORTH);
		// The read-only table model reads the anomaly list on each call, one row per anomaly.
		JXTable table = new JXTable(new AbstractTableModel() {
			private static final long serialVersionUID = 1L;
			private final String[] cols = { "Sévérité", "Contrôle", "Message", "Élément" };

			public int getRowCount() {
				return anomalies.size();
			}

			public int getColumnCount() {
				return cols.length;
			}

			@Override
			public String getColumnName(int column) {
				return cols[column];
			}

			public Object getValueAt(int row, int column) {
				Anomalie a = anomalies.get(row);
				switch (column) {
				case 0:
					return a.getSeverity();
				case 1:
					return a.getControlId() + " " + a.getControlLibelle();
				case 2:
					// les messages des contrôles sont du HTML
					return "<html>" + a.getMessage() + "</html>";
				// Column 3, the default branch, is the element in anomaly.
				default:
					return a.getElementEnAnomalie();
				}
			}
		});
		// packAll sizes each column to its content once the model is in place.
		table.packAll();
		frame.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		frame.setSize(750, 350);
		mw.getDesktop().add(frame);
		frame.setVisible(true);
	}
}

package fr.quanenix.finances.dgfip.obmevo.data.ui;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Avancement des mises à jour de la base au démarrage : une petite fenêtre (libellé de l'étape et
 * barre), ou le journal seul quand il n'y a pas d'écran. L'étape est annoncée par startProgress
 * après setMaxProgress ; chaque élément traité appelle pushProgress.
 */
public class PatchProgress {

	private static final Logger logger = Logger.getLogger(PatchProgress.class);

	private long max;
	private long current;
	private String label;
	private JWindow window;
	private JLabel lblStep;
	private JProgressBar bar;

	public synchronized void setMaxProgress(long max) {
		this.max = max;
	}

	public synchronized void startProgress(String label) {
		this.label = label;
		this.current = 0;
		logger.info("mise à jour de la base : " + label + " (" + max + " éléments)");
		if (!GraphicsEnvironment.isHeadless()) {
			final long m = max;
			final String l = label;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					show(l, m);
				}
			});
		}
	}

	public synchronized void pushProgress() {
		current++;
		if (logger.isDebugEnabled()) {
			logger.debug(label + " : " + current + "/" + max);
		}
		if (!GraphicsEnvironment.isHeadless()) {
			// passe après l'ouverture de la fenêtre, demandée avant sur le même fil
			final int v = (int) current;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (bar != null) {
						bar.setValue(v);
					}
				}
			});
		}
	}

	/** le nombre d'éléments traités depuis le dernier startProgress */
	public synchronized long getProgress() {
		return current;
	}

	/** ferme la fenêtre, une fois toutes les mises à jour passées */
	public void close() {
		if (!GraphicsEnvironment.isHeadless()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (window != null) {
						window.dispose();
						window = null;
						bar = null;
					}
				}
			});
		}
	}

	private void show(String l, long m) {
		if (window == null) {
			window = new JWindow();
			JPanel p = new JPanel(new BorderLayout(5, 5));
			p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			lblStep = new JLabel();
			bar = new JProgressBar();
			bar.setStringPainted(true);
			p.add(new JLabel("Mise à jour de la base de données"), BorderLayout.NORTH);
			p.add(lblStep, BorderLayout.CENTER);
			p.add(bar, BorderLayout.SOUTH);
			window.getContentPane().add(p);
			window.setSize(400, 100);
			window.setLocationRelativeTo(null);
		}
		lblStep.setText(l);
		bar.setMaximum((int) Math.min(m, Integer.MAX_VALUE));
		bar.setValue(0);
		window.setVisible(true);
	}
}

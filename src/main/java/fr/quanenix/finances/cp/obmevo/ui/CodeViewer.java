package fr.quanenix.finances.cp.obmevo.ui;

import fr.quanenix.finances.dgfip.obmevo.utils.FileUtils;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Montre un fichier source (le fichier analysé, sur ce poste) dans sa propre fenêtre, en texte non
 * modifiable, lu dans son codage.
 */
public class CodeViewer extends JFrame {

	private static final long serialVersionUID = 1L;

	public CodeViewer(URL source) throws IOException, URISyntaxException {
		super(source.getPath());
		File f = new File(source.toURI());
		JTextArea area = new JTextArea(FileUtils.readTextFile(f, FileUtils.getFileEncoding(f)));
		area.setEditable(false);
		area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		area.setCaretPosition(0);
		getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(700, 500);
		setLocationRelativeTo(null);
		setVisible(true);
	}
}

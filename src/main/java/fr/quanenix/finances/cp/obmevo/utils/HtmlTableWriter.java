package fr.quanenix.finances.cp.obmevo.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Écrit une feuille d'export sous forme de table HTML, que le tableur ouvre comme une feuille :
 * une ligne par appel à {@link #writeNext(String[], int)}, des cellules faites par
 * {@link #buildCell(String, Integer, Integer)}.
 */
public class HtmlTableWriter {

	public static final int INTEGER_CELLFORMAT = 0;
	public static final int FLOAT_CELLFORMAT = 1;
	public static final int DATE_CELLFORMAT = 2;
	public static final int TEXT_CELLFORMAT = 3;

	private static final String HEADER = "<html><head><style>\n"
			+ ".n1{font-weight:bold;font-size:12pt}\n"
			+ ".n2{font-weight:bold;background:#dddddd}\n"
			+ ".f0{mso-number-format:\"0\"}\n"
			+ ".f1{mso-number-format:\"0\\.00\"}\n"
			+ ".f2{mso-number-format:\"Short Date\"}\n"
			+ ".f3{mso-number-format:\"\\@\"}\n"
			+ "</style></head><body><table border=\"1\">\n";

	private final PrintWriter out;

	private boolean started = false;

	public HtmlTableWriter(Writer out) {
		this.out = new PrintWriter(out);
	}

	/**
	 * Une cellule : le niveau 1 est un titre, 2 un nom de colonne, 3 une donnée ; le format
	 * (*_CELLFORMAT, ou -1 pour aucun) règle l'affichage du nombre, de la date ou du texte.
	 */
	public static String buildCell(String raw, Integer styleId, Integer level) {
		StringBuilder sb = new StringBuilder("<td class=\"n").append(level);
		if (styleId != null && styleId >= 0) {
			sb.append(" f").append(styleId);
		}
		sb.append("\">");
		if (raw != null) {
			for (char c : raw.toCharArray()) {
				if (c == '&') {
					sb.append("&amp;");
				} else if (c == '<') {
					sb.append("&lt;");
				} else if (c == '>') {
					sb.append("&gt;");
				} else if (c > 127) {
					sb.append("&#").append((int) c).append(';');
				} else {
					sb.append(c);
				}
			}
		}
		return sb.append("</td>").toString();
	}

	/** écrit la ligne faite des cellules 0 à lastIndex (une cellule absente est vide) */
	public void writeNext(String[] cells, int lastIndex) {
		start();
		out.print("<tr>");
		for (int i = 0; i <= lastIndex; i++) {
			out.print(cells[i] != null ? cells[i] : "<td></td>");
		}
		out.print("</tr>\n");
	}

	public void close() throws IOException {
		start();
		out.print("</table></body></html>\n");
		out.close();
		if (out.checkError()) {
			throw new IOException("écriture de la feuille impossible");
		}
	}

	private void start() {
		if (!started) {
			out.print(HEADER);
			started = true;
		}
	}
}

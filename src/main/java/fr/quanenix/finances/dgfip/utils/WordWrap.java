package fr.quanenix.finances.dgfip.utils;

/**
 * Découpage d'un texte en lignes.
 */
public class WordWrap {

	/**
	 * Coupe chaque ligne du texte aux espaces pour qu'elle ne dépasse pas width caractères ; un mot
	 * plus long que width reste entier sur sa ligne.
	 */
	public static String wrap(String text, int width) {
		StringBuilder sb = new StringBuilder();
		String[] lines = text.split("\n", -1);
		for (int l = 0; l < lines.length; l++) {
			if (l > 0) {
				sb.append('\n');
			}
			int lineLength = 0;
			for (String word : lines[l].split(" ")) {
				if (lineLength > 0 && lineLength + 1 + word.length() > width) {
					sb.append('\n');
					lineLength = 0;
				} else if (lineLength > 0) {
					sb.append(' ');
					lineLength++;
				}
				sb.append(word);
				lineLength += word.length();
			}
		}
		return sb.toString();
	}
}

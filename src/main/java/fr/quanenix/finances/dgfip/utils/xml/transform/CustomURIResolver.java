package fr.quanenix.finances.dgfip.utils.xml.transform;

import java.io.IOException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * Résout les URI relatives par rapport à l'URL de base des feuilles quand la feuille qui les lit
 * n'a pas d'URL (feuille lue dans un flux) ; le résolveur parent, s'il y en a un, fait la lecture.
 */
public class CustomURIResolver extends AbstractURIResolver {

	public CustomURIResolver(URIResolver parent, String baseUrl) {
		initializationHelper(this, null, parent, baseUrl);
	}

	public Source resolve(String href, String base) throws TransformerException {
		String b = base == null || base.length() == 0 ? baseUrl : base;
		if (parent != null) {
			return parent.resolve(href, b);
		}
		try {
			URL url = new URL(new URL(b), href);
			return new StreamSource(url.openStream(), url.toExternalForm());
		} catch (IOException e) {
			throw new TransformerException(e);
		}
	}
}

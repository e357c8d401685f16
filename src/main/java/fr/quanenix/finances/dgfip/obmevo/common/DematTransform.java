package fr.quanenix.finances.dgfip.obmevo.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;

/**
 * Transformation XSLT (Saxon) d'un document dématérialisé.
 */
public class DematTransform {

	public static InputStream transform(Document doc, InputStream xsl, String baseUrl) throws IOException {
		return transform(doc, xsl, new Hashtable<String, Object>(), baseUrl);
	}

	/**
	 * @param params paramètres de la feuille (textes ou noeuds DOM)
	 * @param baseUrl URL d'après laquelle la feuille lit ses inclusions et ses documents
	 * @return le résultat de la transformation
	 */
	public static InputStream transform(Document doc, InputStream xsl, Hashtable<String, Object> params, String baseUrl)
			throws IOException {
		try {
			Transformer t = FactoryProvider.getTransformerFactory().newTransformer(new StreamSource(xsl, baseUrl));
			for (Map.Entry<String, Object> p : params.entrySet()) {
				t.setParameter(p.getKey(), p.getValue());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			t.transform(new DOMSource(doc), new StreamResult(out));
			return new ByteArrayInputStream(out.toByteArray());
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}
}

/*
 * Loads a messages file once into a map from message id to its element, then answers lookups of
 * label, rule and both severities for an id. An unknown id gives null.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

/**
 * Textes des anomalies par identifiant de message, lus d'un fichier :
 * <pre>
 * &lt;messages&gt;
 *   &lt;message id="MCOM01" severite="..." severite-helios="..."&gt;
 *     &lt;libelle&gt;...&lt;/libelle&gt;
 *     &lt;regle&gt;...&lt;/regle&gt;
 *   &lt;/message&gt;
 * &lt;/messages&gt;
 * </pre>
 */
public class MessagesProvider {

	private final Map<String, Element> messages = new HashMap<String, Element>();

	/**
	 * The stream is read but not closed here, so the caller closes it. A later message with the
	 * same id replaces an earlier one.
	 */
	public MessagesProvider(InputStream in) throws IOException {
		super();
		try {
			Elements list = new Builder().build(in).getRootElement().getChildElements("message");
			for (int i = 0; i < list.size(); i++) {
				messages.put(list.get(i).getAttributeValue("id"), list.get(i));
			}
		} catch (ParsingException e) {
			throw new IOException("fichier des messages illisible : " + e.getMessage(), e);
		}
	}

	public String getLibelle(String idMessage) {
		return child(idMessage, "libelle");
	}

	public String getRegleFonctionnelle(String idMessage) {
		return child(idMessage, "regle");
	}

	public String getSeverity(String idMessage) {
		Element m = messages.get(idMessage);
		// An absent attribute also gives null.
		return m == null ? null : m.getAttributeValue("severite");
	}

	public String getSeverityHelios(String idMessage) {
		Element m = messages.get(idMessage);
		return m == null ? null : m.getAttributeValue("severite-helios");
	}

	private String child(String idMessage, String name) {
		Element m = messages.get(idMessage);
		Element c = m == null ? null : m.getFirstChildElement(name);
		// getValue gathers all the text under the child, and trim strips the indentation around
		// it; a missing message or child gives null.
		return c == null ? null : c.getValue().trim();
	}
}

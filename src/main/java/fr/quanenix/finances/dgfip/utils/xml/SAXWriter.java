/*
 * Turns a stream of SAX events back into XML text on an OutputStream, encoded as ISO-8859-1.
 * Element and attribute names are written as their qualified names, and text and attribute values
 * go through escapeText. The depth and afterChild fields drive the optional indentation. Output
 * stays buffered in the writer until endDocument flushes it, so the caller must send that event;
 * the stream itself is never closed here.
 */
package fr.quanenix.finances.dgfip.utils.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Écrit en XML (ISO-8859-1) les événements SAX reçus. Les caractères hors de ce jeu sont écrits
 * en références numériques.
 */
public class SAXWriter extends DefaultHandler {

	private final Writer out;

	private boolean prettyPrint = true;

	private int depth = 0;

	/** la balise fermante suit un élément fils : elle va à la ligne en mode indenté */
	private boolean afterChild = false;

	public SAXWriter(OutputStream os) {
		out = new OutputStreamWriter(os, StandardCharsets.ISO_8859_1);
	}

	public void setPrettyPrint(boolean prettyPrint) {
		this.prettyPrint = prettyPrint;
	}

	/** échappe &amp;, &lt;, &gt;, les guillemets et les caractères hors ISO-8859-1 */
	public static String escapeText(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		// Iterating code points rather than chars turns a surrogate pair into one reference:
		// U+1F600 becomes "&#128512;" instead of two broken halves.
		s.codePoints().forEach(c -> {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			default:
				// Values up to 0xFF can be encoded in ISO-8859-1 and are written as they are.
				if (c > 0xFF) {
					sb.append("&#").append(c).append(';');
				} else {
					sb.append((char) c);
				}
			}
		});
		return sb.toString();
	}

	@Override
	public void startDocument() throws SAXException {
		write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		StringBuilder sb = new StringBuilder();
		indent(sb);
		sb.append('<').append(qName);
		for (int i = 0; i < atts.getLength(); i++) {
			sb.append(' ').append(atts.getQName(i)).append("=\"").append(escapeText(atts.getValue(i))).append('"');
		}
		write(sb.append('>').toString());
		depth++;
		afterChild = false;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		write(escapeText(new String(ch, start, length)));
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		depth--;
		StringBuilder sb = new StringBuilder();
		// Only a closing tag that follows a child's closing tag goes on its own line. With pretty
		// printing, <a><b>t</b></a> comes out as "\n<a>", "\n  <b>t</b>", "\n</a>", which keeps
		// text-only elements on one line.
		if (afterChild) {
			indent(sb);
		}
		write(sb.append("</").append(qName).append('>').toString());
		afterChild = true;
	}

	@Override
	public void endDocument() throws SAXException {
		try {
			out.flush();
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	private void indent(StringBuilder sb) {
		if (prettyPrint) {
			sb.append('\n');
			for (int i = 0; i < depth; i++) {
				sb.append("  ");
			}
		}
	}

	private void write(String s) throws SAXException {
		try {
			out.write(s);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}
}

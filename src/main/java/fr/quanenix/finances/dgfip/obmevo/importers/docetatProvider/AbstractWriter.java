package fr.quanenix.finances.dgfip.obmevo.importers.docetatProvider;

import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>
 * Ecrit en XML, dans le codage donné, les événements SAX d'un fichier importé : c'est le document
 * tel qu'il sera stocké. Une sous-classe (nommée par l'attribut writer de la définition du
 * document) réécrit le fichier en surchargeant les méthodes de ContentHandler et en appelant
 * celles-ci pour ce qu'elle écrit.
 * </p>
 * <p>
 * Les éléments et attributs sont écrits sous leur nom qualifié. Les déclarations d'espaces de
 * noms reçues (startPrefixMapping) vont sur l'élément suivant ; un élément ou un attribut dont
 * l'URI n'est pas lié à son préfixe à cet endroit reçoit la déclaration qui manque (un URI null
 * garde celui en vigueur).
 * </p>
 */
public abstract class AbstractWriter extends DefaultHandler {

	/** ce que le moteur donne à l'écrivain du fichier, pour les sous-classes */
	protected final DocumentModel documentModel;

	protected final AttributesHolder attributesHolder;

	protected final NodesHolder nodesHolder;

	private final String encoding;

	private final Writer out;

	private final CharsetEncoder encoder;

	private final NamespaceHolder namespaces;

	/** déclarations reçues pour l'élément suivant : {préfixe, uri} */
	private final List<String[]> declarations = new ArrayList<String[]>();

	public AbstractWriter(DocumentModel dm, OutputStream out, String encoding, AttributesHolder attHolder,
			NodesHolder nodeHolder, NamespaceHolder ns) {
		super();
		this.documentModel = dm;
		this.encoding = encoding;
		Charset cs = Charset.forName(encoding);
		this.out = new BufferedWriter(new OutputStreamWriter(out, cs));
		this.encoder = cs.newEncoder();
		this.attributesHolder = attHolder;
		this.nodesHolder = nodeHolder;
		this.namespaces = ns;
	}

	@Override
	public void startDocument() throws SAXException {
		write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n");
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		declarations.add(new String[] { prefix, uri });
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		String nom = qName == null || qName.length() == 0 ? localName : qName;
		namespaces.push();
		StringBuilder sb = new StringBuilder("<").append(nom);
		for (String[] d : declarations) {
			declarer(sb, d[0], d[1]);
		}
		declarations.clear();
		for (int i = 0; i < atts.getLength(); i++) {
			String q = atts.getQName(i);
			if ("xmlns".equals(q)) {
				declarer(sb, "", atts.getValue(i));
			} else if (q != null && q.startsWith("xmlns:")) {
				declarer(sb, q.substring(6), atts.getValue(i));
			}
		}
		lier(sb, prefixe(nom), uri);
		for (int i = 0; i < atts.getLength(); i++) {
			String q = atts.getQName(i);
			if (q == null || q.length() == 0) {
				q = atts.getLocalName(i);
			}
			if ("xmlns".equals(q) || q.startsWith("xmlns:")) {
				continue;
			}
			if (q.indexOf(':') > 0) {
				lier(sb, prefixe(q), atts.getURI(i));
			}
			sb.append(' ').append(q).append("=\"").append(echapper(atts.getValue(i), true)).append('"');
		}
		write(sb.append('>').toString());
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		write("</" + (qName == null || qName.length() == 0 ? localName : qName) + ">");
		namespaces.pop();
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		write(echapper(new String(ch, start, length), false));
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		characters(ch, start, length);
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
		write("<?" + target + (data == null || data.length() == 0 ? "" : " " + data) + "?>");
	}

	@Override
	public void endDocument() throws SAXException {
		try {
			out.flush();
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Rejoue un sous-arbre DOM par startElement, characters et endElement (ceux de la sous-classe).
	 * Un élément créé sans espace de noms (createElement) garde celui en vigueur là où il est écrit.
	 */
	protected void writeNode(Element e) throws SAXException {
		AttributesImpl atts = new AttributesImpl();
		NamedNodeMap nnm = e.getAttributes();
		for (int i = 0; i < nnm.getLength(); i++) {
			Attr a = (Attr) nnm.item(i);
			atts.addAttribute(a.getNamespaceURI(), a.getLocalName() != null ? a.getLocalName() : a.getName(), a.getName(),
					"CDATA", a.getValue());
		}
		String local = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
		startElement(e.getNamespaceURI(), local, e.getNodeName(), atts);
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				writeNode((Element) n);
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				char[] ch = ((CharacterData) n).getData().toCharArray();
				characters(ch, 0, ch.length);
			}
		}
		endElement(e.getNamespaceURI(), local, e.getNodeName());
	}

	private static String prefixe(String qName) {
		int i = qName.indexOf(':');
		return i > 0 ? qName.substring(0, i) : "";
	}

	/** déclare le préfixe sur l'élément en cours d'écriture, sauf s'il y est déjà */
	private void declarer(StringBuilder sb, String prefix, String uri) {
		if (!namespaces.isDeclaredHere(prefix)) {
			namespaces.declare(prefix, uri);
			sb.append(prefix.length() == 0 ? " xmlns" : " xmlns:" + prefix).append("=\"").append(echapper(uri, true)).append('"');
		}
	}

	/** ajoute la déclaration qui lie le préfixe à l'URI, s'il ne l'est pas déjà */
	private void lier(StringBuilder sb, String prefix, String uri) {
		if (uri == null || "xml".equals(prefix) || (prefix.length() > 0 && uri.length() == 0)) {
			return;
		}
		if (!uri.equals(namespaces.getUri(prefix))) {
			declarer(sb, prefix, uri);
		}
	}

	private String echapper(String s, boolean attribut) {
		StringBuilder sb = new StringBuilder(s.length());
		s.codePoints().forEach(c -> {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append(attribut ? "&quot;" : "\""); break;
			case '\t': case '\n': case '\r':
				if (attribut) {
					sb.append("&#").append(c).append(';');
				} else {
					sb.append((char) c);
				}
				break;
			default:
				if (encoder.canEncode(new String(Character.toChars(c)))) {
					sb.appendCodePoint(c);
				} else {
					sb.append("&#").append(c).append(';');
				}
			}
		});
		return sb.toString();
	}

	private void write(String s) throws SAXException {
		try {
			out.write(s);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}
}

/*
 * Checks both directions of XML marshalling: XmlOutputter writes a tree of Item objects, and
 * XmlMarshalParser rebuilds Item objects for the mapped element name. Item is a minimal
 * XmlMarshallable. The parser reads its name attribute through getAttributes, appends text through
 * addCharacterData, attaches nested items through addChild, and calls validate. marshall writes
 * the item back recursively. The tests round-trip special characters under ISO-8859-1, and they
 * show that an unmapped element is skipped with its text while a mapped element inside it is kept.
 */
package fr.quanenix.finances.cp.utils.xml.marshal;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;

public class MarshalTest {

	/**
	 * The only mapped element name, under which every Item writes itself and reports its QName.
	 */
	static final QName ITEM = new QName("urn:t", "item");

	/** objet minimal du test : un attribut, du texte et des enfants */
	public static class Item implements XmlMarshallable {
		String name;
		StringBuilder text = new StringBuilder();
		List<Item> children = new ArrayList<Item>();
		boolean validated;

		/**
		 * The QName argument is unused.
		 */
		public Item(QName qn) {
		}

		/**
		 * Returns this, so the object for the element stays the instance the parser created.
		 */
		public XmlMarshallable getAttributes(XmlAttributes attributes) {
			name = attributes.getValue("", "name");
			return this;
		}

		/**
		 * Text may arrive in several chunks, so it is appended rather than replaced.
		 */
		public void addCharacterData(String cData) {
			text.append(cData);
		}

		public void validate() {
			validated = true;
		}

		public void addChild(XmlMarshallable data, QName xmlTagName) {
			children.add((Item) data);
		}

		/**
		 * Writes the text only when there is some, then the children in order. A root with one
		 * child therefore gives an item element nested inside another.
		 */
		public void marshall(XmlOutputter out) {
			out.startTag(ITEM);
			out.addAttribute("name", name);
			if (text.length() > 0) {
				out.addCharacterData(text.toString());
			}
			for (Item c : children) {
				c.marshall(out);
			}
			out.endTag(ITEM);
		}

		/**
		 * Returns the same instance, not a copy.
		 */
		public Object clone() {
			return this;
		}

		public XmlMarshallable getChildToModify(String uri, String localName, String qName, Attributes atts) {
			// null, so the parser is given no existing child to reuse.
			return null;
		}

		public QName getQName() {
			return ITEM;
		}
	}

	@Test
	public void writtenXmlIsWellFormedEscapedAndReadBack() throws Exception {
		Item root = new Item(ITEM);
		// Quotes, the ampersand and angle brackets must come back unchanged, so the outputter has
		// to escape them inside the attribute.
		root.name = "a \"1\" & <2>";
		Item child = new Item(ITEM);
		child.name = "c";
		child.text.append("x < y & z");
		root.children.add(child);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The writer and the outputter are given the same encoding name. The parsers later read
		// the bytes without being told the charset.
		XmlOutputter out = new XmlOutputter(new OutputStreamWriter(bos, "ISO-8859-1"), "ISO-8859-1");
		root.marshall(out);
		// The bytes are read only after close.
		out.close();

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(bos.toByteArray()));
		assertEquals("a \"1\" & <2>", doc.getDocumentElement().getAttribute("name"));
		assertEquals("x < y & z", doc.getDocumentElement().getElementsByTagNameNS("urn:t", "item").item(0).getTextContent().trim());

		HashMap<QName, Class> mapping = new HashMap<QName, Class>();
		mapping.put(ITEM, Item.class);
		XmlMarshalParser parser = new XmlMarshalParser(mapping, false);
		parser.parse(new ByteArrayInputStream(bos.toByteArray()));
		Item read = (Item) parser.getMarshallable();
		assertEquals(root.name, read.name);
		assertEquals(1, read.children.size());
		assertEquals("x < y & z", read.children.get(0).text.toString().trim());
		// validate runs on both the root and its child.
		assertEquals(true, read.validated && read.children.get(0).validated);
	}

	@Test
	public void unmappedElementsAreSkippedWithTheirText() throws Exception {
		HashMap<QName, Class> mapping = new HashMap<QName, Class>();
		mapping.put(ITEM, Item.class);
		XmlMarshalParser parser = new XmlMarshalParser(mapping, SAXParserFactory.newInstance());
		// other is not mapped, so its text "ignored" never reaches the root, yet the item nested
		// inside it still becomes the root's child.
		parser.parse(new ByteArrayInputStream(
				"<t:item xmlns:t='urn:t' name='r'><t:other>ignored<t:item name='deep'/></t:other></t:item>".getBytes("UTF-8")));
		Item read = (Item) parser.getMarshallable();
		assertEquals("", read.text.toString());
		assertEquals("deep", read.children.get(0).name);
	}
}

/*
 * Configures the marshalling parser with the tag-to-class map for rules and sections, so that
 * parsing a rules file builds a RulesModel tree. getMarshallable casts the root it returns.
 */
package fr.quanenix.finances.dgfip.obmevo.importers.archives.rules;

import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshalParser;

import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Lit un fichier de règles d'import d'archive (RulesModel).
 */
public class RulesParser extends XmlMarshalParser {

	/**
	 * A single static map, filled once in the static block and shared by every parser instance.
	 */
	private static final HashMap<QName, Class<?>> map = new HashMap<QName, Class<?>>();

	static {
		map.put(RulesModel.QN, RulesModel.class);
		map.put(SectionModel.QN, SectionModel.class);
	}

	public RulesParser(SAXParserFactory factory) throws SAXException, ParserConfigurationException {
		super(map, false, factory);
	}

	@Override
	public RulesModel getMarshallable() {
		// The cast assumes the root element is rules; any other root fails with a
		// ClassCastException.
		return (RulesModel) super.getMarshallable();
	}
}

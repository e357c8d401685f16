/*
 * Configures the generic marshalling parser so that each export configuration tag creates an
 * instance of its own model class.
 */
package fr.quanenix.finances.cp.obmevo.export;

import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshalParser;
import fr.quanenix.finances.dgfip.obmevo.export.ExportChampModel;
import fr.quanenix.finances.dgfip.obmevo.export.ExportElementModel;
import fr.quanenix.finances.dgfip.obmevo.export.ExportModel;

import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Lit les lignes d'une configuration d'export : getMarshallable() rend l'ExportModel.
 */
public class ConfigParser extends XmlMarshalParser {

	/**
	 * Static and filled once by the static block: each tag QName maps to the class created for it,
	 * and every parser instance shares this map.
	 */
	private static final HashMap<QName, Class<?>> MAPPING = new HashMap<QName, Class<?>>();

	static {
		MAPPING.put(ExportModel.QN, ExportModel.class);
		MAPPING.put(ExportElementModel.QN, ExportElementModel.class);
		MAPPING.put(ExportChampModel.QN, ExportChampModel.class);
	}

	public ConfigParser() throws SAXException, ParserConfigurationException {
		super(MAPPING, false);
	}
}

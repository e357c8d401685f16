/*
 * Configures an XML marshal parser whose only mapping is the DataResultSetWrapper element to
 * DataResultSetWrapperModel, so parsing a wrapper document yields that model, ready for
 * getDataResultSet.
 */
package fr.quanenix.finances.cp.obmevo.data.impl.mysql.serialization;

import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshalParser;
import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;

import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DrswParser
        extends XmlMarshalParser {

    /**
     * Namespace shared by the wrapper element and its className attribute.
     */
    public static final transient String DRSW_Namespace = "http://obmevo.org/namespaces/data/mysql#drsw";
    
    /**
     * Static and filled once by the block below, so every parser instance shares this one mapping.
     */
    private static HashMap<QName, Class> map = new HashMap<QName, Class>();

    static {
        map.put(DataResultSetWrapperModel.QN, DataResultSetWrapperModel.class);
    }

    public DrswParser() throws SAXException, ParserConfigurationException, FactoryConfigurationError {
        super(map, true, FactoryProvider.getSaxParserFactory());
    }
}

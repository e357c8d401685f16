/*
 * Parses the XML produced by marshalling a MySqlDataResultSet. The same five query-fragment
 * element names map to XPathModel, and MySqlDataResultSet.QN maps to MySqlDataResultSet. One
 * static Mapping is built when the class loads and is shared by every parser instance.
 * DataResultSetWrapperModel creates one parser for each rebuild and takes the result from
 * getMarshallable.
 */
package fr.quanenix.finances.cp.obmevo.data.impl.mysql.serialization;

import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshalParser;
import fr.quanenix.finances.cp.obmevo.data.impl.mysql.MySqlDataResultSet;
import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentsMapping;
import fr.quanenix.finances.dgfip.obmevo.common.config.XPathModel;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Parses a serialized MySqlDataResultSet.
 */
public class MysqlDrsParser
        extends XmlMarshalParser {

    public static final QName XPATH = new QName("xpath");
    public static final QName SQL = new QName("sql");
    public static final QName WHERE_CLAUSE = new QName("where-clause");
    public static final QName FROM_CLAUSE = new QName("from-clause");
    public static final QName SELECT_CLAUSE = new QName("select-clause");
    /**
     * Shared by all instances, so its entries must not be changed after class initialisation.
     */
    private static final Mapping mapping = new Mapping();

    public MysqlDrsParser() throws SAXException, ParserConfigurationException {
        super(mapping, FactoryProvider.getSaxParserFactory());
    }

    public static class Mapping extends DocumentsMapping {

        public Mapping() {
            put(XPATH, XPathModel.class);
            put(SQL, XPathModel.class);
            put(WHERE_CLAUSE, XPathModel.class);
            put(FROM_CLAUSE, XPathModel.class);
            put(SELECT_CLAUSE, XPathModel.class);
            // The root element comes from MySqlDataResultSet itself, so it matches whatever that
            // class writes when marshalled.
            put(MySqlDataResultSet.QN, MySqlDataResultSet.class);
        }
    }
}

/*
 * Parses a serialized data result set whose root element name and model class are chosen by the
 * caller. The nested Mapping binds the five query-fragment element names to XPathModel and the
 * given root name to the given class. The constructor passes that mapping and a SAX parser factory
 * to the marshal parser. DataResultSetWrapperModel uses it with the root name oracle-drs and a
 * class loaded by name.
 */
package fr.quanenix.finances.cp.obmevo.data.impl.mysql.serialization;

import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshalParser;
import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentsMapping;
import fr.quanenix.finances.dgfip.obmevo.common.config.XPathModel;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Parses a serialized data result set whose root element and class are given
 * at construction.
 */
public class GenericDrsParser
        extends XmlMarshalParser {

    /**
     * Element names carry no namespace, so they match only unqualified elements.
     */
    public static final QName XPATH = new QName("xpath");
    public static final QName SQL = new QName("sql");
    public static final QName WHERE_CLAUSE = new QName("where-clause");
    public static final QName FROM_CLAUSE = new QName("from-clause");
    public static final QName SELECT_CLAUSE = new QName("select-clause");

    public GenericDrsParser(QName qn, Class dataResultSetClass) throws SAXException, ParserConfigurationException {
        // A new mapping is built for each parser, unlike MysqlDrsParser, which shares a static
        // one.
        super(new Mapping(qn, dataResultSetClass), FactoryProvider.getSaxParserFactory());
    }

    public static class Mapping
            extends DocumentsMapping {

        public Mapping(QName qn, Class dataResultSetClass) {
            put(XPATH, XPathModel.class);
            put(SQL, XPathModel.class);
            put(WHERE_CLAUSE, XPathModel.class);
            put(FROM_CLAUSE, XPathModel.class);
            put(SELECT_CLAUSE, XPathModel.class);
            // The root entry is added last, after the five fragment entries.
            put(qn, dataResultSetClass);
        }
    }
}

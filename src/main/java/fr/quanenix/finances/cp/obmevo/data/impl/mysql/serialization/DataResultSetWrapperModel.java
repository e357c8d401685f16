/*
 * Wraps a DataResultSet in an XML element so that it can be marshalled and later rebuilt.
 * setDataResultSet records the result set's class name and marshals it as UTF-8 XML into
 * byteBuffer. marshall then writes a DataResultSetWrapper element with that class name as an
 * attribute and the bytes, Base64-encoded, as its text. When a wrapper is read back instead,
 * getAttributes captures the class name and addCharacterData collects the Base64 text.
 * getDataResultSet later decodes that text, parses it with a parser chosen by class name and
 * finishes the result set's initialisation.
 */
package fr.quanenix.finances.cp.obmevo.data.impl.mysql.serialization;

import fr.quanenix.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;
import fr.quanenix.finances.cp.obmevo.data.impl.mysql.MySqlDataResultSet;
import fr.quanenix.finances.dgfip.utils.Base64;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentsModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;
import fr.quanenix.finances.dgfip.obmevo.data.DataResultSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DataResultSetWrapperModel implements XmlMarshallable {

    private static final transient String DEFAULT_XML_ENCODING = "UTF-8";
    private static final Logger LOGGER = LoggerFactory.getLogger(DataResultSetWrapperModel.class);
    /**
     * Root element name; DrswParser maps it to this class so that parsing a wrapper document
     * produces this model.
     */
    public static final QName QN = new QName(DrswParser.DRSW_Namespace, "DataResultSetWrapper", "d");
    /**
     * Namespaced attribute carrying the wrapped result set's class name; getDataResultSet uses it
     * to pick a parser.
     */
    public static final QName ATTR_ClassName = new QName(DrswParser.DRSW_Namespace, "className", "d");

    private String className;
    /**
     * Base64 text gathered while parsing; it is only used while byteBuffer is null.
     */
    private StringBuilder stringBuffer = new StringBuilder();
    /**
     * Raw XML bytes of the wrapped result set; null until setDataResultSet or the first
     * getDataResultSet decode, and preferred over stringBuffer once set.
     */
    private byte[] byteBuffer;

    public DataResultSetWrapperModel(QName tag) {
        super();
    }

    @Override
    public void addCharacterData(String cData) throws SAXException {
        // A SAX parser may deliver one element's text in several chunks, so each chunk is appended
        // rather than replacing the text.
        stringBuffer.append(cData);
    }

    @Override
    public void addChild(XmlMarshallable child, QName tag) throws SAXException {
        // The wrapper element holds only text, so any nested element aborts the parse.
        throw new SAXException("unexpected child: " + tag);
    }

    @Override
    public XmlMarshallable getAttributes(XmlAttributes attributes) throws SAXException {
        // The lookup is by namespace and local name; an attribute without the wrapper namespace is
        // not found, className stays null, and marshall then throws.
        className = attributes.getValue(ATTR_ClassName.getNamespaceURI(), ATTR_ClassName.getLocalPart());
        return this;
    }

    @Override
    public XmlMarshallable getChildToModify(String uri, String localName, String qName, Attributes atts) {
        return null;
    }

    @Override
    public void marshall(XmlOutputter output) {
        output.startTag(QN);
        if (className != null) {
            output.addAttribute(ATTR_ClassName, className);
        } else {
            throw new RuntimeException("className must not be null !!!");
        }

        // After setDataResultSet, or after getDataResultSet has decoded the text, the bytes are
        // re-encoded; otherwise the parsed text is written back as it was received.
        if (byteBuffer != null) {
            output.addCharacterData(Base64.encodeBytes(byteBuffer, true));
        } else {
            output.addCharacterData(stringBuffer.toString());
        }
        output.endTag(QN);
    }

    @Override
    public void validate() throws InvalidXmlDefinition {
        // nothing to check here: the text is decoded when the result set is asked for
    }

    @Override
    public QName getQName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public DataResultSetWrapperModel clone() {
        return this;
    }

    /**
     * Rebuilds the wrapped data result set from its serialized xml form.
     *
     * @return the data result set, or null if it could not be rebuilt
     */
    public DataResultSet getDataResultSet() {
        // The class name decides the parser: either the exact MySqlDataResultSet name or any name
        // containing OracleDataResultSet; every other name is rejected below.
        if (MySqlDataResultSet.class.getName().equals(className)
                || className.contains("OracleDataResultSet")) {
            try {
                if (MySqlDataResultSet.class.getName().equals(className)) {
                    MysqlDrsParser parser = new MysqlDrsParser();
                    // The text is decoded only once; the bytes are cached so that later calls and
                    // marshall reuse them.
                    if (byteBuffer == null) {
                        byteBuffer = Base64.decode(stringBuffer.toString());
                    }
                    parser.parse(new ByteArrayInputStream(byteBuffer));
                    XmlMarshallable obj = parser.getMarshallable();
                    MySqlDataResultSet mdrs = (MySqlDataResultSet) obj;
                    // The parsed object is not usable until finishInit has given it the documents
                    // configuration from Loader.
                    mdrs.finishInit(Loader.getDocumentsInfos(null));
                    return mdrs;
                } else {
                    // This result set class is loaded by name and parsed under the root element
                    // oracle-drs, so its finishInit is found and invoked through reflection.
                    GenericDrsParser parser = new GenericDrsParser(new QName("oracle-drs"), Class.forName("org.obmevo.persist.oracle.impl.OracleDataResultSet"));
                    if (byteBuffer == null) {
                        byteBuffer = Base64.decode(stringBuffer.toString());
                    }
                    parser.parse(new ByteArrayInputStream(byteBuffer));
                    XmlMarshallable obj = parser.getMarshallable();
                    DataResultSet mdrs = (DataResultSet) obj;
                    mdrs.getClass().getMethod("finishInit", DocumentsModel.class).invoke(mdrs, Loader.getDocumentsInfos(null));
                    return mdrs;
                }
            } catch (Exception ex) {
                // Any failure in decoding, parsing, class loading or reflection is logged and
                // turns into a null result instead of an exception.
                LOGGER.error("getDataResultSet()", ex);
            }
            return null;
        } else {
            throw new UnsupportedOperationException(className + " is not yet supported as a serializable DataResultSet");
        }
    }

    /**
     * Serializes the data result set as xml into the byte buffer.
     *
     * @param drs the data result set to wrap
     */
    public void setDataResultSet(DataResultSet drs) {
        className = drs.getClass().getName();
        if (drs instanceof XmlMarshallable) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The same charset is given to the writer and, by name, to XmlOutputter, so the
                // encoding the output declares matches its bytes.
                Charset cs = Charset.forName(DEFAULT_XML_ENCODING);
                OutputStreamWriter osw = new OutputStreamWriter(baos, cs);
                XmlOutputter out = new XmlOutputter(osw, cs.name());
                ((XmlMarshallable) drs).marshall(out);
                // OutputStreamWriter buffers encoded characters; without the flush, toByteArray
                // could miss the tail of the XML.
                osw.flush();
                byteBuffer = baos.toByteArray();
                // The old parsed text is dropped because the new bytes replace it.
                stringBuffer = new StringBuilder();
            } catch (Exception ex) {
                LOGGER.error("setDataResultSet(DataResultSet)", ex);
                // Serialization failures are logged and then rethrown unchecked, with the class
                // name and cause.
                throw new IllegalStateException("could not serialize " + className, ex);
            }
        } else {
            throw new UnsupportedOperationException(drs.getClass().getName() + ": not yet supported as a serializable DataResultSet");
        }
    }
}

package fr.quanenix.finances.cp.utils.xml.marshal;

import fr.quanenix.finances.cp.utils.xml.marshal.escapers.NamespaceContextImpl;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.InvalidParameterException;

import javax.xml.namespace.QName;

/**
 * <em><b>Description</b>
 * XmlOutputter est un outil simple permettant de produire un flux XML
 * dans l'encodage du flux de sortie.
 * </em>
 */
public class XmlOutputter {
    private final static java.text.SimpleDateFormat sdf
            = new java.text.SimpleDateFormat("yyyy-MM-dd");
    private final static java.text.SimpleDateFormat dt_sdf
            = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");
    private final static org.apache.log4j.Logger logger
            = org.apache.log4j.Logger.getLogger(XmlOutputter.class);
    private final static String DEFAULT_ENCODING = "UTF-8";
    private String encoding;
    private OutputStreamWriter os;
    private final static String CRLF = java.lang.System.getProperty("line.separator");

    private boolean writeStarted=false;//indique si une écriture à démarré

    private NamespaceContextImpl nsCtx;
    java.nio.charset.Charset cs=null;
    private int indentLevel = 0;//niveau d'indentation
    public final transient static String INDENT_STR = " ";
    private java.util.Vector<Attribute> attributes = null;
    private boolean attributesFlushed = false;//sert à savoir s'il faut flusher les attribut (par exempple sur un addCharacterData)
    private String indentStr = INDENT_STR;
    private java.util.Stack<MutableBoolean> stack = null;//Vaut à true s'il y a une balise enfant

    private CharacterEscaper escaper = null;

    private java.util.Stack<String> nsStack = null;

    class Attribute {

        private String attName = null;
        private String value = null;
        private QName attQ = null;

        public Attribute(String attName, String value) {
            this.attName = attName;
            this.value = value;
        }

        public Attribute(QName attQ, String value) {
            this.attQ = attQ;
            this.value = value;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            if (this.attName != null) {
                sb.append(" ").append(this.attName).append("=\"");
            } else {
                sb.append(" ");
                if (this.attQ.getPrefix() != null && this.attQ.getPrefix().length() > 0) {
                    sb.append(this.attQ.getPrefix()).append(":");
                }
                sb.append(this.attQ.getLocalPart()).append("=\"");
            }

            if (value != null) {
                // "&" is replaced first. Otherwise the "&" inside the "&lt;", "&quot;" and other
                // entities added afterwards would be escaped again.
                sb.append(value.replaceAll("&", "&amp;"
                ).replaceAll("<", "&lt;")
                        .replaceAll(">", "&gt;")
                        .replaceAll("\"", "&quot;")
                        .replaceAll("'", "&apos;")
                );
            }

            sb.append("\"");
            return sb.toString();
        }

        /**
         * This is the form flushAttributes uses. The value is escaped by the encoding-specific
         * escaper instead of the fixed replacements above.
         */
        public String toString(CharacterEscaper escaper) {
            StringBuffer sb = new StringBuffer();
            if (this.attName != null) {
                sb.append(" ").append(this.attName).append("=\"");
            } else {
                sb.append(" ");
                if (this.attQ.getPrefix() != null && this.attQ.getPrefix().length() > 0) {
                    sb.append(this.attQ.getPrefix()).append(":");
                }
                sb.append(this.attQ.getLocalPart()).append("=\"");
            }
            if (value != null) {
                sb.append(escaper.escapeString(value));
            }
            sb.append("\"");
            return sb.toString();
        }
    }

    public XmlOutputter(java.io.OutputStreamWriter out, String encoding) {
        this.os = out;
        this.encoding = encoding;
        init();
    }

    public XmlOutputter(java.io.OutputStreamWriter out) {
        this(out, DEFAULT_ENCODING);
    }

    /**
     * Ajoute un attribut numérique au tag courrant
     *
     * @param attr
     * @param value
     *
     */
    public void addAttribute(String attr, int value) {
        addAttribute(attr, Integer.toString(value));
    }

    public void addAttribute(QName attr, int value) {
        addAttribute(attr, Integer.toString(value));
    }

    /**
     * Ajoute un attribut numérique au tag courrant
     *
     * @param attr
     * @param value
     *
     */
    public void addAttribute(String attr, long value) {
        addAttribute(attr, Long.toString(value));
    }

    public void addAttribute(QName attr, long value) {
        addAttribute(attr, Long.toString(value));
    }

    /**
     * Ajoute un attribut de texte au tag courrant
     *
     * @param attr
     * @param value
     *
     */
    public void addAttribute(String attr, String value) {
        // Attributes are buffered until the next flush. They only reach the current tag if added
        // before any text, comment, CDATA or child tag.
        this.attributes.add(new Attribute(attr, value));
    }

    public void addAttribute(QName attr, String value) {
        this.attributes.add(new Attribute(attr, value));
    }

    public void addAttribute(String attr, java.math.BigDecimal value) {
        addAttribute(attr, value.toString());
    }

    public void addAttribute(QName attr, java.math.BigDecimal value) {
        addAttribute(attr, value.toString());
    }

    /**
     * Ajoute un attribut booléen au tag courrant
     *
     * @param attr
     * @param value
     *
     */
    public void addAttribute(String attr, boolean value) {
        addAttribute(attr, value ? "true" : "false");
    }

    public void addAttribute(QName attr, boolean value) {
        addAttribute(attr, value ? "true" : "false");
    }

    public void addAttribute(String attName, java.util.Date date) {
        addAttribute(attName, formatDate(sdf, date));
    }

    public void addAttribute(QName attr, java.util.Date date) {
        addAttribute(attr, formatDate(sdf, date));
    }

    /**
     * Ajoute un attribut date et heure au tag courrant
     *
     * @param attName
     * @param date
     *
     */
    public void addDateTimeAttribute(String attName, java.util.Date date) {
        addAttribute(attName, formatDate(dt_sdf, date));
    }

    public void addDateTimeAttribute(QName attr, java.util.Date date) {
        addAttribute(attr, formatDate(dt_sdf, date));
    }

    private static String formatDate(java.text.SimpleDateFormat fmt, java.util.Date date) {
        synchronized (fmt) {
            return fmt.format(date);
        }
    }

    /**
     * Ecrit du texte dans un tag. Ce texte est flush relachant ainsi
     * automatiquement les attributs. Ce texte est échappé selon l'encodage
     * du document.
     *
     * @param cData
     *
     */
    public void addCharacterData(String cData) {
        // Text closes the start tag first. Attributes added after this point are not written for
        // this element.
        flushAttributes(false);
        try {
            this.os.write(escaper.escapeString(cData));
        } catch (java.lang.Throwable t) {
            throw new IllegalStateException(t);
        }
        //Contrôle qu'il n'y a pas de retour chariot dans les données
        if (cData.indexOf("\n") != -1) {
            this.stack.peek().setValue(true);
        }
    }

    /**
     * Ajoute un commentaire au document final. Ce commentaire provoque le flush
     * des attributs.
     *
     * @param comment
     *
     */
    public void addComment(String comment) {
        this.writeStarted = true;
        flushAttributes(false);
        try {
            this.os.write("<!-- ");
            this.os.write(comment);
            this.os.write(" -->");
        } catch (java.lang.Throwable t) {}
    }

    /**
     * Ecrit dans le flux la fermeture d'une balise
     *
     * @param tag
     * @throws InvalidParameterException
     *
     */
    public void endTag(String tag)
            throws InvalidParameterException {
        // attributesFlushed still false means nothing was written after the start tag. The else
        // branch then closes the element as "<tag/>" and writes no end tag.
        if (this.attributesFlushed) {
            this.indentLevel--;
            MutableBoolean bool = this.stack.pop();
            // True when the element got a child tag or text containing a newline. The end tag then
            // goes on its own line, indented to the element's depth.
            if (bool.booleanValue()) {
                try {
                    writeIndent();
                } catch (java.lang.Throwable t) {}
            }
            try {
                this.os.write("</");
                this.os.write(tag);
                os.write(">");
            } catch (java.lang.Throwable t) {}
            // After the outermost element closes, a line separator ends the document.
            if (indentLevel == 0) {
                try {
                    this.os.write(CRLF);
                } catch (java.lang.Throwable t) {}
            }
        } else {
            flushAttributes(true);
            this.indentLevel--;
            this.stack.pop();
        }
    }

    public void endTag(QName tag)
            throws InvalidParameterException {
        if (this.attributesFlushed) {
            this.indentLevel--;
            MutableBoolean bool = this.stack.pop();
            if (bool.booleanValue()) {
                try {
                    writeIndent();
                } catch (java.lang.Throwable t) {}
            }
            try {
                this.os.write("</");
                if (tag.getPrefix() != null && tag.getPrefix().length() > 0) {
                    this.os.write(tag.getPrefix());
                    this.os.write(":");
                }
                this.os.write(tag.getLocalPart());
                this.os.write(">");
            } catch (java.lang.Throwable t) {}
            if (indentLevel == 0) {
                try {
                    this.os.write(CRLF);
                } catch (java.lang.Throwable t) {}
            }
        } else {
            flushAttributes(true);
            this.indentLevel--;
            this.stack.pop();
        }
        // The pop pairs with the push in startTag(QName), so every startTag(QName) needs a
        // matching endTag(QName). The mapping is removed only when this element declared it, which
        // keeps an outer declaration of the same URI in scope.
        String ns = tag.getPrefix().concat(":").concat(tag.getNamespaceURI());
        String pushed = nsStack.pop();
        if (ns.equals(pushed)) {
            nsCtx.removeMapping(tag.getPrefix());
        }
    }

    /**
     * Writes all pending attributes at most once per tag. close=true ends the tag as empty ("/>"),
     * false leaves it open for content (">").
     */
    private void flushAttributes(boolean close) {
        if (!this.attributesFlushed) {
            for (Attribute attr : this.attributes) {
                try {
                    this.os.write(attr.toString(escaper));
                } catch (Throwable t) {
                    throw new IllegalStateException(t);
                }
            }
            this.attributesFlushed = true;
            try {
                if (close) {
                    this.os.write("/>");
                } else {
                    this.os.write(">");
                }
            } catch (Throwable t) {
                throw new IllegalStateException(t);
            }
        }

    }

    public void addCData(String cData) {
        flushAttributes(false);
        try {
            this.os.write("<![CDATA[");
            // The content is written as is, without escaping.
            this.os.write(cData);
            this.os.write("]]>");
        } catch (java.io.IOException ex) {
            logger.error(ex, ex);
        }
    }

    /**
     * Initialize l'instance et vérifie la compatibilité de l'encodage. Provoque
     * une exception si l'encodage ne correspond pas. L'écriture du préambule du
     * document est ici.
     *
     * @throws RuntimeException
     *
     */
    private void init()
            throws RuntimeException {

        String osEncoding = XmlOutputter.fmtEncoding(this.os.getEncoding());
        // Both names go through fmtEncoding, so "utf-8" and the writer's "UTF8" both become "UTF8"
        // and match. Any other mismatch aborts construction, since declaring one encoding while
        // writing another would corrupt the output.
        if (!osEncoding.equals(XmlOutputter.fmtEncoding(encoding))) {
            logger.debug("compare "+osEncoding+" to "+fmtEncoding(encoding));
            throw new RuntimeException("Can not create an " + encoding + "-XmlOutputter on a " + this.os.getEncoding() + "-OutputStreamWritter");
        }
        this.attributes = new java.util.Vector<Attribute>();
        this.stack = new java.util.Stack<MutableBoolean>();

        this.writeStarted = true;

        this.escaper = CharacterEscaperFactory.getCharacterEscaper(encoding);

        this.nsCtx = new NamespaceContextImpl();
        this.nsStack = new java.util.Stack<String>();

        try {// écriture du préambule
            this.os.write("<?xml version=\"1.0\" encoding=\"");
            this.os.write(encoding);
            // The declaration is left without its closing ">": attributesFlushed starts false with
            // no attributes, so the first flushAttributes(false), from startTag, addComment or
            // text, writes the ">" and completes "?>".
            this.os.write("\"?");//pas de > !!!

        } catch (java.lang.Throwable t) {
        }
    }

    //Formatte un nom d'encodage pour être comparé avec d'autres
    //Majuscules, sans accents, sans caractères spéciaux, sans espace
    //Cela permet de filtrer les problèmes de type de la casse ou de présence d'accent
    //dans les noms d'encodage fournis par la JVM
    private static String fmtEncoding(String encoding) {
        StringBuilder sb = new StringBuilder();
        for (char c : encoding.toCharArray()) {
            if ('A' <= c && c <= 'Z') {
                sb.append(c);
            }
            if ('0' <= c && c <= '9') {
                sb.append(c);
            }
            if ('a' <= c && c <= 'z') {
                sb.append(Character.toUpperCase(c));
            }
        }
        return sb.toString();
    }

    /**
     * Modifie la séquence utilisée pour l'indentation. Par défaut, un espace.
     *
     * @param s
     *
     */
    public void setIndentStr(String s) {
        this.indentStr = s;
    }

    /**
     * Permet de démarrer une nouvelle balise.
     *
     * Flush les attributs de la balise précèdents et indente la ligne
     *
     * @param tag
     *
     */
    public void startTag(String tag) {
        // The parent's pending attributes must be written and its start tag closed with ">" before
        // they are cleared and this tag is opened.
        flushAttributes(false);
        this.attributesFlushed = false;
        this.attributes.removeAllElements();//required in order to reinit attribute vector
        try {
            writeIndent();
            this.os.write("<");
            this.os.write(tag);
            this.indentLevel++;
            if (!stack.isEmpty()) {
                stack.peek().setValue(true);//indique qu'il y a une balise enfant
            }
        } catch (java.lang.Throwable t) {
        }
        // Each open element gets a flag, initially false, meaning "has a child or multi-line
        // text". Starting a child sets its parent's flag just above.
        stack.push(new MutableBoolean(false));
    }

    public void startTag(QName tag) {
        flushAttributes(false);
        this.attributesFlushed = false;
        this.attributes.removeAllElements();//required in order to reinit attribute vector
        try {
            writeIndent();
            this.os.write("<");
            if (tag.getPrefix() != null && tag.getPrefix().length() > 0) {
                this.os.write(tag.getPrefix());
                this.os.write(":");
            }
            this.os.write(tag.getLocalPart());
            java.util.Iterator it = nsCtx.getPrefixes(tag.getNamespaceURI());
            // A null iterator is taken to mean the URI has no prefix in scope yet. The xmlns
            // declaration is then written on this element and recorded so that descendants don't
            // repeat it.
            if (it == null) {
                this.os.write(" xmlns");
                if (tag.getPrefix() != null && tag.getPrefix().length() > 0) {
                    this.os.write(":");
                    this.os.write(tag.getPrefix());
                }
                this.os.write("=\"");
                this.os.write(tag.getNamespaceURI());
                this.os.write("\"");
                nsCtx.addMapping(tag.getPrefix(), tag.getNamespaceURI());
                nsStack.push(tag.getPrefix().concat(":").concat(tag.getNamespaceURI()));
            } else {

                // Pushes null so that nsStack stays in step with element depth even when nothing
                // was declared.
                nsStack.push(null);
            }
            this.indentLevel++;
            if (!stack.isEmpty()) {
                stack.peek().setValue(true);//indique qu'il y a une balise enfant
            }
        } catch (java.lang.Throwable t) {
            throw new IllegalStateException(t);
        }
        stack.push(new MutableBoolean(false));
    }

    /**
     * Writes a line separator, then indentLevel copies of indentStr. At level 2 with the default "
     * " that is two spaces.
     */
    public void writeIndent()
            throws java.io.IOException {
        this.os.write(CRLF);
        for (int i = 0; i < this.indentLevel; i++) {
            this.os.write(this.indentStr);
        }
    }

    /**
     * close le stream sous-jacent. Attention, c'<b>est <code>close()</code></b>
     * qui produit le flush final du document xml en sortie.
     *
     * @throws IOException
     */
    public void close()
            throws java.io.IOException {
        // Flushing before closing makes sure buffered output, including the last end tags, reaches
        // the underlying stream.
        this.os.flush();
        this.os.close();
    }

    public java.io.OutputStreamWriter getWriter() {
        return os;
    }
}

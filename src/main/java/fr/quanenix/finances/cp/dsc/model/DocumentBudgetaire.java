package fr.quanenix.finances.cp.dsc.model;

import fr.quanenix.finances.cp.dsc.common.Constants;
import fr.quanenix.finances.cp.print.utils.NomenclatureUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestException;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Nodes;
import nu.xom.ParsingException;
import nu.xom.Serializer;
import nu.xom.XPathContext;
import nu.xom.canonical.Canonicalizer;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * A budget document (namespace http://www.minefi.quanenix.fr/cp/demat/docbudgetaire) held as a XOM document, with the markers that DSC reads
 * and writes on it. They are children of the root element:
 * <ul>
 * <li>{@code <VersionSchema V="..."/>}: version of the schema the flux follows (first child);</li>
 * <li>{@code <VersionOutil outil="DSC-COMMUN" version="..."/>} and
 * {@code <VersionOutil outil="REMAT" version="N[_millesime]"/>}: versions of the calculation tools,
 * after {@code Budget} (the print program reads the REMAT one);</li>
 * <li>{@code <Scellement date="xs:dateTime" md5="..."/>}: the seal, after the tool versions. Its md5
 * is the MD5 of the canonical XML of the document without the Scellement element.</li>
 * </ul>
 */
public class DocumentBudgetaire {

    private static final String NS = Constants.DOC_BUDG_NS;
    private static final String OUTIL_REMAT = "REMAT";
    private static final String OUTIL_DSC_COMMON = "DSC-COMMUN";

    private static final XPathContext CTX = new XPathContext("n", NS);

    private final Document budget;

    public DocumentBudgetaire(Document doc) {
        this.budget = doc;
    }

    public static DocumentBudgetaire buildFromFile(File f) throws IOException, ParsingException {
        return new DocumentBudgetaire(new Builder().build(f));
    }

    /**
     * Writes the document as UTF-8, without re-indenting it, so a sealed document read back gives
     * the same seal.
     */
    public void saveBudget(File f) throws IOException {
        try (OutputStream os = new FileOutputStream(f)) {
            Serializer serializer = new Serializer(os, "UTF-8");
            serializer.write(budget);
            serializer.flush();
        }
    }

    public Document getBudget() {
        return budget;
    }

    /** The EnTeteDocBudgetaire element, or null. */
    public Element getEntete() {
        Nodes n = budget.query("/n:DocumentBudgetaire/n:EnTeteDocBudgetaire", CTX);
        return n.size() > 0 ? (Element) n.get(0) : null;
    }

    public String readNomenclature() {
        return readValue("/n:DocumentBudgetaire/n:Budget/n:EnTeteBudget/n:Nomenclature/@V");
    }

    /** "M14-M14_COM_SUP3500" gives "M14" (see {@link NomenclatureUtils}). */
    public static String getNormeFromNomenclature(String nomenclature) {
        return NomenclatureUtils.getNormeFromNomenclature(nomenclature);
    }

    /** "M14-M14_COM_SUP3500" gives "M14_COM_SUP3500" (see {@link NomenclatureUtils}). */
    public static String getDeclinaisonFromNomenclature(String nomenclature) {
        return NomenclatureUtils.getDeclinaisonFromNomenclature(nomenclature);
    }

    public String readExercice() {
        return readValue("/n:DocumentBudgetaire/n:Budget/n:BlocBudget/n:Exer/@V");
    }

    public void setExercice(String exercice) {
        Element exer = (Element) budget.query("/n:DocumentBudgetaire/n:Budget/n:BlocBudget/n:Exer", CTX).get(0);
        exer.addAttribute(new Attribute("V", exercice));
    }

    // ---- schema version

    public String readSchemaVersion() {
        return readValue("/n:DocumentBudgetaire/n:VersionSchema/@V");
    }

    public void removeSchemaVersion() {
        detachAll("/n:DocumentBudgetaire/n:VersionSchema");
    }

    public void addSchemaVersion(String version) {
        Element el = new Element("VersionSchema", NS);
        el.addAttribute(new Attribute("V", version));
        budget.getRootElement().insertChild(el, 0);
    }

    // ---- tool versions

    public String readDscCommonVersion() {
        return readToolVersion(OUTIL_DSC_COMMON);
    }

    public void removeDscCommonVersion() {
        removeToolVersion(OUTIL_DSC_COMMON);
    }

    public void addDscCommonVersion(String version) {
        addToolVersion(OUTIL_DSC_COMMON, version);
    }

    public String readRematVersion() {
        return readToolVersion(OUTIL_REMAT);
    }

    public void removeRematVersion() {
        removeToolVersion(OUTIL_REMAT);
    }

    public void addRematVersion(String version) {
        addToolVersion(OUTIL_REMAT, version);
    }

    private String readToolVersion(String outil) {
        return readValue("/n:DocumentBudgetaire/n:VersionOutil[@outil='" + outil + "']/@version");
    }

    private void removeToolVersion(String outil) {
        detachAll("/n:DocumentBudgetaire/n:VersionOutil[@outil='" + outil + "']");
    }

    /** One VersionOutil per tool: an existing one for the same tool is replaced. */
    private void addToolVersion(String outil, String version) {
        removeToolVersion(outil);
        Element el = new Element("VersionOutil", NS);
        el.addAttribute(new Attribute("outil", outil));
        el.addAttribute(new Attribute("version", version));
        insertAfterBudgetBlock(el);
    }

    // ---- seal

    public boolean isSealed() {
        return getSeal() != null;
    }

    /**
     * Seals the document: a previous seal is replaced by {@code <Scellement date md5/>}.
     *
     * @param xsDateTime seal date in xs:dateTime form; null means now.
     */
    public void seal(String xsDateTime) throws IOException {
        Element old = getSeal();
        if (old != null) {
            old.detach();
        }
        String date = xsDateTime;
        if (date == null || date.isEmpty()) {
            try {
                date = DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()).toXMLFormat();
            } catch (DatatypeConfigurationException ex) {
                throw new IllegalStateException(ex);
            }
        }
        Element seal = new Element("Scellement", NS);
        seal.addAttribute(new Attribute("date", date));
        seal.addAttribute(new Attribute("md5", computeSealMd5()));
        insertAfterBudgetBlock(seal);
    }

    /**
     * Does nothing on a document without seal.
     *
     * @throws DigestException when the document no longer matches its seal.
     */
    public void checkSealIfExist() throws IOException, DigestException {
        Element seal = getSeal();
        if (seal == null) {
            return;
        }
        String expected = seal.getAttributeValue("md5");
        String actual = computeSealMd5();
        if (!actual.equalsIgnoreCase(expected)) {
            throw new DigestException("Le flux a été modifié après son scellement du "
                    + seal.getAttributeValue("date") + " (md5 attendu " + expected + ", trouvé " + actual + ").");
        }
    }

    /** MD5 of the canonical XML of a copy of the document without its Scellement element. */
    private String computeSealMd5() throws IOException {
        Document copy = (Document) budget.copy();
        Nodes seals = copy.query("/n:DocumentBudgetaire/n:Scellement", CTX);
        for (int i = 0; i < seals.size(); i++) {
            seals.get(i).detach();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        new Canonicalizer(bos).write(copy);
        return DigestUtils.md5Hex(bos.toByteArray());
    }

    private Element getSeal() {
        Nodes n = budget.query("/n:DocumentBudgetaire/n:Scellement", CTX);
        return n.size() > 0 ? (Element) n.get(0) : null;
    }

    // ---- helpers

    private String readValue(String xpath) {
        Nodes n = budget.query(xpath, CTX);
        return n.size() > 0 ? n.get(0).getValue() : null;
    }

    private void detachAll(String xpath) {
        Nodes n = budget.query(xpath, CTX);
        for (int i = 0; i < n.size(); i++) {
            n.get(i).detach();
        }
    }

    /**
     * Inserts a root child after the last Budget or VersionOutil element (so before a seal or a
     * control report), or at the end when there is neither.
     */
    private void insertAfterBudgetBlock(Element el) {
        Element root = budget.getRootElement();
        int pos = root.getChildCount();
        Elements children = root.getChildElements();
        for (int i = 0; i < children.size(); i++) {
            Element child = children.get(i);
            if (NS.equals(child.getNamespaceURI())
                    && ("Budget".equals(child.getLocalName()) || "VersionOutil".equals(child.getLocalName()))) {
                pos = root.indexOf(child) + 1;
            }
        }
        root.insertChild(el, pos);
    }
}

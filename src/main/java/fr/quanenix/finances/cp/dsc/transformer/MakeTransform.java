package fr.quanenix.finances.cp.dsc.transformer;

import java.io.BufferedInputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * classe qui applique une transfo XSL sur un budget Il requiert d'avoir la nomenclature chargée en mémoire
 */
public class MakeTransform {

    /**
     * Le logger
     */
    private static Logger logger = LoggerFactory.getLogger(MakeTransform.class);

    /**
     * le budget à transformer
     */
    private Element budget;

    /**
     * la nomenclature
     */
    private Document nomenclature;

    /**
     * constructeur
     *
     * @param budg
     * @param nomencl
     */
    public MakeTransform(Element budg, Document nomencl) {
        super();
        this.budget = budg;
        this.nomenclature = nomencl;
    }

    /**
     * Applique la grille XLS de transformation
     *
     * @return
     * @throws Exception
     */
    public Node transformBudget(String xslStream) throws Exception {

        TransformerFactory tFactory = new TransformerFactoryImpl();
        // xslStream is a class-path resource name. An unknown name makes getResource return null
        // and fails here.
        Transformer transformer;
        try (BufferedInputStream xsl = new BufferedInputStream(
                this.getClass().getClassLoader().getResource(xslStream).openStream())) {
            transformer = tFactory.newTransformer(new StreamSource(xsl));
        }

        // préparation du resultat DOM.
        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document root = db.newDocument();
        // The output is written under a new LignesBudget element, and that element is the node
        // returned.
        Element result = root.createElementNS("http://www.minefi.quanenix.fr/cp/demat/docbudgetaire",
                "LignesBudget");
        DOMResult domr = new DOMResult(result);

        // ajout nomenclature en paramètre
        transformer.setParameter("nomenclature", new DOMSource(this.nomenclature));

        // show DOM pour debug
        this.showDomInLog(new DOMSource(this.nomenclature));

        // The whole document owning budget is transformed, so the stylesheet starts from its root,
        // not from budget.
        transformer.transform(new DOMSource(budget.getOwnerDocument()), domr);
        return domr.getNode();
    }

    /**
     * visualisation du DOM en log niveau debug
     *
     * @param dom
     */
    private void showDomInLog(DOMSource dom) {
        try {
            TransformerFactory tf = new TransformerFactoryImpl();
            Transformer t = tf.newTransformer();
            StringWriter stw = new StringWriter();
            t.transform(dom, new StreamResult(stw));
            stw.flush();
            logger.debug(stw.toString());

        } catch (TransformerException e) {
            logger.error("Erreur lors de la visualisation du DOM : " + e.getMessage(), e);
        }

    }
}

/*
 * Runs a fixed chain of Saxon XSLT steps over a XOM budget document, and subclasses supply the
 * nomenclature, the rules file, the enrichment stylesheet and any stylesheet by resource name.
 * applyTransform first checks the budget's codes against the nomenclature with CHECK_CODES.xsl.
 * When the run property dsc.action is "calculate", it then runs the "pre" rule stylesheets, sets
 * aside lines holding a Fonction when NatFonc is "3", applies the enrichment, runs the post rules,
 * merges the set-aside output back and appends the check result under the root. Every stylesheet
 * output is merged into the budget in place by appendNewLines. The run properties and the XPath
 * context binding prefix n must be set before applyTransform, and libelleCompteur carries the last
 * merge summary into afficheDuree's timing logs.
 */
package fr.quanenix.finances.cp.dsc.transformer;

import fr.quanenix.finances.cp.dsc.utils.BasicXPathVariableResolver;
import fr.quanenix.finances.cp.dsc.utils.JarResourceLoader;
import fr.quanenix.finances.cp.dsc.utils.SimpleIntervalParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import net.sf.saxon.Controller;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.xpath.XPathFactoryImpl;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;
import nu.xom.Serializer;
import nu.xom.XPathContext;
import nu.xom.converters.DOMConverter;
import nu.xom.jaxen.NamespaceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ErrorHandler;

/**
 * Classe de base participant au Template Pattern de la transformation. Peut être etendue ou directement implementee
 * selon le besoin ... Ajout des méthodes de calcul du temps passé dans une transformation et de l'application de
 * l'enrichissement et des regles non triviales... On va du général au particulier ;-) C'est ici qu'on met l'enrichi
 * avant le particulier (regles) On peut aussi créer un template pattern pour modifier le besoin complet, ex :
 * surcharge des getNomenclature
 */
public abstract class AbstractProvider implements DocumentTransformer {
    public NamespaceContext NS_CTX;

    private static final Logger logger = LoggerFactory.getLogger(AbstractProvider.class);

    /**
     * Saxon XPath factory built in the constructor, used to compile each rule's run-if condition
     * against the variables $actesB, $natFonc and $natDec.
     */
    public XPathFactory xpf;

    private Properties runProperties;

    /**
     * Output of CHECK_CODES.xsl, held from the start of applyTransform until a copy is appended
     * under the root at the end of the calculate branch.
     */
    private Document checkCodeResult;

    private boolean documentIsNew = false;

    /**
     * Summary written by appendNewLines (lines added and deleted), reset before each post rule and
     * appended to every duration log line.
     */
    private String libelleCompteur;

    /**
     * Namespace context used by every n: query in this class; it stays null until setDocBudgCtx is
     * called.
     */
    private XPathContext docBudgCtx;

    private JarResourceLoader jarResourceLoader;

    /**
     * The processor and tFactory share one Saxon configuration, so trees wrapped by the
     * processor's DocumentBuilder are fed to transformers built on that same configuration.
     */
    private Processor processor = new Processor(false);
    private TransformerFactoryImpl tFactory = new TransformerFactoryImpl(processor.getUnderlyingConfiguration());

    private String versionOutils;

    private String millesimeOutils;

    /**
     * Builds the Saxon XPath factory directly; any Throwable, Errors included, is logged and
     * rethrown as a RuntimeException, so no provider exists without it.
     */
    public AbstractProvider() {
        super();
        try {
            xpf = new XPathFactoryImpl();
        } catch (Throwable t) {
            logger.error("Instanciation de saxon XPathFactoryImpl impossible !!! Erreur Grave !!!\n\n", t);
            throw new RuntimeException(t);
        }
    }

    /**
     * Affiche dans le log la durée écoulée depuis dtDebutFichier et retourne l'instant courant.
     */
    public long afficheDuree(final long dtDebutFichier, final String libelle) throws Exception {
        if (this.libelleCompteur != null) {
        }
        long fin = System.currentTimeMillis();
        SimpleIntervalParser interval = new SimpleIntervalParser(fin - dtDebutFichier);
        final String[] splitLibelle = libelle.split("/");
        String libelleCourt = new String();
        // Keeps only the last two "/" segments for the log, e.g.
        // "fr/quanenix/finances/cp/dsc/resources/X.xsl" gives "resources/X.xsl", while
        // "CHECK_CODES.xsl" has one segment and is kept whole.
        int tailleTab = splitLibelle.length;
        if (tailleTab > 1) {
            libelleCourt = splitLibelle[tailleTab - 2] + "/" + splitLibelle[tailleTab - 1];
        } else {
            libelleCourt = libelle;
        }
        logger.debug("     ...(AFF) " + libelleCourt + " fini en " + interval + " - " + this.libelleCompteur + "\n");
        // Returns a fresh timestamp rather than fin, so callers chain it as the start of the next
        // step and the logging time is left out of that step.
        return System.currentTimeMillis();
    }

    // Template Method
    /*
     * (non-Javadoc)
     *
     * @see
     * fr.quanenix.finances.cp.dsc.transformer.DocumentTransformer#applyTransform(nu.xom.Document, nu.xom.Element,
     * nu.xom.Element)
     */
    @Override
    public Document applyTransform(Document budget, Element entete, Element informationsGenerales) throws Exception {
        // The TransformerFactory system property is JVM-wide: it is forced to Saxon for the whole
        // call and restored in finally, so other threads calling TransformerFactory.newInstance
        // meanwhile also get Saxon.
        String previousXsltFactory = System.getProperty("javax.xml.transform.TransformerFactory");
        System.setProperty("javax.xml.transform.TransformerFactory", "net.sf.saxon.TransformerFactoryImpl");
        try {

            Builder builder = new Builder();

            long debut = System.currentTimeMillis();
            long dtDebutFichier = System.currentTimeMillis();
            logger.info("Chargement du fichier de la nomenclature ...");
            // Parsed once and passed as the "nomenclature" parameter to the check, every rule
            // stylesheet and the enrichment.
            final Document nomenclature = builder.build(getNomenclature(budget));
            dtDebutFichier = afficheDuree(dtDebutFichier, "Chargement du fichier de la nomenclature ...");
            Controller controller = (Controller) tFactory
                    .newTransformer(new StreamSource(getXslByResource("fr/quanenix/finances/cp/dsc/resources/CHECK_CODES.xsl")));
            controller.setParameter("nomenclature", nomenclature);
            logger.info("Vérification des Codes Nature/Fonction présents dans le fichier par rapport à la nomenclature ...");
            DocumentBuilder s9DomBuilder = processor.newDocumentBuilder();
            // Wraps the XOM tree for Saxon; each later transform wraps the current budget again so
            // that it sees the lines merged so far.
            XdmNode s9tree = s9DomBuilder.wrap(budget);

            DOMResult domResult = new DOMResult();
            controller.transform(s9tree.asSource(), domResult);

            checkCodeResult = DOMConverter.convert((org.w3c.dom.Document) domResult.getNode());

            // When dsc.ctrl-target-file is set, the check report is also written there in
            // ISO-8859-1 with a 3-space indent and no line wrapping (max length 0); a write
            // failure is logged and rethrown, which aborts the whole transform.
            if (this.getRunProperties().getProperty("dsc.ctrl-target-file") != null) {
                String targetFile = this.getRunProperties().getProperty("dsc.ctrl-target-file");
                File f = new File(targetFile);
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    Serializer serializer = new Serializer(fos, StandardCharsets.ISO_8859_1.name());
                    serializer.setIndent(3);
                    serializer.setMaxLength(0);
                    serializer.write(DOMConverter.convert((org.w3c.dom.Document) domResult.getNode()));
                    serializer.flush();
                    fos.flush();
                    fos.close();
                } catch (Exception ex) {
                    logger.error("Impossible d'\ufffdcrire le rapport d'analyse dans " + targetFile, ex);
                    throw ex;
                }
            }
            dtDebutFichier = afficheDuree(dtDebutFichier, "CHECK_CODES.xsl");
            dtDebutFichier = System.currentTimeMillis();

            // Only the "calculate" action runs the rules; any other action returns the budget
            // unmerged and without the check result, and a missing dsc.action property throws
            // NullPointerException.
            if (this.getRunProperties().getProperty("dsc.action").equals("calculate")) {

                logger.info("Chargement du fichier de regles (special-rules)...");
                Document specialRules = builder.build(getSpecialRules(budget));
                dtDebutFichier = afficheDuree(dtDebutFichier, "Chargement fichier de r\ufffdgle");

                // Debut enrichissement
                logger.info("Pre-traitement - Application des xsl des regles...\n\n");

                // Values of the first BlocBudget; if NatFonc or NatDec is absent, get(0) throws
                // and the transform stops.
                String natFonc = budget.query("//n:BlocBudget/n:NatFonc/@V", this.getDocBudgetCtx()).get(0).getValue();
                String natDec = budget.query("//n:BlocBudget/n:NatDec/@V", this.getDocBudgetCtx()).get(0).getValue();
                // Variables visible to every run-if expression; actesB is fixed to true.
                Boolean actesB = Boolean.TRUE;
                XPath runIf = xpf.newXPath();
                BasicXPathVariableResolver variableResolver = new BasicXPathVariableResolver();
                variableResolver.putVariable(new QName("actesB"), actesB);
                variableResolver.putVariable(new QName("natFonc"), natFonc);
                variableResolver.putVariable(new QName("natDec"), natDec);
                runIf.setXPathVariableResolver(variableResolver);

                // Pre rules are the xsl elements whose mode is exactly "pre", taken in document
                // order.
                Nodes xsls = specialRules.query("//xsl[@mode='pre']");
                for (int i = 0; i < xsls.size(); i++) {
                    // Checked between rules so a cancelled thread stops before the next
                    // stylesheet; the interrupt flag is read without being cleared.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    Element xsl = (Element) xsls.get(i);
                    String resource = xsl.getAttributeValue("resource");
                    InputStream xslIs = getXslByResource(resource);
                    // A rule without run-if is treated as "true()", so it runs.
                    String runCondition = (xsl.getAttributeValue("run-if") == null ? "true()"
                            : xsl.getAttributeValue("run-if"));
                    Boolean toRun = (Boolean) runIf.compile(runCondition).evaluate(budget,
                            XPathConstants.BOOLEAN);

                    if (Boolean.TRUE.equals(toRun)) {
                        if (xslIs != null) {
                            logger.info("Pre-traitement - Application de : " + resource);
                            Controller tRule = (Controller) tFactory.newTransformer(new StreamSource(xslIs));
                            Nodes parameters = xsl.query("./parameter");
                            // A parameter's value comes from its value attribute, or else from its
                            // first text node; if neither exists, get(0) throws.
                            for (int j = 0; j < parameters.size(); j++) { // param des règles spéciales
                                Element param = (Element) parameters.get(j);
                                String pName = param.getAttributeValue("name");
                                String pValue = param.getAttributeValue("value");
                                if (pValue == null) {
                                    pValue = param.query("./text()").get(0).getValue();
                                }
                                tRule.setParameter(pName, pValue);
                            }
                            // Set after the rule's own parameters, so a rule parameter named
                            // "nomenclature" is overridden.
                            tRule.setParameter("nomenclature", nomenclature);

                            DOMResult result = new DOMResult();
                            tRule.transform(s9DomBuilder.wrap(budget).asSource(), result);

                            // An output with no child nodes leaves the budget untouched.
                            if (result != null
                                    && result.getNode() != null
                                    && result.getNode().hasChildNodes()) {
                                budget = appendNewLines(budget, DOMConverter
                                        .convert((org.w3c.dom.Document) result.getNode()), resource);
                            }
                        } else {
                            logger.warn("Pre-traitement - Ressource " + resource + " NON TROUVEE !");
                        }
                    } else {
                        logger.debug("Pre-traitement - Ressource " + resource + " sans objet et ignor\ufffde.");
                        if (xslIs != null) {
                            xslIs.close();
                        }
                    }
                    // Logged for every rule, whether it ran, was skipped or its resource was not
                    // found.
                    dtDebutFichier = afficheDuree(dtDebutFichier, resource);
                }

                Document tmpLignes = null;
                // if fonctionnelle ...
                if ("3".equals(natFonc)) {
                    Controller backuper = (Controller) tFactory
                            .newTransformer(new StreamSource(getClass().getClassLoader()
                                    .getResourceAsStream("fr/quanenix/finances/cp/dsc/transformer/BackupNatFonc3.xsl")));
                    DOMResult result = new DOMResult();
                    backuper.transform(s9DomBuilder.wrap(budget).asSource(), result);
                    tmpLignes = DOMConverter.convert((org.w3c.dom.Document) result.getNode());
                    Nodes linesToRemove = budget.query("//n:LigneBudget[n:Fonction]", this.getDocBudgetCtx());
                    int deletedCount = 0;
                    for (int i = 0; i < linesToRemove.size(); i++) {
                        Element lineToRemove = (Element) linesToRemove.get(i);
                        // A failed removal is logged and skipped, so deletedCount counts only the
                        // lines actually removed.
                        try {
                            lineToRemove.getParent().removeChild(lineToRemove);
                            deletedCount++;
                        } catch (Exception e) {
                            logger.error("Probl\ufffdme lors du coupage des LigneBudget avec R\ufffdf\ufffdrences Fonctionnelles !!!");
                            // With the dsc.debug system property set to "true", the Nature and
                            // CodRD of the failing line are also logged.
                            if ("true".equals(System.getProperty("dsc.debug"))) {
                                String nature = lineToRemove.query("n:Nature/@V",
                                        this.getDocBudgetCtx()).get(0).getValue();
                                String codRD = lineToRemove.query("n:CodRD/@V", this.getDocBudgetCtx())
                                        .get(0).getValue();
                                logger.debug("Nature=" + nature + " CodRD=" + codRD);
                                logger.debug(e.getMessage());
                            }
                        }
                    }
                    logger.debug(">> " + deletedCount + " LigneBudget avec R\ufffdf\ufffdrences Fonctionnelles coup\ufffdes!\n");
                }
                dtDebutFichier = afficheDuree(dtDebutFichier, "Coupage des lignes sans fonction");

                // Traitement de l'enrichi
                logger.info("Enrichissement suivant la sur-nomenclature ...");
                // Besides the nomenclature, the enrichment stylesheet receives the whole rules
                // document as "regles".
                Controller tEnrichissement = (Controller) tFactory
                        .newTransformer(new StreamSource(getXslEnrichissement(budget)));
                tEnrichissement.setParameter("nomenclature", nomenclature);
                tEnrichissement.setParameter("regles", specialRules);
                DOMResult enrichi = new DOMResult();
                tEnrichissement.transform(s9DomBuilder.wrap(budget).asSource(), enrichi);
                dtDebutFichier = afficheDuree(dtDebutFichier, "Enrichissement suivant la sur-nomenclature");

                logger.info("Ajout des lignes de budget de la transformation par d\ufffdfaut ...");
                budget = appendNewLines(budget,
                        DOMConverter.convert((org.w3c.dom.Document) enrichi.getNode()), "EnrichissementNomenclature.xsl");
                dtDebutFichier = afficheDuree(dtDebutFichier, "Ajout des lignes de budget de la transformation par d\ufffdfaut");

                logger.info("Post-traitement - Application des xsl des regles...\n\n");
                // A rule with no mode attribute counts as a post rule, as does one whose mode is
                // "post".
                Nodes postRules = specialRules.query("//xsl[not(@mode) or @mode='post']");
                for (int i = 0; i < postRules.size(); i++) {

                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }

                    Element postRule = (Element) postRules.get(i);
                    // Unlike the pre loop, a rule without a resource attribute makes get(0) throw
                    // here.
                    String resource = postRule.query("@resource").get(0).getValue();
                    // Cleared so that a skipped or empty rule does not report the previous rule's
                    // counts; an empty output sets the "no data" text instead.
                    this.libelleCompteur = "";
                    InputStream xslIs = getXslByResource(resource);
                    String runCondition = (postRule.getAttributeValue("run-if") == null ? "true()"
                            : postRule.getAttributeValue("run-if"));
                    Boolean toRun = (Boolean) runIf.compile(runCondition).evaluate(budget,
                            XPathConstants.BOOLEAN);

                    if (Boolean.TRUE.equals(toRun)) {
                        if (xslIs != null) {
                            logger.info("Post-traitement - Application de : " + resource);
                            Controller tRule = (Controller) tFactory.newTransformer(new StreamSource(xslIs));
                            Nodes parameters = postRule.query("./parameter");
                            for (int j = 0; j < parameters.size(); j++) { // param des règles spéciales
                                Element param = (Element) parameters.get(j);
                                String pName = param.query("@name").get(0).getValue();
                                String pValue = null;
                                // Without a value attribute, the query is empty and get(0) throws;
                                // the exception is swallowed and the value falls back to the
                                // element's text.
                                try {
                                    pValue = param.query("@value").get(0).getValue();
                                } catch (Exception e) {
                                    // pas d'attribut value : valeur lue dans le texte
                                }
                                if (pValue == null) {
                                    pValue = param.query("./text()").get(0).getValue();
                                }
                                tRule.setParameter(pName, pValue);
                            }
                            tRule.setParameter("nomenclature", nomenclature);

                            DOMResult result = new DOMResult();
                            tRule.transform(s9DomBuilder.wrap(budget).asSource(), result);
                            if (result != null
                                    && result.getNode() != null
                                    && result.getNode().hasChildNodes()) {
                                try {
                                    budget = appendNewLines(budget, DOMConverter
                                            .convert((org.w3c.dom.Document) result.getNode()), resource);
                                } catch (NullPointerException npEx) {
                                    throw npEx;
                                }
                            } else {
                                libelleCompteur = " Aucune donn\ufffde associ\ufffde";
                            }
                        } else {
                            logger.warn("Post-traitement - Ressource " + resource + " NON TROUVEE !");
                        }
                    } else {
                        logger.debug("Post-traitement - Ressource " + resource + " sans objet et ignor\ufffde.");
                        if (xslIs != null) {
                            xslIs.close();
                        }
                    }
                    dtDebutFichier = afficheDuree(dtDebutFichier, resource);
                }
                // The set-aside lines pass through appendNewLines with "tmpLignes" as generator,
                // so each line not marked skipCalculated="true" gets calculated="true" and
                // generator="tmpLignes".
                if (tmpLignes != null) {
                    budget = appendNewLines(budget, tmpLignes, "tmpLignes");
                }

                // Ajout Controle Code
                Element docBudg = (Element) budget.query("/n:DocumentBudgetaire", this.getDocBudgetCtx()).get(0);
                docBudg.appendChild(checkCodeResult.getRootElement().copy());
                // Measured from debut, so this log line shows the total time of the transform.
                dtDebutFichier = afficheDuree(debut, "Traitement complet");
            }
            return budget;
        } finally {
            // Puts back the caller's factory setting, or removes the property if none was set
            // before the call.
            if (previousXsltFactory != null) {
                System.setProperty("javax.xml.transform.TransformerFactory", previousXsltFactory);
            } else {
                System.getProperties().remove("javax.xml.transform.TransformerFactory");
            }
        }
    }

    /**
     * Changes budget in place and returns that same instance; a null lines document returns it
     * unchanged.
     */
    protected Document appendNewLines(final Document budget, final Document lines, String xslName)
            throws Exception {
        int nbLignesEffacees = 0;
        if (lines == null) {
            return budget;
        }

        // New lines go just before the Annexes child of the first n:Budget, and that block is
        // created if it is missing.
        Element theBudget = (Element) budget.query("//n:Budget", this.getDocBudgetCtx()).get(0);
        // Ajoute un bloc annexe s'il n'est pas déja dans le document
        if (theBudget.query("n:Annexes", this.getDocBudgetCtx()).size() == 0) {
            Element blocAnnexe = new Element("Annexes", "http://www.minefi.quanenix.fr/cp/demat/docbudgetaire");
            theBudget.appendChild(blocAnnexe);
        }
        Element annexe = (Element) theBudget.query("n:Annexes", this.getDocBudgetCtx()).get(0);

        // Effacement de lignes de budget lorsque nécessaire
        Nodes xPathToDrop = lines.query("//n:LigneBudgetAsupprimer/n:xpath/@V", this.getDocBudgetCtx());
        for (int i = 0; i < xPathToDrop.size(); i++) {
            String xpathToDrop = xPathToDrop.get(i).getValue();
            try {
                Nodes linesToDrop = budget.query(xpathToDrop, this.getDocBudgetCtx());
                for (int j = 0; j < linesToDrop.size(); j++) {
                    Element lineToDrop = (Element) linesToDrop.get(j);
                    lineToDrop.getParent().removeChild(lineToDrop);
                    nbLignesEffacees++;
                }
            } catch (Exception ex) {
                logger.error("Erreur ligne budget " + xpathToDrop, ex);
            }
        }

        // AJout de lignes de budget
        if (lines.query("//n:LignesBudget", this.getDocBudgetCtx()).size() > 0) {
            Nodes lignes = lines.query("//n:LigneBudget", this.getDocBudgetCtx());
            int lineCount = 0;
            for (int i = 0; i < lignes.size(); i++) {
                Element line = (Element) lignes.get(i);
                // Unless skipCalculated is "true", the line is stamped calculated="true" with the
                // stylesheet name as generator; skipCalculated is removed in both cases so it
                // never reaches the budget.
                if (xslName != null) {
                    if (!"true".equals(line.getAttributeValue("skipCalculated"))) {
                        line.addAttribute(new Attribute("calculated", "true"));
                        line.addAttribute(new Attribute("generator", xslName));
                    }
                }
                Attribute att = line.getAttribute("skipCalculated");
                if (att != null) {
                    line.removeAttribute(att);
                }
                theBudget.insertChild(line.copy(), theBudget.indexOf(annexe));
                lineCount++;
            }
            this.libelleCompteur = "LignesBudget" + " - " + lineCount + " ligne(s) ajout\ufffde(s), "
                    + nbLignesEffacees + " effac\ufffdes.";
        } else {
            // cas multiples
            // 1 - recup racine via /DocumentBudgetaire
            // 2 - pour chaque @source exécuter la requete xpath
            // 3 - charger le bloc @cible
            // 4 - INSERT dans le bloc tous les elements trouvés.
            Element docBudg = (Element) lines.query("/n:DocumentBudgetaire", this.getDocBudgetCtx())
                    .get(0);
            String source = docBudg.getAttributeValue("source");
            String cible = docBudg.getAttributeValue("cible");
            // Attention on ne parle pas la même langue (Xpath vs
            // liste de lignes de budget)
            if (!source.startsWith("//")) {
                // A bare path such as "Annexe/Ligne" becomes "//Annexe/Ligne" so that it searches
                // the whole output.
                source = "//".concat(source);
            }
            // If the cible block exists, each matched element is appended at its end; if not, the
            // parent of the first match is copied whole under Annexes, siblings included, and
            // lineCount stays 0.
            boolean insertRows = (annexe.query(cible, this.getDocBudgetCtx()).size() > 0);
            Element annexeCible = null;
            if (insertRows) {
                annexeCible = (Element) annexe.query(cible, this.getDocBudgetCtx()).get(0);
            }
            Nodes linesAnnexe = lines.query(source, this.getDocBudgetCtx());
            int lineCount = 0;
            for (int i = 0; i < linesAnnexe.size(); i++) {
                Element line = (Element) linesAnnexe.get(i);
                if (xslName != null) {
                    if (!"true".equals(line.getAttributeValue("skipCalculated"))) {
                        line.addAttribute(new Attribute("calculated", "true"));
                        line.addAttribute(new Attribute("generator", xslName));
                    }
                }
                Attribute att = line.getAttribute("skipCalculated");
                if (att != null) {
                    line.removeAttribute(att);
                }
                if (insertRows) {
                    annexeCible.insertChild(line.copy(), annexeCible.getChildCount());
                    lineCount++;
                }
            }
            if (!insertRows && linesAnnexe.size() > 0) {
                annexe.appendChild(linesAnnexe.get(0).getParent().copy());
            }
            // Reported through afficheDuree as cible, lines added and lines deleted.
            this.libelleCompteur = cible + " - " + lineCount + " ligne(s) ajout\ufffde(s), "
                    + nbLignesEffacees + " effac\ufffdes.";
        }
        return budget;
    }

    /**
     * Retourne la nomenclature associée au budget
     *
     * @param budget
     * @return
     * @throws IOException
     */
    abstract public InputStream getNomenclature(Document budget) throws IOException;

    abstract public InputStream getSpecialRules(Document budget) throws Exception;

    abstract public InputStream getXslEnrichissement(Document budget) throws IOException;

    // Méthode accrochage via flux
    abstract public InputStream getXslByResource(String xslResource) throws IOException;

    /**
     * Fonction surchargeable retournant le gestionnaire d'erreurs du parser selon la nature du document ; null par
     * défaut.
     *
     * @param natureDocument
     * @return
     */
    public ErrorHandler getErrorHandler(String natureDocument) {
        return null;
    }

    @Override
    public String getVersionOutils() {
        return versionOutils;
    }

    @Override
    public void setVersionOutils(String versionOutils) {
        this.versionOutils = versionOutils;
    }

    @Override
    public void setMillesimeOutils(String millesimeOutils) {
        this.millesimeOutils = millesimeOutils;
    }

    @Override
    public String getMillesimeOutils() {
        return millesimeOutils;
    }

    /**
     * The properties must contain dsc.action before applyTransform runs; dsc.ctrl-target-file is
     * optional.
     */
    @Override
    public void setRunProperties(Properties runProperties) {
        this.runProperties = runProperties;
    }

    @Override
    public Properties getRunProperties() {
        return runProperties;
    }

    @Override
    public void setDocumentIsNew(boolean documentIsNew) {
        this.documentIsNew = documentIsNew;
    }

    @Override
    public boolean isDocumentNew() {
        return documentIsNew;
    }

    @Override
    public XPathContext getDocBudgetCtx() {
        return docBudgCtx;
    }

    @Override
    public void setDocBudgCtx(XPathContext docBudgCtx) {
        this.docBudgCtx = docBudgCtx;
    }

    @Override
    public JarResourceLoader getJarResourceLoader() {
        return this.jarResourceLoader;
    }

    @Override
    public void setJarResourceLoader(JarResourceLoader jarResourceLoader) {
        this.jarResourceLoader = jarResourceLoader;
    }
}

/*
 * Contract for a budget transformer: applyTransform processes a XOM budget document, and the
 * accessors hold versionOutils, millesimeOutils, run properties, a new-document flag, the
 * namespace context and a JarResourceLoader.
 */
package fr.quanenix.finances.cp.dsc.transformer;

import fr.quanenix.finances.cp.dsc.utils.JarResourceLoader;

import java.util.Properties;

import nu.xom.Document;
import nu.xom.Element;
import nu.xom.XPathContext;

public interface DocumentTransformer {

    /**
     * In AbstractProvider, the returned document is the instance passed in, changed in place.
     */
    Document applyTransform(Document d, Element entete, Element infosGen) throws Exception;

    void setVersionOutils(String versionOutils);

    String getVersionOutils();

    void setMillesimeOutils(String millesimeOutils);

    String getMillesimeOutils();

    void setRunProperties(Properties runProperties);

    Properties getRunProperties();

    void setDocumentIsNew(boolean isNew);

    boolean isDocumentNew();

    XPathContext getDocBudgetCtx();

    void setDocBudgCtx(XPathContext docBudgCtx);

    JarResourceLoader getJarResourceLoader();

    void setJarResourceLoader(JarResourceLoader jarResourceLoader);
}

/*
 * Supplies the transformer's resources, all read through the class loader of the jar resource
 * loader: an error handler tagged with the document nature, the account-plan label file and
 * special rules matching a budget, and XSL stylesheets. For the budget-specific files, the
 * Nomenclature/@V attribute of the budget header is split by DocumentBudgetaire into norm and
 * declination. Those values, the tools millesime and the tools version then fill a path template.
 * Missing budget files come back as null streams, while missing stylesheets raise
 * FileNotFoundException.
 */
package fr.quanenix.finances.cp.dsc.transformer;

import fr.quanenix.finances.cp.dsc.common.DSCErrorHandler;
import fr.quanenix.finances.cp.dsc.model.DocumentBudgetaire;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import nu.xom.Document;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ErrorHandler;

/**
 * Cette classe fournit les ressources dont le transfromer a besoin.
 * La particularité est que ces ressources sont des ressources apportés par le contenu du jar.
 * Cela permet de fournir un V1, V2, Vn. En toute transparence pour le programme principal.
 *
 */
public class Provider extends AbstractProvider {

  private static Logger logger = LoggerFactory.getLogger(Provider.class);

  private static final String RES_PREFIXE = "org/odm-budgetaire/dsc/";
  /**
   * Template whose three tokens are replaced in getNomenclature; for example millesime 2020, norm
   * N, declination D and version 1 give
   * org/odm-budgetaire/dsc/y2020/N/D/1/resources/libellePlanCompte.xml.
   */
  private static final String RES_NOMENCL = RES_PREFIXE+ "@MILLESIME@/@NORMSLASHDECLI@/@VERSION@/resources/libellePlanCompte.xml";
  /**
   * Fixed path with no tokens, so the same stylesheet is returned whatever the budget.
   */
  private static final String RES_XSL_ENRICHISSEMENT = "fr/quanenix/finances/cp/dsc/resources/EnrichissementNomenclature.xsl";
  /**
   * Same token layout as the nomenclature template, so both files of a budget sit in one resources
   * folder.
   */
  private static final String RES_SPECIAL_RULES = RES_PREFIXE+ "@MILLESIME@/@NORMSLASHDECLI@/@VERSION@/resources/special-rules.xml";

  @Override
  public ErrorHandler getErrorHandler(String natureDocument) {
    // A new handler per call, so the document type set on one never leaks into another.
    DSCErrorHandler deh =  new DSCErrorHandler();
    deh.setTypeDocument(natureDocument);
    return deh;
  }

  /**
   * get(0) keeps only the first Nomenclature attribute and fails with an index error when the
   * header has none.
   */
  @Override
  public InputStream getNomenclature(Document budget) {
    // récupération de la nomenclature
    String nomenclature = budget
        .query("//n:EnTeteBudget/n:Nomenclature/@V", getDocBudgetCtx())
        .get(0).getValue();
    // Récupération du nnmDossier associé (norme-slash-deci)
    String normeSlashDeclinaisonNorme=DocumentBudgetaire
        .getNormeFromNomenclature(nomenclature)
        .concat("/")
        .concat(DocumentBudgetaire.getDeclinaisonFromNomenclature(nomenclature));
    // Calcul du chemin final
    String millesime="y".concat(getMillesimeOutils());
    String version=getVersionOutils();
    // replaceAll reads each replacement as a regex replacement string, so a value holding $ or \
    // would not be inserted literally.
    String pathFinal = RES_NOMENCL
        .replaceAll("@MILLESIME@", millesime)
        .replaceAll("@NORMSLASHDECLI@", normeSlashDeclinaisonNorme)
        .replaceAll("@VERSION@", version);
    logger.debug("chemin final arborescence plan compte chapitre... = " + pathFinal);

    // getResourceAsStream yields null rather than throwing when no loaded resource matches the
    // path.
    return getJarResourceLoader().getClassLoader().getResourceAsStream(pathFinal);
  }
  
  /* (non-Javadoc)
   * @see fr.quanenix.finances.cp.dsc.transformer.AbstractProvider#getSpecialRules(nu.xom.Document)
   */
  @Override
  public InputStream getSpecialRules(Document budget) {
    // récupération de la nomenclature
    String nomenclature = budget
        .query("//n:EnTeteBudget/n:Nomenclature/@V", getDocBudgetCtx())
        .get(0).getValue();
    // Récupération du nnmDossier associé (norme-slash-deci)
    String normeSlashDeclinaisonNorme=DocumentBudgetaire
        .getNormeFromNomenclature(nomenclature)
        .concat("/")
        .concat(DocumentBudgetaire.getDeclinaisonFromNomenclature(nomenclature));
    // Calcul du chemin final
    String millesime="y".concat(getMillesimeOutils());
    String version=getVersionOutils();
    // Same substitution as for the nomenclature, applied to the special-rules template.
    String pathFinal = RES_SPECIAL_RULES
        .replaceAll("@MILLESIME@", millesime)
        .replaceAll("@NORMSLASHDECLI@", normeSlashDeclinaisonNorme)
        .replaceAll("@VERSION@", version);
    logger.debug("chemin final special rules="+pathFinal);
    // Like the nomenclature lookup, a missing file gives null to the caller.
    return getJarResourceLoader().getClassLoader().getResourceAsStream(pathFinal);
  }
  
  

  @Override
  public InputStream getXslEnrichissement(Document budget) throws IOException {
    InputStream ret =  getJarResourceLoader().getClassLoader().getResourceAsStream(RES_XSL_ENRICHISSEMENT);
    // Unlike the budget lookups, absence is turned into an exception here.
    if (ret== null) {
      throw new FileNotFoundException(RES_XSL_ENRICHISSEMENT + " non trouvé");
    }
    return ret;
  }

  @Override
  public InputStream getXslByResource(String resource) throws IOException {
    // The resource name is used as given, relative to the class loader root.
    InputStream ret = getJarResourceLoader().getClassLoader().getResourceAsStream(resource);
    if (ret== null) {
      throw new FileNotFoundException(resource + " non trouvé");
    }
    return ret;
  }
}

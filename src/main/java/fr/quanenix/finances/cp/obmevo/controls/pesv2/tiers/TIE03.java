package fr.quanenix.finances.cp.obmevo.controls.pesv2.tiers;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;

import java.util.ArrayList;
import java.util.Hashtable;

import nu.xom.Document;
import nu.xom.Nodes;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * TIE03 - L'adresse (Adr2, Ville), la civilité ou le prénom du tiers sont absents ou incohérents<br>
 * <br>
 * Liste des anomalies :
 * <ul>
 * <li>MTIE03 : Il manque l'adresse du tiers</li>
 * <li>MTIE04 : La civilité ou le prénom sont incohérents avec la catégorie du tiers</li>
 * <li>MTIE05 : La civilité n'appartient pas à la table de référence</li>
 * </ul>
 */
public class TIE03 extends ControlUtilsPes
{

  /**
   * Simple class name. It identifies the control in the logs and is the key used to load the
   * reference table, so renaming the class changes both.
   */
  public static final String CTRL_ID = TIE03.class.getSimpleName();
  private static final Logger logger = Logger.getLogger(TIE03.class);
  /**
   * Liste des anomalies rencontrées sur chaque noeud.
   */
  private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();
  /**
   * Provider de message, afin de construire les anomalies.
   */
  private MessagesProvider messageAnomalie;
  /**
   * Nombre total d'anomalie cumulées sur le controle.
   */
  private int compteurAnos = 0;
  /**
   * Identifiant de chaque noeud enfant à analyser.
   */
  private String ligneNodeId;
  private String civiliteNodeId;
  private String prenomNodeId;
  private String tiersNodeId = "";
  /**
   * Valeur de chaque noeud enfant à analyser.
   */
  private String exercice;
  private String idBordereau;
  private String typeBordereau;
  private String catTiers;
  private String idPce;
  private String adresse2;
  private String ville;
  private String civilite;
  private String prenom = "";
  /**
   * Set by the enclosing PES_DepenseAller or PES_RecetteAller element. It decides which node an
   * anomaly about a missing element is attached to.
   */
  private boolean isDepense = false;
  /**
   * Liste des valeurs pour les éléments de nomenclature à tester.
   */
  private final ArrayList<String> valeursCivilite = new ArrayList<String>();
  /**
   * Tables de référence à charger.
   */
  private Document tableRef;
  /**
   * Site d'accroche de l'anomalie dans le document xml (context)
   */
  private static final String ON_RETURN_ANOMALIE = "/Bordereau/Piece/";

  /*
   * Liste des chemins d'accès aux différents noeuds enfants à analyser.
   */
  private static final String CHEMIN_TIERS_CATTIERS = ON_RETURN_ANOMALIE
      + "LigneDePiece/Tiers/InfoTiers/CatTiers/";
  private static final String CHEMIN_TIERS_ADRESSE2 = ON_RETURN_ANOMALIE
      + "LigneDePiece/Tiers/Adresse/Adr2/";
  private static final String CHEMIN_TIERS_VILLE = ON_RETURN_ANOMALIE
      + "LigneDePiece/Tiers/Adresse/Ville/";
  private static final String CHEMIN_TIERS_CIVILITE = ON_RETURN_ANOMALIE
      + "LigneDePiece/Tiers/InfoTiers/Civilite/";
  private static final String CHEMIN_TIERS_PRENOM = ON_RETURN_ANOMALIE
      + "LigneDePiece/Tiers/InfoTiers/Prenom/";

  
  /**
   * @see org.xml.sax.ContentHandler#startDocument()
   */
  @Override
  public void startDocument() throws SAXException
  {
    logger.info(CTRL_ID + " : Début du controle.");
    // Initialisation de l'objet MessagesProvider
    this.messageAnomalie = getMessagesProvider();
    // Initialisation du statut controle
    setStatusControle(2);
    // Chargement de la table de référence
    tableRef = getTableReference(CTRL_ID);
    // Without the reference table MTIE05 cannot be evaluated, so the whole parse is stopped rather
    // than run with an empty list of civilités.
    if (tableRef == null)
    {
      logger.error(new StringBuffer("La/Les table(s) de référence du controle").append(CTRL_ID).append(
          "n'est pas définie").toString());
      throw new SAXException();
    }
    /*
     * Récupération des valeurs présentes dans la table de référence, dans un tableau, afin de centraliser
     * l'interrogation xml sur un seul accès.
     */
    Nodes nodesListeCivilite = tableRef.query("/civilites/civilite/text()");
    // Values are stored upper-cased so that the MTIE05 test is case-insensitive. For example,
    // "Abc" in the table and "aBC" in the file both become "ABC". Duplicate entries do no harm,
    // since the list is only queried with contains.
    for (int i = 0; i < nodesListeCivilite.size(); i++)
    {
      valeursCivilite.add(nodesListeCivilite.get(i).getValue().toUpperCase());
    }

  }

  /**
   * Action lancée lors de l'ouverture d'un élément du fichier.
   * <p>
   * Pour chaque balise, on mémorise les valeurs et identifiants des éléments à analyser.
   * </p>
   * <p>
   * Dès que le noeud Tiers s'ouvre, on réinitialise le buffer.
   * </p>
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
      throws SAXException
  {
    // Si les balises sur le tiers sont ouvertes, on repasse à vide le(s) buffer(s), afin de ne pas propager
    // les valeurs d'un tiers à un autre.
    if (xpath.endsWith("/Bordereau/Piece/LigneDePiece/Tiers/"))
    {
      // Every field tested in endElement is reset to "" when a Tiers opens. A child element absent
      // from this Tiers then reads as empty instead of keeping the previous Tiers' value. The
      // empty-string checks in endElement rely on this.
      catTiers = "";
      ville = "";
      adresse2 = "";
      civiliteNodeId = "";
      civilite = "";
      prenomNodeId = "";
      prenom = "";
      // Anchor used for anomalies on missing elements when the file is not a dépense.
      tiersNodeId = atts.getValue("ano:node-id");
    }

    // Pour chaque noeud <Piece> non clos, on réinitialise l'arraylist des anomalies.
    if (xpath.endsWith(ON_RETURN_ANOMALIE))
    {
      // The same list object collects the anomalies of every Tiers in the Piece. It is returned
      // when the Piece closes and emptied when the next Piece opens.
      anos.clear();
    }
    // Vérification de la nature (recette ou dépense).
    if (xpath.endsWith("/PES_DepenseAller/"))
    {
      isDepense = true;
    }
    if (xpath.endsWith("/PES_RecetteAller/"))
    {
      isDepense = false;
    }
    // Tests de l'existence pour chaque noeud enfant.
    if (xpath.endsWith("/Bordereau/BlocBordereau/Exer/"))
    {
      // Each element matches at most one branch of this chain. Every value is read from the V
      // attribute, and node identifiers from ano:node-id.
      exercice = atts.getValue("V");
    }
    else
    {
      if (xpath.endsWith("/Bordereau/BlocBordereau/IdBord/"))
      {
        idBordereau = atts.getValue("V");
      }
      else
      {
        if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/"))
        {
          typeBordereau = atts.getValue("V");
        }
        else
        {
          // IdPce is accepted both inside InfoPce and directly under BlocPiece.
          if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/IdPce/")
              || xpath.endsWith("/Bordereau/Piece/BlocPiece/IdPce/"))
          {
            idPce = atts.getValue("V");
          }
          else
          {

            // Only a LigneDePiece directly under a PES_DepenseAller or PES_RecetteAller bordereau
            // is recorded. Its id is the anchor used for dépense files.
            if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/")
                || xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/LigneDePiece/"))
            {
              ligneNodeId = atts.getValue("ano:node-id");
            }
            else
            {
              if (xpath.endsWith("/Bordereau/Piece/LigneDePiece/Tiers/InfoTiers/CatTiers/"))
              {
                catTiers = atts.getValue("V");
              }
              else
              {

                if (xpath.endsWith(CHEMIN_TIERS_ADRESSE2))
                {
                  adresse2 = atts.getValue("V");
                }
                else
                {

                  if (xpath.endsWith(CHEMIN_TIERS_VILLE))
                  {
                    ville = atts.getValue("V");
                  }
                  else
                  {

                    if (xpath.endsWith("/Bordereau/Piece/LigneDePiece/Tiers/InfoTiers/Civilite/"))
                    {
                      civilite = atts.getValue("V");
                      civiliteNodeId = atts.getValue("ano:node-id");
                    }
                    else
                    {

                      if (xpath.endsWith("/Bordereau/Piece/LigneDePiece/Tiers/InfoTiers/Prenom/"))
                      {
                        prenom = atts.getValue("V");
                        prenomNodeId = atts.getValue("ano:node-id");
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Action lancée lors de la fermeture d'un élément du fichier.
   * <p>
   * Dès que le noeud parent est clos, c'est ici que sont analysées les informations contenues dans le
   * buffer.
   * </p>
   * <p>
   * On compare ici les éval de chaque buffer afin de déterminer si elles sont contradictoires. Si c'est le
   * cas, il y a anomalie.
   * </p>
   */
  @Override
  public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
      throws SAXException
  {
    // Le buffer est traité dès que la balise Tiers est close.
    if (xpath.endsWith("/Bordereau/Piece/LigneDePiece/Tiers/"))
    {
      // A missing element has no node id of its own. The anomaly is therefore attached to a
      // parent: the LigneDePiece for dépense, the Tiers otherwise.
      String nodeId = "";
      if (isDepense)
      {
        nodeId = ligneNodeId;
      }
      else
      {
        nodeId = tiersNodeId;
      }
      // MTIE03 -> Adresse du tiers
      if (adresse2.equals("") || ville.equals(""))
      {
        Anomalie
            ano = addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense, exercice, typeBordereau, idBordereau, "MTIE03",
                null, "Piece", idPce);
        // Si l'un des éléments n'est pas renseigné, l'anomalie sera ajoutée sur l'élément supposé
        // manquant, soit la ligne de pièce (recette ou dépense), soit le tiers (autre bordereau).
        if (adresse2.equals(""))
        {
          ano.addNode(nodeId, "Adr2");
        }
        if (ville.equals(""))
        {
          ano.addNode(nodeId, "Ville");
        }
        anos.add(ano);
      }

      // MTIE04 -> La civilité ou le prénom
      if ((catTiers.equals("01") && (civilite.equals("") || prenom.equals("")))
          || (!catTiers.equals("01") && (!civilite.equals("") || !prenom.equals(""))))
      {

        Anomalie
            ano = addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense, exercice, typeBordereau, idBordereau, "MTIE04",
                null, "Piece", idPce);
        // Si l'un des éléments n'est pas renseigné, l'anomalie sera ajoutée sur l'élément supposé
        // manquant, soit la
        // ligne de pièce (recette ou dépense), soit le tiers (autre bordereau).
        if (catTiers.equals("01"))
        {
          if (civilite.equals(""))
          {
            ano.addNode(nodeId, "Civilite");
          }
          if (prenom.equals(""))
          {
            ano.addNode(nodeId, "Prenom");
          }
        }
        else
        {
          // Elements that are present but not allowed carry their own node id, so the anomaly
          // points directly at them.
          if (!civilite.equals(""))
          {
            ano.addNode(civiliteNodeId);
          }
          if (!prenom.equals(""))
          {
            ano.addNode(prenomNodeId);
          }
        }
        anos.add(ano);
      }

      // MTIE05 -> L'élément n'appartient pas à la nomenclature.
      if (!civilite.equals("") && !valeursCivilite.contains(civilite.toUpperCase()))
      {

        anos.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense, exercice, typeBordereau, idBordereau, "MTIE05",
            civiliteNodeId, "Piece", idPce));
      }
      // On libère le flag occupé.
      if (getStatusControle() == 2)
      {
        setStatusControle(0);
      }
    }

    // Only the closing of a Piece returns anomalies. The total is summed once per Piece, so each
    // anomaly is counted once.
    if (xpath.endsWith(ON_RETURN_ANOMALIE))
    {
      compteurAnos += anos.size();
      return anos;
    }
    return null;
  }

  @Override
  public void setDocumentLocator(Locator locator)
  {}

  @Override
  public void endDocument() throws SAXException
  {
    // The current status is used as an index into vStatuts.
    logger.info(new StringBuilder(CTRL_ID).append(" : Fin du controle. ").append(compteurAnos).append(
        " anomalie(s). Statut : ").append(vStatuts[this.getStatusControle()]));
  }

  @Override
  public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException
  {}

  @Override
  public void endPrefixMapping(String prefix, String xpath) throws SAXException
  {}

  @Override
  public void characters(char[] ch, int start, int length, String xpath) throws SAXException
  {}

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length, String xpath)
      throws SAXException
  {}

  @Override
  public void processingInstruction(String target, String data, String xpath) throws SAXException
  {}

  @Override
  public void skippedEntity(String name, String xpath) throws SAXException
  {}

  @Override
  public void setParameters(Hashtable<String, Object> params)
  {

  }

  @Override
  public String getControlId()
  {
    return TIE03.CTRL_ID;
  }
}

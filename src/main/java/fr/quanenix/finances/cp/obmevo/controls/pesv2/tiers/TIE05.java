package fr.quanenix.finances.cp.obmevo.controls.pesv2.tiers;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * TIE05 - Lorsque le code résidence = 1, le code pays doit comporter 3 caractères et le code postal
 * 5 caractères débutant par 99<br>
 * <br>
 * Liste des anomalies :
 * <ul>
 * <li>MTIE10 : Le code pays ou le code postal sont incohérents lorsque le code résidence = 1</li>
 * </ul>
 */
public class TIE05 extends ControlUtilsPes
{

  public static final String CTRL_ID = TIE05.class.getSimpleName();
  private static final Logger logger = Logger.getLogger(TIE05.class);
  /**
   * Liste des anomalies rencontrées sur chaque noeud.
   */
  private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();
  /**
   * Provider de message, afin de construire les anomalies.
   */
  private MessagesProvider messageAnomalie;
  /**
   * Running total over all Pieces, reported only in the end-of-document log.
   */
  private int compteurAnos = 0;
  /**
   * Identifiant de chaque noeud enfant à analyser.
   */
  private String codePaysNodeId;
  private String cpNodeId;
  private String ligneNodeId;
  private String tiersNodeId = "";
  /**
   * Valeur de chaque noeud enfant à analyser.
   */
  private String exercice;
  private String idBordereau;
  private String typeBordereau;
  private String idPce;
  private String codeRes;
  private String codePays;
  /**
   * The address fields are reset for each Tiers, so a Tiers without CP or CodPays tests against
   * "".
   */
  private String cp = "";
  private boolean isDepense = false;
  /**
   * Site d'accroche de l'anomalie dans le document xml (context)
   */
  private static final String ON_RETURN_ANOMALIE = "/Bordereau/Piece/";

  /*
   * Liste des chemins d'accès aux différents noeuds enfants à analyser.
   */
  private static final String CHEMIN_TIERS_CODERES = ON_RETURN_ANOMALIE
      + "LigneDePiece/Tiers/Adresse/CodRes/";
  private static final String CHEMIN_TIERS_CODEPAYS = ON_RETURN_ANOMALIE
      + "LigneDePiece/Tiers/Adresse/CodPays/";
  private static final String CHEMIN_TIERS_CP = ON_RETURN_ANOMALIE
      + "LigneDePiece/Tiers/Adresse/CP/";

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
      cp = "";
      codePays = "";
      codeRes = "";
      cpNodeId = "";
      codePaysNodeId = "";
      // Anchor for anomalies on missing elements when the file is not a dépense.
      tiersNodeId = atts.getValue("ano:node-id");
    }

    // Pour chaque noeud <Piece> non clos, on réinitialise l'arraylist des anomalies.
    if (xpath.endsWith(ON_RETURN_ANOMALIE))
    {
      // The list is shared by all Tiers of the Piece and is returned as the same object at the
      // Piece's close.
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
          if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/IdPce/")
              || xpath.endsWith("/Bordereau/Piece/BlocPiece/IdPce/"))
          {
            idPce = atts.getValue("V");
          }
          else
          {
            // The LigneDePiece id is the anchor used for dépense files.
            if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/")
                || xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/LigneDePiece/"))
            {
              ligneNodeId = atts.getValue("ano:node-id");
            }
            else
            {
              // CodRes, CodPays and CP are read only from the Tiers address. Each keeps the V
              // attribute, and the last two also keep their node ids.
              if (xpath.endsWith(CHEMIN_TIERS_CODERES))
              {
                codeRes = atts.getValue("V");
              }
              else
              {
                if (xpath.endsWith(CHEMIN_TIERS_CODEPAYS))
                {
                  codePays = atts.getValue("V");
                  codePaysNodeId = atts.getValue("ano:node-id");
                }
                else
                {
                  if (xpath.endsWith(CHEMIN_TIERS_CP))
                  {
                    cp = atts.getValue("V");
                    cpNodeId = atts.getValue("ano:node-id");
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
      String nodeId = "";
      // Missing elements have no node id, so their parent is used instead: the LigneDePiece for
      // dépense, the Tiers otherwise.
      if (isDepense)
      {
        nodeId = ligneNodeId;
      }
      else
      {
        nodeId = tiersNodeId;
      }
      // MTIE10 -> Le code résidence, le code pays et le code postal ne sont pas cohérents.
      if ((codeRes.equals("1") || codeRes.equals("true"))
          && (codePays.equals("") || codePays.length() != 3 || cp.length() != 5 || !cp.startsWith("99")))
      {
        Anomalie
            ano = addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense, exercice, typeBordereau, idBordereau, "MTIE10",
                null, "Piece", idPce);
        // Si l'un des éléments n'est pas renseigné, l'anomalie sera ajoutée sur l'élément supposé
        // manquant, soit la ligne de pièce (recette ou dépense), soit le tiers (autre bordereau).
        if (codePays.equals(""))
        {
          ano.addNode(nodeId, "CodPays");
        }
        // A CodPays that is present but of the wrong length is pointed at through its own node id.
        if (!codePays.equals("") && codePays.length() != 3)
        {
          ano.addNode(codePaysNodeId);
        }
        // Both the CP length and its prefix are reported on the CP node itself.
        if (cp.equals(""))
        {
          ano.addNode(nodeId, "CP");
        }
        else if ((cp.length() != 5 || !cp.startsWith("99")))
        {
          ano.addNode(cpNodeId);
        }
        anos.add(ano);
      }

      // On libère le flag occupé.
      if (getStatusControle() == 2)
      {
        // The status set to 2 in startDocument drops to 0 at the first closed Tiers.
        setStatusControle(0);
      }
    }

    // Returning the list at the Piece close hands back every MTIE10 found in that Piece. The total
    // is updated once per Piece.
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
    return TIE05.CTRL_ID;
  }
}

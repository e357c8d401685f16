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
 * Checks the identifier (IdTiers) and its nature (NatIdTiers) of each Tiers and raises MTIE06 to
 * MTIE09. The nomenclature is taken from the "nomencl" parameter.
 */
public class TIE04 extends ControlUtilsPes
{

  public static final String CTRL_ID = TIE04.class.getSimpleName();
  private static final Logger logger = Logger.getLogger(TIE04.class);
  /**
   * Liste des anomalies rencontrées sur chaque noeud.
   */
  private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();
  /**
   * Provider de message, afin de construire les anomalies.
   */
  private MessagesProvider messageAnomalie;
  /**
   * Filled by setParameters and read in startDocument, so setParameters must be called before the
   * document starts.
   */
  private Hashtable<String, Object> hParams;
  private int compteurAnos = 0;
  /**
   * Identifiant de chaque noeud enfant à analyser.
   */
  private String idTiersNodeId;
  private String natIdTiersNodeId;
  private String ligneNodeId;
  private String tiersNodeId = "";
  /**
   * Valeur de chaque noeud enfant à analyser.
   */
  private String exercice;
  private String idBordereau;
  private String typeBordereau;
  private String idPce;
  private String idTiers;
  private String natIdTiers;
  /**
   * Stays "" when no "nomencl" parameter is given. Every nature 03 or 04 then raises MTIE08.
   */
  private String PAR1 = "";
  private boolean isDepense = false;
  /**
   * Site d'accroche de l'anomalie dans le document xml (context)
   */
  private static final String ON_RETURN_ANOMALIE = "/Bordereau/Piece/";

  /*
   * Liste des chemins d'accès aux différents noeuds enfants à analyser.
   */
  private static final String CHEMIN_TIERS_IDTIERS = ON_RETURN_ANOMALIE
      + "LigneDePiece/Tiers/InfoTiers/IdTiers/";
  private static final String CHEMIN_TIERS_NATIDTIERS = ON_RETURN_ANOMALIE
      + "LigneDePiece/Tiers/InfoTiers/NatIdTiers/";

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

    if (hParams.get("nomencl") != null)
    {
      PAR1 = hParams.get("nomencl").toString();
      logger.debug("Nomenclature = " + PAR1);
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
      idTiersNodeId = "";
      idTiers = "";
      natIdTiersNodeId = "";
      natIdTiers = "";
      // Resetting the identifier fields per Tiers keeps one Tiers' values out of the next. An
      // absent IdTiers or NatIdTiers therefore reads as "".
      tiersNodeId = atts.getValue("ano:node-id");
    }

    // Pour chaque noeud <Piece> non clos, on réinitialise l'arraylist des anomalies.
    if (xpath.endsWith(ON_RETURN_ANOMALIE))
    {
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
            if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/")
                || xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/LigneDePiece/"))
            {
              ligneNodeId = atts.getValue("ano:node-id");
            }
            else
            {
              if (xpath.endsWith(CHEMIN_TIERS_IDTIERS))
              {
                idTiers = atts.getValue("V");
                idTiersNodeId = atts.getValue("ano:node-id");
              }
              else
              {
                if (xpath.endsWith(CHEMIN_TIERS_NATIDTIERS))
                {
                  natIdTiers = atts.getValue("V");
                  natIdTiersNodeId = atts.getValue("ano:node-id");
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
      if (isDepense)
      {
        nodeId = ligneNodeId;
      }
      else
      {
        nodeId = tiersNodeId;
      }
      // MTIE06 -> L'identifiant et la nature d'identifiant du tiers doivent être renseignés ensemble
      if ((idTiers.equals("") && !natIdTiers.equals("")) || (!idTiers.equals("") && natIdTiers.equals("")))
      {
        Anomalie
            ano = addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense, exercice, typeBordereau, idBordereau, "MTIE06",
                null, "Piece", idPce);
        if (idTiers.equals(""))
        {
          ano.addNode(natIdTiersNodeId);
          ano.addNode(nodeId, "IdTiers");
        }
        else
        {
          ano.addNode(idTiersNodeId);
          ano.addNode(nodeId, "NatIdTiers");
        }
        anos.add(ano);
      }
      // MTIE07 -> l'identifiant ne correspond pas à la nature d'identifiant
      if ((natIdTiers.equals("01") && (!idTiers.equals("") && idTiers.length() != 14))
          || (natIdTiers.equals("02") && (!idTiers.equals("") && idTiers.length() != 9))
          || (natIdTiers.equals("03") && (!idTiers.equals("") && idTiers.length() != 9))
          || (natIdTiers.equals("04") && (!idTiers.equals("") && idTiers.length() != 15)))
      {
        anos.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense, exercice, typeBordereau, idBordereau, "MTIE07",
            idTiersNodeId, "Piece", idPce));
      }
      // MTIE08 - Les natures d'identifiant 03 et 04 ne sont autorisées que pour les nomenclatures M21 et M22.
      if ((natIdTiers.equals("03") || natIdTiers.equals("04")) && !PAR1.equals("M21")
          && !PAR1.equals("M22"))
      {
        anos.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense, exercice, typeBordereau, idBordereau, "MTIE08",
            natIdTiersNodeId, "Piece", idPce));
      }
      // MTIE09 - La clef de contrôle est incohérente (pour les SIRET et les SIREN).
      if ((natIdTiers.equals("01") || natIdTiers.equals("02")) && !verifCleLuhn(idTiers, false, false))
      {
        anos.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense, exercice, typeBordereau, idBordereau, "MTIE09",
            idTiersNodeId, "Piece", idPce));
      }

      // On libère le flag occupé.
      if (getStatusControle() == 2)
      {
        // The status set to 2 in startDocument drops to 0 at the first closed Tiers.
        setStatusControle(0);
      }

    }

    // Anomalies collected for the Piece are returned only when it closes. All other closings
    // return null.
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
    hParams = params;
  }

  @Override
  public String getControlId()
  {
    return TIE04.CTRL_ID;
  }
}

/*
 * Checks each expense-report line (EtatsFrais/Invoice/InvoiceLine) for more than one
 * AdditionalItemProperty/Name whose text is CH_AXE_MINISTERIEL_2, driven by SAX-style callbacks
 * that also receive the element path as xpath. startElement resets per-invoice and per-line state
 * and pushes a text buffer, characters fills the top buffer, and endElement reads that buffer
 * before popping it. Line anomalies accumulate in a list created when an Invoice opens, and that
 * list goes back to the caller only when the Invoice closes; every other endElement call returns
 * null.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.etatFrais.chorus;

import fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl;
import fr.quanenix.finances.cp.obmevo.controls.Anomalie;
import fr.quanenix.finances.cp.obmevo.controls.IdGenerator;
import fr.quanenix.finances.cp.obmevo.controls.Node;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Modèle de controle.
 */
public class M055 extends AbstractUnitControl
{
  private static final Logger logger = Logger.getLogger(M055.class);

  public static final String CTRL_ID = "CTL-M055";

  private Hashtable<String, Object> hParams;
  Vector<Anomalie> anomalies = null;
  /**
   * One buffer per open element: startElement pushes, characters appends to the top, endElement
   * reads then pops, so the text of a nested child lands in its own buffer and not in its
   * parent's.
   */
  private Stack<StringBuffer> chars = new Stack<>(); // la pile des valeurs de texte

  /**
   * ano:node-id attribute of the last Item opened in the current line, attached to the anomaly as
   * its node.
   */
  private String Item_NodeId = "";
  /**
   * Number of matching Name elements closed in the current line, reset when an InvoiceLine opens.
   */
  private int compteur_Name = 0;
  private String STRING_TO_COMPARE = "CH_AXE_MINISTERIEL_2";
  private String ID_Invoice = "";
  private String ID_InvoiceLine = "";
  /**
   * ano:unique-id attribute of the current Invoice, used to build the anomaly's locating path.
   */
  private String ID_Invoice_Unique = "";
  private static final String MSG_IDLINE = "#IDLINE#";
  private static final String MSG_IDInvoice = "#ID_Invoice#";
  private static final String MSG_ERREUR = "#ERREUR#";
  public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
  /** Element déclenchant le controle */
  public static final transient String REQUIRED_PATH = "EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/Name/";
  /** Element insécable */
  public static final transient String InvoiceLine_PATH = "EtatsFrais/Invoice/InvoiceLine/";
  public static final transient String InvoiceLine_ID = "EtatsFrais/Invoice/InvoiceLine/ID/";
  public static final transient String InvoiceLine_Item = "EtatsFrais/Invoice/InvoiceLine/Item/";
  /** On retourne les anomalies sur l'element */
  public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";
  public static final transient String ID_Invoice_PATH = "EtatsFrais/Invoice/ID/";

  @Override
  public void endDocument() throws SAXException
  {

  }

  /**
   * de l'interface ContentHandler
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException
  {
    if (xpath.equals("EtatsFrais/Invoice/InvoiceLine/Item/"))
    {
      // Attributes.getValue returns null when the attribute is absent, so Item_NodeId can become
      // null here.
      Item_NodeId = atts.getValue("ano:node-id");
    }
    if (xpath.equals("EtatsFrais/Invoice/InvoiceLine/"))
    {

      compteur_Name = 0;
      Item_NodeId = "";
      ID_InvoiceLine = "";
    }

    if (xpath.equals("EtatsFrais/Invoice/"))
    {
      // A fresh list per Invoice, so anomalies never carry over between invoices; anomalies.add
      // below relies on an Invoice having opened first.
      anomalies = new Vector<>();
      ID_Invoice = "";
      ID_Invoice_Unique = atts.getValue("ano:unique-id");

    }

    chars.push(new StringBuffer()); // on empile un StringBuffer
  }

  /**
   * de l'interface ContentHandler
   */
  @Override
  public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException
  {
    String erreur = "";

    // Exact, case-sensitive match on the element's whole text, including any surrounding
    // whitespace passed to characters.
    if (xpath.equals("EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/Name/")
        && chars.peek().toString().equals(STRING_TO_COMPARE))
    {
      compteur_Name++;
    }

    if (xpath.equals("EtatsFrais/Invoice/InvoiceLine/ID/"))
    {
      ID_InvoiceLine = chars.peek().toString();
    }

    if (xpath.equals("EtatsFrais/Invoice/ID/"))
    {
      // The invoice ID is known only once Invoice/ID closes; a line closing before that reports
      // the value reset at Invoice start.
      ID_Invoice = chars.peek().toString();
    }

    if (xpath.equals(InvoiceLine_PATH))
    {
      // Example: two Names equal to CH_AXE_MINISTERIEL_2 in one line give a count of 2 and one
      // anomaly; one or none give no anomaly.
      if (compteur_Name > 1)
      {

        erreur = "AdditionalItemProperty/Name CH_AXE_MINISTERIEL_2 doit etre unique pour chaque ligne d EF";

        // Message template of this control; its #IDLINE#, #ID_Invoice# and #ERREUR# markers are
        // replaced with the line ID, the invoice ID and the error text.
        String msg = getDocumentModel().getControlById(M055.CTRL_ID).getMessage().getHtmlContent();

        msg = msg.replace(MSG_IDLINE, String.valueOf(ID_InvoiceLine));
        msg = msg.replace(MSG_IDInvoice, ID_Invoice);
        msg = msg.replaceAll(MSG_ERREUR, erreur);

        // Locates the anomaly by the Invoice's unique-id, so it points at the invoice even though
        // it was found on a line.
        String path = "@ano:unique-id='" + ID_Invoice_Unique + "'";
        String anoId = IdGenerator.nextId();
        String libelleLien = "Invoice " + ID_Invoice;

        // construction des parametres pour replacer la balise associee
        Hashtable<String, Object> xslParams = new Hashtable<>();

        // ajout du parametre introduisant l'id associe a l'anomalie
        xslParams.put("anoId", anoId);
        // ajout du parametre presentation
        xslParams.put("presentation", "src");

        // Rule text and severity come from the control looked up by CTRL_ID in the document model;
        // localName is the name of the element now closing.
        Anomalie ano = new Anomalie(anoId, getDocumentModel().getControlById(M055.CTRL_ID),
            getDocumentModel().getDocumentId(), "EtatFrais", "invoice", ID_Invoice, localName, libelleLien, msg,
            getDocumentModel().getControlById(M055.CTRL_ID).getRegle().getHtmlContent(),
            getDocumentModel().getControlById(M055.CTRL_ID).getSeverity(), path, xslParams);
        ano.addNode(new Node(Item_NodeId));

        anomalies.add(ano);
        // Pop before returning so each endElement call removes exactly the buffer its startElement
        // pushed.
        chars.pop();
        return null;
      }
    }

    if (xpath.equals(RETURN_ANOMALIES_PATH))
    {

      chars.pop();
      // Only place the collected list is handed back: all anomalies from the invoice's lines are
      // returned together here.
      return anomalies;
    }

    chars.pop();
    return null;
  }

  private void Println(String partyIdentification)
  {
  }

  @Override
  public void characters(char[] ch, int start, int length, String xpath) throws SAXException
  {
    // le stringBuffer est retourné par la pile
    chars.peek().append(ch, start, length);
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException
  {
    // nothing to do
  }

  @Override
  public void processingInstruction(String target, String data, String xpath) throws SAXException
  {
    // nothing to do
  }

  @Override
  public void skippedEntity(String name, String xpath) throws SAXException
  {
    // nothing to do
  }

  @Override
  public void setParameters(Hashtable<String, Object> params)
  {
    this.hParams = params;
  }

  @Override
  public void setDocumentLocator(Locator locator)
  {
    // nothing to do
  }

  @Override
  public void startDocument() throws SAXException
  {
    logger.info("In CTL-M055");
  }

  @Override
  public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException
  {
    // nothing to do
  }

  @Override
  public void endPrefixMapping(String prefix, String xpath) throws SAXException
  {
    // nothing to do
  }
}

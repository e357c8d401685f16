/*
 * Flags an AdditionalItemProperty of an expense-report line whose Name is CH_AXE_MINISTERIEL_2 and
 * whose Value text is longer than 22 characters, driven by SAX-style callbacks that also receive
 * the element path as xpath. startElement resets per-property and per-invoice state and pushes a
 * text buffer, characters fills the top buffer, and endElement reads then pops it. A flag set when
 * the matching Name closes decides whether a Value closing after it is measured. The anomaly is
 * built when the property closes and kept in a per-Invoice list returned only when the Invoice
 * closes.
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
public class M056 extends AbstractUnitControl
{
  private static final Logger logger = Logger.getLogger(M056.class);

  public static final String CTRL_ID = "CTL-M056";

  private Hashtable<String, Object> hParams;
  Vector<Anomalie> anomalies = null;
  /**
   * One buffer per open element: pushed on start, filled by characters, read and popped on end, so
   * each element's own text stays separate from its children's.
   */
  private Stack<StringBuffer> chars = new Stack<>(); // la pile des valeurs de texte

  /**
   * ano:node-id of the Value element in the current property, attached to the anomaly.
   */
  private String value_NodeId = "";
  /**
   * Count of over-long Values in the current property; any non-zero count yields a single anomaly.
   */
  private int compteur_erreur = 0;
  private String STRING_TO_COMPARE = "CH_AXE_MINISTERIEL_2";
  private String ID_Invoice = "";
  private String ID_InvoiceLine = "";
  /**
   * True once a Name equal to STRING_TO_COMPARE has closed in the current property.
   */
  private boolean is_contralable = false;
  private String ID_Invoice_Unique = "";
  private static final String MSG_IDLINE = "#IDLINE#";
  private static final String MSG_IDInvoice = "#ID_Invoice#";
  private static final String MSG_ERREUR = "#ERREUR#";
  public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
  /** Element déclenchant le controle */
  public static final transient String REQUIRED_PATH = "EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/Name/";
  public static final transient String VALUE_PATH = "EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/Value/";
  public static final transient String InvoiceLine_ID = "EtatsFrais/Invoice/InvoiceLine/ID/";
  /** On retourne les anomalies sur l'element */
  public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";
  public static final transient String ID_Invoice_PATH = "EtatsFrais/Invoice/ID/";
  public static final transient String AdditionalItemProperty_PATH = "EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/";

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
    if (xpath.equals("EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/Value/"))
    {
      // Attributes.getValue returns null when the attribute is absent, so value_NodeId can become
      // null here.
      value_NodeId = atts.getValue("ano:node-id");
    }
    if (xpath.equals("EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/"))
    {
      // Resetting all three per property keeps a matching Name in one property from making the
      // Values of another property count.
      is_contralable = false;
      value_NodeId = "";
      compteur_erreur = 0;
    }

    if (xpath.equals("EtatsFrais/Invoice/"))
    {
      // A fresh list per Invoice; anomalies.add below relies on an Invoice having opened first.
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

    // The flag is set at the end of Name, so a Value placed before its Name in the same property
    // is not measured.
    if (xpath.equals("EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/Name/")
        && chars.peek().toString().equals(STRING_TO_COMPARE))
    {
      is_contralable = true;

    }

    if (xpath.equals("EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/Value/") && is_contralable)
    {
      // Length counts the element's full text including whitespace: 23 characters counts an error,
      // 22 does not.
      if (chars.peek().toString().length() > 22)
      {
        compteur_erreur++;
      }

    }

    if (xpath.equals("EtatsFrais/Invoice/InvoiceLine/ID/"))
    {
      // Set only here and reset nowhere in this class, so the message carries the most recently
      // closed line ID.
      ID_InvoiceLine = chars.peek().toString();
    }

    if (xpath.equals("EtatsFrais/Invoice/ID/"))
    {
      // The invoice ID is known only once Invoice/ID closes; a property closing before that
      // reports the value reset at Invoice start.
      ID_Invoice = chars.peek().toString();
    }

    if (xpath.equals(AdditionalItemProperty_PATH))
    {
      // Two long Values in one property still produce a single anomaly, since only zero versus
      // non-zero matters.
      if (compteur_erreur != 0)
      {

        erreur = "Longueur de AdditionalItemProperty/Value associee a CH_AXE_MINISTERIEL_2 incorrecte";

        // Message template of this control; its #IDLINE#, #ID_Invoice# and #ERREUR# markers
        // receive the line ID, the invoice ID and the error text.
        String msg = getDocumentModel().getControlById(M056.CTRL_ID).getMessage().getHtmlContent();

        msg = msg.replace(MSG_IDLINE, String.valueOf(ID_InvoiceLine));
        msg = msg.replace(MSG_IDInvoice, ID_Invoice);
        msg = msg.replaceAll(MSG_ERREUR, erreur);

        // Locates the anomaly by the Invoice's unique-id, so it points at the invoice rather than
        // at the property.
        String path = "@ano:unique-id='" + ID_Invoice_Unique + "'";
        String anoId = IdGenerator.nextId();
        String libelleLien = "Invoice " + ID_Invoice;

        // construction des parametres pour replacer la balise associee
        Hashtable<String, Object> xslParams = new Hashtable<>();

        // ajout du parametre introduisant l'id associe a l'anomalie
        xslParams.put("anoId", anoId);
        // ajout du parametre presentation
        xslParams.put("presentation", "src");

        // Rule text and severity come from the control looked up by CTRL_ID; localName is the name
        // of the element now closing.
        Anomalie ano = new Anomalie(anoId, getDocumentModel().getControlById(M056.CTRL_ID),
            getDocumentModel().getDocumentId(), "EtatFrais", "invoice", ID_Invoice, localName, libelleLien, msg,
            getDocumentModel().getControlById(M056.CTRL_ID).getRegle().getHtmlContent(),
            getDocumentModel().getControlById(M056.CTRL_ID).getSeverity(), path, xslParams);
        // The anomaly is tied to the Value node, not to the Item as in the per-line checks.
        ano.addNode(new Node(value_NodeId));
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
      // Only place the collected list is handed back, once per Invoice.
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
    logger.info("In CTL-M056");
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

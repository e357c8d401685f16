package fr.quanenix.finances.dgfip.obmevo.controls.core;

import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;

import java.util.Hashtable;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Contrôle unitaire d'un document, mené pendant la lecture SAX du fichier importé. Chaque
 * événement reçoit le chemin de l'élément courant, fait des noms locaux depuis la racine, chacun
 * suivi de '/' (par exemple "EtatsFrais/Invoice/ID/"). endElement rend les anomalies trouvées, ou
 * null.
 * <p>
 * Ordre des appels : setDocumentModel, setFileName, setParameters, setDocumentLocator,
 * startDocument, les événements dans l'ordre du document, endDocument.
 *
 * @param <R> liste d'anomalies rendue par endElement
 */
public abstract class Control<R extends List<? extends ControlReturn>> {

	private DocumentModel documentModel;

	private String fileName;

	private String docId;

	public DocumentModel getDocumentModel() {
		return documentModel;
	}

	public void setDocumentModel(DocumentModel documentModel) {
		this.documentModel = documentModel;
	}

	/** nom du fichier contrôlé */
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}

	/** paramètres du contrôle (déclarés avec lui, puis ceux de la collectivité et du budget) */
	public abstract void setParameters(Hashtable<String, Object> params);

	public abstract void setDocumentLocator(Locator locator);

	public abstract void startDocument() throws SAXException;

	public abstract void endDocument() throws SAXException;

	/** xpath : chemin du parent de l'élément qui suit */
	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {
	}

	public abstract void endPrefixMapping(String prefix, String xpath) throws SAXException;

	public abstract void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
			throws SAXException;

	public abstract R endElement(String uri, String localName, String qName, String xpath) throws SAXException;

	/** xpath : chemin de l'élément qui contient le texte */
	public abstract void characters(char[] ch, int start, int length, String xpath) throws SAXException;

	public abstract void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException;

	public abstract void processingInstruction(String target, String data, String xpath) throws SAXException;

	public abstract void skippedEntity(String name, String xpath) throws SAXException;
}

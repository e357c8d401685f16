/*
 * Checks, while the XML is streamed through SAX callbacks, that the input file name follows a
 * fixed pattern, and returns one anomaly when it does not. The text of each element is collected
 * on a stack: a buffer is pushed when the element starts, filled in characters() and popped when
 * it ends. The text of ENTETE/ID_AE is kept as the anomaly label, and the unique-id of the
 * DP_DIRECTE element locates it. Both hold the last values seen before the check runs when an
 * element whose path ends in FEN0029A/ closes.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.dpdirecte;

import fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl;
import fr.quanenix.finances.cp.obmevo.controls.Anomalie;
import fr.quanenix.finances.cp.obmevo.controls.IdGenerator;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.apache.commons.io.FilenameUtils;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Nom du fichier
 * 
 * Le nom du fichier doit être conforme au format des fichiers de l'interface
 * FEN0029
 * 
 * */
public class M100 extends AbstractUnitControl {

	public static final transient String CTRL_ID = "CTL-M100";

	private static final String RETURN_ANOMALIES_PATH = "FEN0029A/";
	private static final String CHEMIN_ENTETE_IDAE="ENTETE/ID_AE/";
	private static final String CHEMIN_DPDIRECTE="/DP_DIRECTE/";
	private String entete_IdAE = null;
	private String ID_DP_DIRECTE_Unique = "";
	/**
	 * One buffer per open element, so a nested element's text never mixes into its parent's.
	 */
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();

	@Override
	public void setDocumentLocator(Locator locator) {
		
	}

	@Override
	public void startDocument() throws SAXException {
		
	}

	@Override
	public void endDocument() throws SAXException {
		
	}

	@Override
	public void startPrefixMapping(String prefix, String uri, String xpath)
			throws SAXException {
		
	}

	@Override
	public void endPrefixMapping(String prefix, String xpath)
			throws SAXException {
		
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts, String xpath) throws SAXException {
		// Every element pushes here and pops in endElement, which keeps the stack balanced for the
		// peek calls.
		chars.push(new StringBuffer());
		
		// endsWith matches DP_DIRECTE at any depth, and each later one overwrites the id.
		if(xpath.endsWith(CHEMIN_DPDIRECTE)) {			
			ID_DP_DIRECTE_Unique = atts.getValue("ano:unique-id");
		}
	}

	@Override
	public Vector<Anomalie> endElement(String uri, String localName,
			String qName, String xpath) throws SAXException {
		Vector<Anomalie> ret = new Vector<Anomalie>();
		if(xpath.endsWith(CHEMIN_ENTETE_IDAE)) {
			// peek reads the closing element's own buffer, which must happen before the pop at the
			// end of the method.
			entete_IdAE = chars.peek().toString();
		} else if(xpath.endsWith(RETURN_ANOMALIES_PATH)) {
			String fileName=getFileName();
			// The file name check runs only once, when the element whose path ends in FEN0029A/
			// closes, so each file gives at most one anomaly.
			if (!checkFileName(fileName)){
				// la chaîne qui permettra de localiser le données XML pour
				// l'affichage de l'anomalie dans le document d'origine
				String path = "@ano:unique-id='" + ID_DP_DIRECTE_Unique + "'";
				// génération de l'identifiant de l'anomalie (doit être unique )
				String anoId = IdGenerator.nextId();

				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");
				// création de l'anomalie et ajout à la liste retournée
				Anomalie ano = new Anomalie(
						anoId,
						getDocumentModel().getControlById(CTRL_ID),
						getDocumentModel().getDocumentId(),
						"FEN0029A",
						"DP_DIRECTE",
						entete_IdAE,// libelle
						localName,// noeud en cours de traitement
						"Nom de fichier invalide", getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent().replace("#FILENAME#", fileName),getDocumentModel().getControlById(
								CTRL_ID).getRegle().getHtmlContent(), getDocumentModel().getControlById(
										CTRL_ID).getSeverity(), path, xslParams);
				ret.add(ano);
			}
		}
		// The pop comes after every branch, including the one that builds the anomaly.
		chars.pop();
		return ret;
	}

	@Override
	public void characters(char[] ch, int start, int length, String xpath)
			throws SAXException {
		chars.peek().append(ch, start, length);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length,
			String xpath) throws SAXException {
		
	}

	@Override
	public void processingInstruction(String target, String data, String xpath)
			throws SAXException {
		
	}

	@Override
	public void skippedEntity(String name, String xpath) throws SAXException {
		
	}

	@Override
	public void setParameters(Hashtable<String, Object> params) {
		
	}
	
	/**
	 * Works on the base name, without directory or extension, so "dir/FEN0029X_ABCDEF_" followed
	 * by 15 characters and ".xml" passes. Names longer than 31 characters are also accepted.
	 */
	public boolean checkFileName(String fileName) {

		String baseName = FilenameUtils.getBaseName(fileName);
		// 31 is the end index of the last substring below, so shorter names would throw rather
		// than fail.
		if(baseName.length()<31) {
			return false;
		}	
		String codeTypeFlux = baseName.substring(0,3);
		if(!codeTypeFlux.equals("FEN")) {
			return false;
		}
		String codeInterface = baseName.substring(3,7);
		if(!codeInterface.equals("0029")) {
			return false;
		}		
		String flag = baseName.substring(7,8);	
		// The character at index 7 may be anything. Only the underscores at indexes 8 and 15 are
		// tested.
		if(!"_".equals(baseName.substring(8,9))) {
			return false;
		}

		String siren = baseName.substring(9, 15);
		if(!"_".equals(baseName.substring(15,16))) {
			return false;
		}
		// The characters from index 9 to 14 and from 16 to 30 are extracted but never checked.
		String dateEnvoi = baseName.substring(16, 31);
	
		return true;
	}
}

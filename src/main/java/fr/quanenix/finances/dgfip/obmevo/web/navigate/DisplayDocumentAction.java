/*
 * Serves a document page: it checks the document, etat and element ids against the configuration,
 * looks up the collectivite and budget for the user, finds the stored document, runs it through
 * the element's XSLT and writes the result as XHTML. Failed lookups end on the message forward
 * with a text, except an unknown document, etat or element, which throws. The stylesheet receives
 * the collectivite, budget, an attachment URL prefix, the configuration DOM and, when found, the
 * repository document. A link bar is inserted at the start of the page body before output.
 */
package fr.quanenix.finances.dgfip.obmevo.web.navigate;

import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.EtatModel;
import fr.quanenix.finances.dgfip.obmevo.data.DataImpl;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.services.ObmevoHelper;
import fr.quanenix.finances.dgfip.obmevo.web.AttributeHelper;
import fr.quanenix.finances.dgfip.obmevo.web.utils.StdDispatchAction;
import fr.quanenix.finances.dgfip.utils.Pair;
import fr.quanenix.finances.dgfip.utils.xml.transform.CustomURIResolver;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Affichage d'un document (displayDocument.do) : documentId, etatId, elementId, coll-code,
 * budg-code, puis soit docId (le document stocké, depuis une ligne de résultat), soit sp1/sp2 (les
 * clés spéciales, depuis la navigation). Le document passe par la XSL de son élément (celle de
 * ${user.home}/obmevo/documents-def-ovrrd si elle y est) et la page reçoit en tête les liens
 * d'impression en PDF (print.do) et de nomenclature (showReferentiel.do).
 */
public class DisplayDocumentAction extends StdDispatchAction {

	/**
	 * Returns null after writing the page itself, so Struts forwards nowhere; only the message
	 * paths return a forward.
	 */
	@Override
	protected ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ObmevoUser user = AttributeHelper.getUser(request.getSession());
		String documentId = request.getParameter("documentId");
		String etatId = request.getParameter("etatId");
		String elementId = request.getParameter("elementId");
		String collCode = request.getParameter("coll-code");
		String budgCode = request.getParameter("budg-code");
		// Empty sp1 and sp2 count as absent, so they are neither used as keys nor added to the
		// print link.
		String sp1 = emptyToNull(request.getParameter("sp1"));
		String sp2 = emptyToNull(request.getParameter("sp2"));

		DocumentModel dm = ObmevoHelper.getDocumentsModel(documentId);
		// Each lookup is skipped once the previous one failed, so any unknown id leaves element
		// null and one exception covers all three cases.
		EtatModel etat = dm == null ? null : dm.getEtatById(etatId);
		ElementModel element = etat == null ? null : etat.getElementById(elementId);
		if (element == null) {
			throw new IllegalArgumentException("document, état ou élément inconnu : " + documentId + "/" + etatId + "/" + elementId);
		}
		Pair coll = ObmevoHelper.getCollectivite(user, dm, collCode);
		// The budget is looked up only for a known collectivite, so a null budget covers both
		// failures with one message.
		Pair budg = coll == null ? null : ObmevoHelper.getBudget(user, dm, collCode, budgCode);
		if (budg == null) {
			return message(mapping, request, "Collectivit&eacute; ou budget inconnu : " + StringEscapeUtils.escapeHtml(collCode) + " / " + StringEscapeUtils.escapeHtml(budgCode));
		}
		DataImpl impl = DataLayerManager.getImplementation();
		String docId = emptyToNull(request.getParameter("docId"));
		// Without docId the special keys select the document: no match is an error, several are an
		// error unless the etat is multi-page, in which case the first one is shown.
		if (docId == null) {
			ArrayList<String> documents = impl.getDocumentListFromSpecialKeys(element, coll.key, budg.key, sp1, sp2, null, user);
			if (documents.size() == 0) {
				return message(mapping, request, "Le document est introuvable.");
			} else if (documents.size() > 1 && !etat.isMultiPage()) {
				return message(mapping, request, "Plusieurs documents r&eacute;pondant &agrave; ces crit&egrave;res ont &eacute;t&eacute; trouv&eacute;s.");
			}
			docId = documents.get(0);
		}
		Document doc = impl.getDocumentAsDom(etat, coll, budg, docId, user);
		if (doc == null) {
			return message(mapping, request, "Le document est introuvable.");
		}

		File xsl = new File(new File(new File(System.getProperty("user.home")), "obmevo/documents-def-ovrrd"), element.getXslt());
		if (!xsl.exists()) {
			xsl = new File(dm.getBaseDirectory(), element.getXslt());
		}
		// Saxon's factory is created directly, not through TransformerFactory.newInstance, so the
		// transformation does not depend on the JAXP configuration.
		TransformerFactory tFactory = new TransformerFactoryImpl();
		// The resolver's base is the chosen XSLT's own directory, so relative imports resolve next
		// to the override file when it is used.
		tFactory.setURIResolver(new CustomURIResolver(tFactory.getURIResolver(), xsl.getParentFile().toURI().toURL().toExternalForm()));
		Transformer transformer = tFactory.newTransformer(new StreamSource(xsl));
		transformer.setParameter("collectivite", coll);
		transformer.setParameter("budget", budg);
		// The stylesheet appends a pj id to this prefix; the collectivite key is already
		// URL-encoded.
		transformer.setParameter("attachment", "attachment.do?method=byNom&collectivite=" + enc(coll.key) + "&pjId=");
		transformer.setParameter("config", ObmevoHelper.getDocumentsModel().getSmallDOM());
		String idRepository = null;
		// The repository id is read from the document with the model's code path and namespaces;
		// no path, or an empty result, leaves it null and getRepositoryAsDom is then called with
		// null.
		if (dm.getReferenceNomenclaturePath() != null && dm.getReferenceNomenclaturePath().getCodePath() != null) {
			XPath xp = XPathFactory.newInstance().newXPath();
			xp.setNamespaceContext(dm.getNamespaces());
			idRepository = emptyToNull((String) xp.evaluate(dm.getReferenceNomenclaturePath().getCodePath().getPath(), doc.getDocumentElement(), XPathConstants.STRING));
		}
		Document repository = impl.getRepositoryAsDom(dm, coll, idRepository, user);
		// Set only when a repository document exists, so otherwise the stylesheet keeps its own
		// default for this parameter.
		if (repository != null) {
			transformer.setParameter("repository", repository);
		}
		DOMResult page = new DOMResult();
		transformer.transform(new DOMSource(doc), page);

		// barre de liens en tête de page
		Document html = (Document) page.getNode();
		// body is matched in any namespace; a page without body gets the bar as the first child of
		// its root element.
		NodeList bodies = html.getElementsByTagNameNS("*", "body");
		Node parent = bodies.getLength() > 0 ? bodies.item(0) : html.getDocumentElement();
		String ns = parent.getNamespaceURI();
		// Created in the parent's namespace so the bar serializes like the page's own markup.
		Element barre = html.createElementNS(ns, "div");
		barre.setAttribute("class", "barre-document");
		// Every value is URL-encoded; docId here carries the document model id, while documentId,
		// appended last, carries the stored document id.
		StringBuilder print = new StringBuilder("print.do?docId=").append(enc(documentId)).append("&etatId=").append(enc(etatId))
				.append("&elementId=").append(enc(elementId)).append("&collectivite=").append(enc(coll.key)).append("&budget=").append(enc(budg.key));
		if (sp1 != null) {
			print.append("&sp1=").append(enc(sp1));
		}
		if (sp2 != null) {
			print.append("&sp2=").append(enc(sp2));
		}
		print.append("&documentId=").append(enc(docId));
		barre.appendChild(link(html, ns, print.toString(), "Imprimer (PDF)"));
		// The Nomenclature link appears only when the model has a referential XSLT, separated from
		// the print link by " | ".
		if (dm.getReferentielXsltFile() != null) {
			barre.appendChild(html.createTextNode(" | "));
			barre.appendChild(link(html, ns, "showReferentiel.do?docId=" + enc(documentId) + "&collectivite=" + enc(coll.key), "Nomenclature"));
		}
		// Inserting before the first child puts the bar at the top; with an empty parent the first
		// child is null and the bar is appended.
		parent.insertBefore(barre, parent.getFirstChild());

		// An identity transformer serializes the DOM with the xhtml method as UTF-8 without XML
		// declaration, matching the content type set just after.
		Transformer out = new TransformerFactoryImpl().newTransformer();
		out.setOutputProperty(OutputKeys.METHOD, "xhtml");
		out.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		out.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		response.setContentType("text/html; charset=UTF-8");
		out.transform(new DOMSource(html), new StreamResult(response.getOutputStream()));
		return null;
	}

	private static ActionForward message(ActionMapping mapping, HttpServletRequest request, String message) {
		// The message view reads the text from the request attribute "message".
		request.setAttribute("message", message);
		return mapping.findForward("message");
	}

	private static Element link(Document html, String ns, String href, String text) {
		Element a = html.createElementNS(ns, "a");
		a.setAttribute("href", href);
		// Both links open in a new window.
		a.setAttribute("target", "_blank");
		a.appendChild(html.createTextNode(text));
		return a;
	}

	private static String enc(String s) throws Exception {
		// Form encoding in UTF-8, so a space becomes "+": "a b" gives "a+b".
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String emptyToNull(String s) {
		// Both null and "" give null, so callers test a single case.
		return s == null || s.length() == 0 ? null : s;
	}
}

/*
 * Returns the collectivités a user may pick for one document as a small XML list. The session user
 * and the docId request parameter select the document model, and the data layer supplies the
 * entries. One DOM element is built per entry, and the tree is serialized straight into the
 * response body. Nothing is kept between requests, so each call stands alone.
 */
package fr.quanenix.finances.dgfip.obmevo.web.imports;

import fr.quanenix.finances.dgfip.utils.Pair;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentsModel;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.services.ObmevoHelper;
import fr.quanenix.finances.dgfip.obmevo.web.AttributeHelper;
import fr.quanenix.finances.dgfip.obmevo.web.utils.StdDispatchAction;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetCollectivitesAction extends StdDispatchAction {

	@Override
	protected ActionForward unspecified(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ObmevoUser user = AttributeHelper.getUser(request.getSession());
		String docId = request.getParameter("docId");
		
		DocumentsModel dms = ObmevoHelper.getDocumentsModel();
		DocumentModel dm = dms.getDocumentById(docId);
		// No extra filter is given, so every collectivité the data layer returns for this user and
		// document is listed.
		Vector<Pair> existingCollectivites = DataLayerManager.getImplementation().getCollectivites(dm, null, user);

		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder domBuilder = domFactory.newDocumentBuilder(); 
		Document dom = domBuilder.newDocument();
		// Output shape: <collectivites><collectivite
		// value="key">label</collectivite>...</collectivites>, in the order the data layer returns
		// them, duplicates kept.
		Element root = dom.createElement("collectivites");
		for (Pair p : existingCollectivites){
			Element collectivite = dom.createElement("collectivite");
			collectivite.setAttribute("value", p.key);
			// The label goes in as a text node, so characters such as < or & in a name are escaped
			// when the XML is written rather than breaking the markup.
			collectivite.appendChild(dom.createTextNode(p.libelle));
			root.appendChild(collectivite);
		}
		dom.setXmlStandalone(true);
		dom.setXmlVersion("1.0");
		dom.appendChild(root);
		TransformerFactory tf = TransformerFactoryImpl.newInstance();
		// A transformer made without a stylesheet is an identity transform. It copies the DOM
		// unchanged to the output stream, which is all that is needed here.
		Transformer t = tf.newTransformer();
		// The content type must be set before the output stream is written to. Once the body is
		// committed, header changes no longer reach the client.
		response.setContentType("text/xml; charset=UTF-8");
		t.transform(new DOMSource(dom), new StreamResult(response.getOutputStream()));
		// The response has already been written, so no Struts forward follows.
		return null;
	}

}

/*
 * Answers a request for the budgets of one document and collectivite with an XML list written
 * straight to the response. The default budgets of the document are merged with the budgets the
 * data layer already holds for that collectivite and user. Each budget becomes a "budget" element
 * under a "budgets" root, with the key as its value attribute and the label as its text.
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

import java.util.TreeSet;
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

public class GetBudgetsAction extends StdDispatchAction {

	@Override
	protected ActionForward unspecified(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ObmevoUser user = AttributeHelper.getUser(request.getSession());
		String docId = request.getParameter("docId");
		String collectiviteId = request.getParameter("collectivite");
		 
		DocumentsModel dms =  ObmevoHelper.getDocumentsModel();
		DocumentModel dm = dms.getDocumentById(docId);
		// The collectivite is passed as a Pair built from its id alone, with an empty label.
		Vector<Pair> existingBudgets = DataLayerManager.getImplementation().getBudgets(dm, new Pair(collectiviteId, ""), user);
		// A TreeSet keeps budgets sorted by Pair's ordering and keeps only one of any entries that
		// compare as equal, so a default budget that is also stored appears once.
		TreeSet<Pair> budgets = new TreeSet<Pair>();
		budgets.addAll(dm.getDefaultBudgets());
		for (Pair p : existingBudgets){
			budgets.add(p);
		}
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder domBuilder = domFactory.newDocumentBuilder(); 
		Document dom = domBuilder.newDocument();
		Element root = dom.createElement("budgets");
		for (Pair p : budgets){
			Element budget = dom.createElement("budget");
			budget.setAttribute("value", p.key);
			budget.appendChild(dom.createTextNode(p.libelle));
			root.appendChild(budget);
		}
		// The document is marked standalone before serialisation, which is written to the response
		// stream as UTF-8 text/xml.
		dom.setXmlStandalone(true);
		dom.setXmlVersion("1.0");
		dom.appendChild(root);
		TransformerFactory tf = TransformerFactoryImpl.newInstance();
		Transformer t = tf.newTransformer();
		response.setContentType("text/xml; charset=UTF-8");
		t.transform(new DOMSource(dom), new StreamResult(response.getOutputStream()));
		// Returning null tells Struts not to forward, since the response body has already been
		// written.
		return null;
	}

}

package fr.quanenix.finances.cp.obmevo.updater.profils;

import fr.quanenix.finances.cp.obmevo.updater.UpdateUtil;
import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Les profils d'abonnement proposés par le serveur des profils :
 * 
 * <pre>
 * &lt;profils&gt;
 *   &lt;profil id="..." required="true|false"&gt;
 *     &lt;description&gt;...&lt;/description&gt;
 *     &lt;component editable="true|false"&gt;&lt;url&gt;...&lt;/url&gt;&lt;description&gt;...&lt;/description&gt;&lt;/component&gt;...
 *   &lt;/profil&gt;...
 * &lt;/profils&gt;
 * </pre>
 */
public class ProfilsModel {

	private final List<ProfilModel> profils = new ArrayList<ProfilModel>();

	/** lit les profils à cette adresse */
	public static ProfilsModel loadModel(String url, HttpClient client) throws Exception {
		byte[] body = UpdateUtil.get(client, url);
		Document doc = FactoryProvider.getDocumentBuilderFactory().newDocumentBuilder().parse(new ByteArrayInputStream(body));
		ProfilsModel ret = new ProfilsModel();
		NodeList nl = doc.getDocumentElement().getElementsByTagName("profil");
		for (int i = 0; i < nl.getLength(); i++) {
			Element p = (Element) nl.item(i);
			ArrayList<ComponentModel> components = new ArrayList<ComponentModel>();
			NodeList cl = p.getElementsByTagName("component");
			for (int j = 0; j < cl.getLength(); j++) {
				components.add(readComponent((Element) cl.item(j)));
			}
			ret.profils.add(new ProfilModel(p.getAttribute("id"), childText(p, "description"), "true".equals(p.getAttribute("required")),
					components));
		}
		return ret;
	}

	/** un élément &lt;component&gt; : url, description, version (facultative), attribut editable */
	public static ComponentModel readComponent(Element c) {
		String version = childText(c, "version");
		return new ComponentModel(childText(c, "url"), version, childText(c, "description"), !"false".equals(c.getAttribute("editable")));
	}

	/** le texte du premier enfant de ce nom, null s'il n'y en a pas */
	public static String childText(Element e, String name) {
		for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) {
				return n.getTextContent();
			}
		}
		return null;
	}

	public List<ProfilModel> getProfils() {
		return profils;
	}
}

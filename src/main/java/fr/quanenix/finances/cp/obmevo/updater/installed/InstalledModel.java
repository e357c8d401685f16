/*
 * Keeps the installed components and the chosen profiles in two lists, loaded from and written
 * back to one XML file. readFromFile parses the file, or returns two empty lists when the file
 * does not exist. Callers change the lists returned by the getters in place, then call
 * saveInstalledModel, which rebuilds the whole document from the lists and overwrites the file.
 * Components are read with ProfilsModel.readComponent, so a component without editable="false"
 * reads back as editable, and one without a version reads back as not yet installed.
 */
package fr.quanenix.finances.cp.obmevo.updater.installed;

import fr.quanenix.finances.cp.obmevo.updater.profils.ComponentModel;
import fr.quanenix.finances.cp.obmevo.updater.profils.ProfilModel;
import fr.quanenix.finances.cp.obmevo.updater.profils.ProfilsModel;
import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;

import java.io.File;
import java.util.ArrayList;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Le fichier des composants installés et des profils choisis (propriété obmevo.installed.filename) :
 * 
 * <pre>
 * &lt;installed&gt;
 *   &lt;component editable="..."&gt;&lt;url&gt;...&lt;/url&gt;&lt;version&gt;...&lt;/version&gt;&lt;description&gt;...&lt;/description&gt;&lt;/component&gt;...
 *   &lt;profil id="..."&gt;&lt;description&gt;...&lt;/description&gt;&lt;/profil&gt;...
 * &lt;/installed&gt;
 * </pre>
 * 
 * Un fichier absent : rien n'est encore installé.
 */
public class InstalledModel {

	private final ArrayList<ComponentModel> components;
	private final ArrayList<ProfilModel> profils;

	public InstalledModel(ArrayList<ComponentModel> components, ArrayList<ProfilModel> profils) {
		this.components = components;
		this.profils = profils;
	}

	public static InstalledModel readFromFile(String fileName) throws Exception {
		ArrayList<ComponentModel> components = new ArrayList<ComponentModel>();
		ArrayList<ProfilModel> profils = new ArrayList<ProfilModel>();
		File f = new File(fileName);
		if (f.exists()) {
			Element root = FactoryProvider.getDocumentBuilderFactory().newDocumentBuilder().parse(f).getDocumentElement();
			// getElementsByTagName matches descendants at any depth, in document order, so the
			// list keeps the file's order.
			NodeList nl = root.getElementsByTagName("component");
			for (int i = 0; i < nl.getLength(); i++) {
				components.add(ProfilsModel.readComponent((Element) nl.item(i)));
			}
			nl = root.getElementsByTagName("profil");
			for (int i = 0; i < nl.getLength(); i++) {
				Element p = (Element) nl.item(i);
				// Profiles keep only their id and description, so each one reads back as not
				// required and with an empty component list.
				profils.add(new ProfilModel(p.getAttribute("id"), ProfilsModel.childText(p, "description")));
			}
		}
		return new InstalledModel(components, profils);
	}

	/**
	 * Returns the live list, not a copy: UpdateUtil.install replaces an entry here by URI equality
	 * before calling saveInstalledModel.
	 */
	public ArrayList<ComponentModel> getComponents() {
		return components;
	}

	public ArrayList<ProfilModel> getProfils() {
		return profils;
	}

	public void saveInstalledModel(String fileName) throws Exception {
		Document doc = FactoryProvider.getDocumentBuilderFactory().newDocumentBuilder().newDocument();
		Element root = doc.createElement("installed");
		doc.appendChild(root);
		for (ComponentModel cm : components) {
			Element c = doc.createElement("component");
			c.setAttribute("editable", Boolean.toString(cm.isEditable()));
			add(c, "url", cm.getUri());
			// A null version writes no <version> element, and readComponent turns that back into
			// null, so a component not yet installed stays that way across a save.
			add(c, "version", cm.getVersion());
			add(c, "description", cm.getDescription());
			root.appendChild(c);
		}
		for (ProfilModel pm : profils) {
			Element p = doc.createElement("profil");
			p.setAttribute("id", pm.getId());
			add(p, "description", pm.getDescription());
			root.appendChild(p);
		}
		Transformer t = FactoryProvider.getTransformerFactory().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		// The file is overwritten in full: only what the two lists hold survives.
		t.transform(new DOMSource(doc), new StreamResult(new File(fileName)));
	}

	/**
	 * Null text adds no child element at all, rather than an empty one.
	 */
	private static void add(Element parent, String name, String text) {
		if (text != null) {
			Element e = parent.getOwnerDocument().createElement(name);
			e.setTextContent(text);
			parent.appendChild(e);
		}
	}
}

package fr.quanenix.finances.dgfip.obmevo.data.impl.sqlconfig;

import fr.quanenix.finances.dgfip.obmevo.data.DataConfigurationException;
import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Configuration de persistance des documents d'un répertoire de définitions (fichier
 * persistence.xml à côté des définitions) : pour chaque couche, les tables de chaque type de
 * document. Forme :
 * 
 * <pre>
 * &lt;persistence&gt;
 *   &lt;layer name="mysql"&gt;
 *     &lt;document id="DocumentPaye" prefix="PAYE" repository-table="PAYE_REPOSITORY"&gt;
 *       &lt;etat id="etatPaye"&gt;
 *         &lt;index-table id="T1" base-name="PAYE_T1" path="/n:DocumentPaye/n:DonneesIndiv/n:PayeIndivMensuel"&gt;
 *           &lt;column name="AGENT_MATRICULE" type="VARCHAR(20)" path="n:Agent/n:Matricule/@V"/&gt;
 * </pre>
 * 
 * Un document, un état ou une couche absents ont leurs tables par défaut, sans table d'index.
 */
public class PersistenceConfig {

	public static final String FILE_NAME = "persistence.xml";

	private final Map<String, TLayer> layers = new HashMap<String, TLayer>();

	/** la configuration du répertoire ; celle par défaut s'il n'a pas de persistence.xml */
	public static PersistenceConfig load(File directory) throws DataConfigurationException {
		PersistenceConfig ret = new PersistenceConfig();
		File f = new File(directory, FILE_NAME);
		if (!f.exists()) {
			return ret;
		}
		try {
			Element root = FactoryProvider.getDocumentBuilderFactory().newDocumentBuilder().parse(f).getDocumentElement();
			for (Element e : children(root, "layer")) {
				TLayer layer = new TLayer(e);
				ret.layers.put(layer.getName(), layer);
			}
		} catch (Exception ex) {
			throw new DataConfigurationException("configuration de persistance illisible : " + f, ex);
		}
		return ret;
	}

	public TLayer getLayer(String name) {
		TLayer ret = layers.get(name);
		return ret != null ? ret : new TLayer(name);
	}

	static Iterable<Element> children(Element parent, String localName) {
		java.util.List<Element> ret = new java.util.ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName.equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName())) {
				ret.add((Element) n);
			}
		}
		return ret;
	}

	/** la valeur de l'attribut, null s'il est absent */
	static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}
}

package fr.quanenix.finances.cp.obmevo.updater;

import fr.quanenix.finances.cp.obmevo.updater.installed.InstalledModel;
import fr.quanenix.finances.cp.obmevo.updater.profils.ComponentModel;
import fr.quanenix.finances.dgfip.obmevo.common.NetAccess;
import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Recherche et installation des mises à jour des composants du fichier des composants installés
 * (obmevo.installed.filename). La description des versions d'un composant est à l'adresse
 * &lt;uri du composant&gt;/&lt;obmevo.maj.config&gt;/update.xml (celle qu'écrit l'outil Gen) : la
 * version la plus haute de ses éléments &lt;component&gt; est proposée quand le composant n'est pas
 * installé ou l'est dans une version plus basse. L'installation copie ses fichiers sous le
 * répertoire du fichier des composants installés, retire les fichiers &lt;delete&gt;, passe son
 * configurateur puis note la version installée.
 */
public class UpdateUtil {

	private static final Logger logger = Logger.getLogger(UpdateUtil.class);

	private final String installedFileName;
	private final HttpClient client;
	private final InstalledModel installed;
	/** composant à télécharger -&gt; description de sa nouvelle version */
	private final Map<ComponentModel, Element> releases = new LinkedHashMap<ComponentModel, Element>();
	private final Collection<ComponentModel> toAdd = new ArrayList<ComponentModel>();
	private final Collection<ComponentModel> toBeUpdated = new ArrayList<ComponentModel>();

	/** lit les composants installés et cherche leurs mises à jour */
	public UpdateUtil(Properties envProperties) throws Exception {
		installedFileName = envProperties.getProperty("obmevo.installed.filename");
		String environment = envProperties.getProperty("obmevo.maj.config");
		client = NetAccess.getHttpClient(envProperties);
		installed = InstalledModel.readFromFile(installedFileName);
		for (ComponentModel cm : installed.getComponents()) {
			Document desc = parse(get(client, cm.getUri() + "/" + environment + "/update.xml"));
			Element last = null;
			NodeList nl = desc.getElementsByTagName("component");
			for (int i = 0; i < nl.getLength(); i++) {
				Element c = (Element) nl.item(i);
				if (last == null || version(c).compareTo(version(last)) > 0) {
					last = c;
				}
			}
			if (last != null && (cm.getVersion() == null || version(last).compareTo(cm.getVersion()) > 0)) {
				ComponentModel nouveau = new ComponentModel(cm.getUri(), version(last), cm.getDescription(), cm.isEditable());
				releases.put(nouveau, last);
				toAdd.add(nouveau);
				if (cm.getVersion() != null) {
					toBeUpdated.add(nouveau);
				}
			}
		}
	}

	/** les composants à télécharger (nouveaux et mis à jour) */
	public Collection<ComponentModel> getComponentsToAdd() {
		return toAdd;
	}

	/** ceux des composants à télécharger qui sont déjà installés dans une version plus basse */
	public Collection<ComponentModel> getComponentsToBeUpdated() {
		return toBeUpdated;
	}

	/** installe les composants à télécharger */
	public void install() throws Exception {
		File installDir = new File(installedFileName).getAbsoluteFile().getParentFile();
		for (Map.Entry<ComponentModel, Element> e : releases.entrySet()) {
			Element release = e.getValue();
			NodeList files = release.getElementsByTagName("files");
			for (int i = 0; i < files.getLength(); i++) {
				Element fs = (Element) files.item(i);
				String root = fs.getAttribute("root");
				NodeList nl = fs.getElementsByTagName("file");
				for (int j = 0; j < nl.getLength(); j++) {
					Element f = (Element) nl.item(j);
					byte[] data = get(client, root + (root.endsWith("/") ? "" : "/") + f.getAttribute("source"));
					String md5 = f.getAttribute("md5");
					if (md5.length() > 0 && !md5.equalsIgnoreCase(DigestUtils.md5Hex(data))) {
						throw new IOException("fichier altéré : " + f.getAttribute("source") + " du composant " + e.getKey().getUri());
					}
					File dest = new File(new File(installDir, f.getAttribute("dest")), f.getAttribute("name"));
					dest.getParentFile().mkdirs();
					try (OutputStream os = new FileOutputStream(dest)) {
						os.write(data);
					}
					logger.info("installé : " + dest);
				}
				nl = fs.getElementsByTagName("delete");
				for (int j = 0; j < nl.getLength(); j++) {
					File del = new File(installDir, ((Element) nl.item(j)).getAttribute("name"));
					if (del.delete()) {
						logger.info("retiré : " + del);
					}
				}
			}
			NodeList conf = release.getElementsByTagName("configuration");
			if (conf.getLength() > 0) {
				String className = ((Element) conf.item(0)).getAttribute("class");
				((AbstractConfigurator) Class.forName(className).getConstructor().newInstance()).runChain();
			}
			ArrayList<ComponentModel> components = installed.getComponents();
			components.set(components.indexOf(e.getKey()), e.getKey());
			installed.saveInstalledModel(installedFileName);
		}
	}

	private static String version(Element component) {
		return ((Element) component.getElementsByTagName("release").item(0)).getAttribute("v");
	}

	/** le contenu à cette adresse ; une réponse autre que 2xx est une erreur */
	public static byte[] get(HttpClient client, String url) throws Exception {
		HttpResponse response = client.execute(new HttpGet(url));
		byte[] body = EntityUtils.toByteArray(response.getEntity());
		int code = response.getStatusLine().getStatusCode();
		if (code < 200 || code >= 300) {
			throw new IOException("Le serveur a renvoyé le code " + code + " lors de l'ouverture de l'url " + url);
		}
		return body;
	}

	private static Document parse(byte[] xml) throws Exception {
		return FactoryProvider.getDocumentBuilderFactory().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}
}

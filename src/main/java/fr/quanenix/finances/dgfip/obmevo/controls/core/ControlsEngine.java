/*
 * Runs every control declared for one document type over a file in a single SAX pass. prepare
 * builds the processors and controls from the document model, then the parser calls this handler.
 * For each event it keeps the current element path, lets processors amend attributes, and passes
 * the event to every control and then to the optional suite. Anomalies returned at element ends
 * are gathered in order, and endDocument records each unit control's status. Reference tables and
 * PES messages are cached in static fields shared by all engines.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.core;

import fr.quanenix.finances.dgfip.obmevo.common.config.ControlModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ProcessorModel;
import fr.quanenix.finances.dgfip.obmevo.controls.core.processors.Processor;
import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;
import fr.quanenix.finances.dgfip.utils.xml.XmlAttributesImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.ParsingException;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Mène les contrôles déclarés pour un type de document sur un fichier, en une seule lecture SAX.
 * Pour chaque élément, les processeurs du document complètent d'abord ses attributs (ano:node-id
 * ...), puis chaque contrôle reçoit l'événement avec le chemin de l'élément ("Racine/Enfant/",
 * noms locaux). Les anomalies rendues sont recueillies aussitôt, chacune une seule fois ; à la fin
 * le statut de chaque contrôle qui en tient un est relevé.
 * <p>
 * Les tables de référence d'un contrôle sont lues à côté de sa classe : tables/ID.xml, ou
 * tables/ID-1.xml, tables/ID-2.xml... quand il en lit plusieurs. Les messages des contrôles PES
 * viennent de {@link #MESSAGES_PES}. Un moteur sert pour un seul fichier.
 */
public class ControlsEngine extends DefaultHandler {

	private static final Logger logger = Logger.getLogger(ControlsEngine.class);

	public static final String MESSAGES_PES = "/fr/quanenix/finances/cp/obmevo/controls/pesv2/messages.xml";

	/**
	 * Loaded on first use by messagesPes() and then shared by every engine and unit control.
	 */
	private static MessagesProvider messagesPes;

	/** les tables de référence déjà lues, par classe et id de contrôle */
	private static final Map<String, List<Document>> TABLES = new HashMap<String, List<Document>>();

	private final DocumentModel documentModel;

	private final Hashtable<String, Object> parametres;

	private ContentHandler suite;

	private final List<Processor> processors = new ArrayList<Processor>();

	/**
	 * Filled in step with controlModels, so the control at index i was built from
	 * controlModels.get(i); startDocument and endDocument rely on that to find the control id.
	 */
	private final List<Control<?>> controls = new ArrayList<Control<?>>();

	private final List<ControlModel> controlModels = new ArrayList<ControlModel>();

	/**
	 * Path of the current element, as local names each followed by '/', for example "DA/ENTETE/".
	 * longueurs holds the length to restore at each close.
	 */
	private final StringBuilder xpath = new StringBuilder();

	private final Stack<Integer> longueurs = new Stack<Integer>();

	private final List<Anomalie> anomalies = new ArrayList<Anomalie>();

	/**
	 * Compares by reference. A return object handed back twice, for example the same list returned
	 * after several closes, is recorded once, while two distinct but equal anomalies are both
	 * kept.
	 */
	private final Set<ControlReturn> recues = Collections.newSetFromMap(new IdentityHashMap<ControlReturn, Boolean>());

	/**
	 * Insertion order follows the declaration order of the controls. Two controls with the same id
	 * leave only the later status.
	 */
	private final Map<String, Integer> statuts = new LinkedHashMap<String, Integer>();

	/**
	 * @param documentModel le type du document contrôlé, avec ses contrôles et ses processeurs
	 * @param parametres paramètres de la collectivité et du budget (nomencl, secteur, idColl...),
	 *            qui complètent ou remplacent ceux déclarés avec chaque contrôle
	 */
	public ControlsEngine(DocumentModel documentModel, Hashtable<String, Object> parametres) {
		super();
		this.documentModel = documentModel;
		// A null table becomes an empty one, so prepare can merge it without checking.
		this.parametres = parametres == null ? new Hashtable<String, Object>() : parametres;
	}

	/** reçoit ensuite les événements du document, avec les attributs ajoutés par les processeurs */
	public void setSuite(ContentHandler suite) {
		this.suite = suite;
	}

	public void run(File file) throws IOException, SAXException {
		// The file's URI becomes the system id, which lets the parser resolve relative references;
		// the controls get only the bare file name.
		run(new InputSource(file.toURI().toString()), file.getName());
	}

	public void run(InputStream in, String fileName) throws IOException, SAXException {
		run(new InputSource(in), fileName);
	}

	private void run(InputSource source, String fileName) throws IOException, SAXException {
		prepare(fileName);
		try {
			FactoryProvider.getSaxParserFactory().newSAXParser().parse(source, this);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	/** les anomalies relevées, dans l'ordre où les contrôles les ont rendues */
	public List<Anomalie> getAnomalies() {
		return anomalies;
	}

	/** statut final de chaque contrôle qui en tient un, par identifiant (0, 1 ou 2) */
	public Map<String, Integer> getStatuts() {
		return statuts;
	}

	private void prepare(String fileName) throws IOException, SAXException {
		for (ProcessorModel pm : documentModel.getProcessors()) {
			// Each processor is built by reflection and given the document's namespaces and its
			// declared parameters before any event reaches it.
			Processor p = (Processor) instancier(pm.getProcessorClass(), "processeur");
			p.setNamespaceContext(documentModel.getNamespaces());
			p.setParameters(pm.getParams());
			processors.add(p);
		}
		for (ControlModel cm : documentModel.getControls()) {
			Control<?> c = (Control<?>) instancier(cm.getControlClass(), "contrôle " + cm.getId());
			c.setDocumentModel(documentModel);
			c.setFileName(fileName);
			// Unit controls also get the shared PES messages and a one-entry map from their own
			// control id to their reference tables, which may be an empty list.
			if (c instanceof AbstractUnitControl) {
				AbstractUnitControl uc = (AbstractUnitControl) c;
				uc.setMessagesProvider(messagesPes());
				Map<String, ArrayList<Document>> tables = new Hashtable<String, ArrayList<Document>>();
				tables.put(uc.getControlId(), tables(c.getClass(), uc.getControlId()));
				uc.setTablesReference(tables);
			}
			// Engine parameters are merged over the declared ones, so a key present in both takes
			// the engine's value.
			Hashtable<String, Object> params = cm.getParameters();
			params.putAll(parametres);
			c.setParameters(params);
			controls.add(c);
			controlModels.add(cm);
		}
	}

	private static Object instancier(String className, String quoi) throws SAXException {
		try {
			// Any reflective failure, such as an unknown class or one without a usable no-argument
			// constructor, becomes a SAXException naming the class and its role.
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new SAXException("Le " + quoi + " (" + className + ") ne peut être créé : " + e, e);
		}
	}

	private static synchronized MessagesProvider messagesPes() throws IOException {
		// Synchronized, so concurrent engines read the file once. If the resource is missing, the
		// field stays null and the next call tries again.
		if (messagesPes == null) {
			InputStream in = ControlsEngine.class.getResourceAsStream(MESSAGES_PES);
			if (in == null) {
				throw new IOException("Fichier des messages absent : " + MESSAGES_PES);
			}
			try {
				messagesPes = new MessagesProvider(in);
			} finally {
				in.close();
			}
		}
		return messagesPes;
	}

	/**
	 * Les tables de référence d'un contrôle, lues une fois (les contrôles ne font que les
	 * interroger) ; chaque moteur reçoit sa propre liste.
	 */
	private static ArrayList<Document> tables(Class<?> clazz, String ctrlId) throws IOException {
		// The key joins class name and control id, for example "a.b.M001#CTL-M001", so two classes
		// sharing an id keep separate tables.
		String clef = clazz.getName() + "#" + ctrlId;
		List<Document> lues;
		// The lock covers both the lookup and the load, so each table set is read at most once.
		synchronized (TABLES) {
			lues = TABLES.get(clef);
			if (lues == null) {
				lues = lireTables(clazz, ctrlId);
				TABLES.put(clef, lues);
			}
		}
		// Each call gets a fresh list, so changes to one engine's list don't reach the cache; the
		// Document objects themselves are shared.
		return new ArrayList<Document>(lues);
	}

	private static List<Document> lireTables(Class<?> clazz, String ctrlId) throws IOException {
		List<Document> ret = new ArrayList<Document>();
		URL url = clazz.getResource("tables/" + ctrlId + ".xml");
		if (url != null) {
			ret.add(table(url));
		}
		// Numbered tables come after ID.xml, read from 1 upward, and the loop stops at the first
		// missing number: with only ID-1 and ID-3, ID-3 is never read. With no file at all the
		// list is empty, and getTableReference then returns null.
		for (int i = 1; (url = clazz.getResource("tables/" + ctrlId + "-" + i + ".xml")) != null; i++) {
			ret.add(table(url));
		}
		return ret;
	}

	private static Document table(URL url) throws IOException {
		try {
			return new Builder().build(url.toString());
		} catch (ParsingException e) {
			throw new IOException("Table de référence illisible : " + url + " : " + e.getMessage(), e);
		}
	}

	private void collecter(List<? extends ControlReturn> retour) {
		if (retour != null) {
			for (ControlReturn r : retour) {
				// Only objects not seen before are appended, which keeps the order in which the
				// controls returned them.
				if (recues.add(r)) {
					anomalies.add((Anomalie) r);
				}
			}
		}
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		for (Control<?> c : controls) {
			c.setDocumentLocator(locator);
		}
		if (suite != null) {
			suite.setDocumentLocator(locator);
		}
	}

	@Override
	public void startDocument() throws SAXException {
		for (Processor p : processors) {
			p.process(Processor.EVENT.START_DOCUMENT);
		}
		for (int i = 0; i < controls.size(); i++) {
			Control<?> c = controls.get(i);
			try {
				c.startDocument();
			} catch (SAXException e) {
				// The index i finds the model of the failing control, whose id names it in the
				// message.
				String id = controlModels.get(i).getId();
				// A unit control with no first reference table gets a message naming the file it
				// expected: package a.b and id X give a/b/tables/X.xml. Any other failure keeps
				// the control's own message.
				if (c instanceof AbstractUnitControl
						&& ((AbstractUnitControl) c).getTableReference(((AbstractUnitControl) c).getControlId()) == null) {
					throw new SAXException("Le contrôle " + id + " ne peut pas démarrer : table de référence absente ("
							+ c.getClass().getPackage().getName().replace('.', '/') + "/tables/"
							+ ((AbstractUnitControl) c).getControlId() + ".xml)", e);
				}
				throw new SAXException("Le contrôle " + id + " ne peut pas démarrer : " + e.getMessage(), e);
			}
		}
		if (suite != null) {
			suite.startDocument();
		}
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		String chemin = xpath.toString();
		for (Control<?> c : controls) {
			c.startPrefixMapping(prefix, uri, chemin);
		}
		if (suite != null) {
			suite.startPrefixMapping(prefix, uri);
		}
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		// endPrefixMapping arrives after the element's end, so the path here is already the
		// parent's.
		String chemin = xpath.toString();
		for (Control<?> c : controls) {
			c.endPrefixMapping(prefix, chemin);
		}
		if (suite != null) {
			suite.endPrefixMapping(prefix);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// The old length is pushed before appending: going from "" to "DA/" pushes 0, then going
		// from "DA/" to "DA/ENTETE/" pushes 3.
		longueurs.push(xpath.length());
		xpath.append(localName).append('/');
		String chemin = xpath.toString();
		// The parser's attributes are copied into a modifiable set. Processors amend it, and then
		// controls and the suite all receive it.
		XmlAttributesImpl attributs = new XmlAttributesImpl();
		attributs.setAttributes(atts);
		for (Processor p : processors) {
			p.process(Processor.EVENT.START_ELEMENT, uri, localName, qName, attributs);
		}
		for (Control<?> c : controls) {
			c.startElement(uri, localName, qName, attributs, chemin);
		}
		if (suite != null) {
			suite.startElement(uri, localName, qName, attributs);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Read before the path is restored, so controls see the path of the element being closed,
		// the same one they saw at its start.
		String chemin = xpath.toString();
		for (Processor p : processors) {
			p.process(Processor.EVENT.END_ELEMENT, uri, localName, qName);
		}
		for (Control<?> c : controls) {
			collecter(c.endElement(uri, localName, qName, chemin));
		}
		if (suite != null) {
			suite.endElement(uri, localName, qName);
		}
		// Restored only after every consumer, cutting back to the parent path, for example from
		// "DA/ENTETE/" back to "DA/".
		xpath.setLength(longueurs.pop());
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		String chemin = xpath.toString();
		for (Control<?> c : controls) {
			c.characters(ch, start, length, chemin);
		}
		if (suite != null) {
			suite.characters(ch, start, length);
		}
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		String chemin = xpath.toString();
		for (Control<?> c : controls) {
			c.ignorableWhitespace(ch, start, length, chemin);
		}
		if (suite != null) {
			suite.ignorableWhitespace(ch, start, length);
		}
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
		String chemin = xpath.toString();
		for (Control<?> c : controls) {
			c.processingInstruction(target, data, chemin);
		}
		if (suite != null) {
			suite.processingInstruction(target, data);
		}
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
		String chemin = xpath.toString();
		for (Control<?> c : controls) {
			c.skippedEntity(name, chemin);
		}
		if (suite != null) {
			suite.skippedEntity(name);
		}
	}

	@Override
	public void endDocument() throws SAXException {
		for (Processor p : processors) {
			p.process(Processor.EVENT.END_DOCUMENT);
		}
		for (int i = 0; i < controls.size(); i++) {
			Control<?> c = controls.get(i);
			c.endDocument();
			if (c instanceof AbstractUnitControl) {
				// The status is read after endDocument, so a control can still update it there.
				// Controls that are not unit controls get no entry.
				statuts.put(controlModels.get(i).getId(), ((AbstractUnitControl) c).getStatusControle());
			}
		}
		if (suite != null) {
			suite.endDocument();
		}
		logger.info(documentModel.getDocumentId() + " : " + anomalies.size() + " anomalie(s)");
	}
}

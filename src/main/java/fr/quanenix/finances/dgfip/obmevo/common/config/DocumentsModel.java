/*
 * Holds the document definitions read by Loader, keyed by id. Loader adds every parsed file
 * through addDocument and then calls resolveExtensions once, so any extended document is already
 * present when extensions are resolved. getSmallDOM builds its summary on first use and caches it;
 * prepareForUnload drops both the map contents and that cache, and the two methods are
 * synchronized on the instance.
 */
package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.InvalidXmlDefinition;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * L'ensemble des définitions de documents chargées par le {@link Loader}.
 */
public class DocumentsModel {

	/**
	 * Insertion order is that of the directories and of the sorted file names in Loader, and it is
	 * the order that getDocuments and the summary DOM follow.
	 */
	private Map<String, DocumentModel> documents = new LinkedHashMap<String, DocumentModel> ();
	private Document smallDom;

	DocumentsModel () {
		super ();
	}

	void addDocument (DocumentModel dm) throws InvalidXmlDefinition {
		DocumentModel previous = documents.put (dm.getId (), dm);
		if (previous != null) {
			throw new InvalidXmlDefinition ("document " + dm.getId () + " défini dans " + previous.getBaseDirectory ()
					+ " et dans " + dm.getBaseDirectory ());
		}
	}

	/** complète chaque document qui en étend un autre, le document étendu d'abord */
	void resolveExtensions () throws InvalidXmlDefinition {
		Set<String> done = new HashSet<String> ();
		for (DocumentModel dm : documents.values ()) {
			resolve (dm, done, new HashSet<String> ());
		}
	}

	/**
	 * Depth-first, so a document inherits only from one that is already completed. done skips
	 * documents handled earlier; path holds the chain of the current top-level call, so meeting an
	 * id twice means a cycle: with A extending B and B extending A, path becomes {A}, then {A, B},
	 * and adding A fails.
	 */
	private void resolve (DocumentModel dm, Set<String> done, Set<String> path) throws InvalidXmlDefinition {
		if (dm.getExtendedDocId () == null || done.contains (dm.getId ())) {
			return;
		}
		if (!path.add (dm.getId ())) {
			throw new InvalidXmlDefinition ("extension circulaire autour de " + dm.getId ());
		}
		DocumentModel ext = documents.get (dm.getExtendedDocId ());
		if (ext == null) {
			throw new InvalidXmlDefinition ("le document " + dm.getId () + " étend " + dm.getExtendedDocId () + ", inconnu");
		}
		resolve (ext, done, path);
		dm.inheritFrom (ext);
		done.add (dm.getId ());
	}

	/**
	 * A live view of the map, in insertion order.
	 */
	public Collection<DocumentModel> getDocuments () {
		return documents.values ();
	}

	public DocumentModel getDocumentById (String id) {
		return documents.get (id);
	}

	/**
	 * Résumé des définitions en DOM, passé aux XSL dans le paramètre "config" :
	 * documents/document(id, titre)/etat(id, titre)/element(id, titre).
	 */
	public synchronized Document getSmallDOM () {
		// After prepareForUnload the map is empty, so a later call builds a bare documents root.
		if (smallDom == null) {
			Document dom;
			try {
				dom = DocumentBuilderFactory.newInstance ().newDocumentBuilder ().newDocument ();
			} catch (ParserConfigurationException e) {
				throw new IllegalStateException (e);
			}
			Element root = dom.createElement ("documents");
			dom.appendChild (root);
			for (DocumentModel dm : documents.values ()) {
				Element doc = child (root, "document", dm.getId (), dm.getTitre ());
				for (EtatModel em : dm.getEtats ()) {
					Element etat = child (doc, "etat", em.getId (), em.getTitre ());
					for (ElementModel elm : em.getElements ().values ()) {
						child (etat, "element", elm.getId (), elm.getTitre ());
					}
				}
			}
			smallDom = dom;
		}
		return smallDom;
	}

	private static Element child (Element parent, String name, String id, String titre) {
		Element e = parent.getOwnerDocument ().createElement (name);
		e.setAttribute ("id", id);
		if (titre != null) {
			e.setAttribute ("titre", titre);
		}
		parent.appendChild (e);
		return e;
	}

	/** lâche les définitions avant que le modèle ne soit abandonné */
	public synchronized void prepareForUnload () {
		documents.clear ();
		smallDom = null;
	}
}

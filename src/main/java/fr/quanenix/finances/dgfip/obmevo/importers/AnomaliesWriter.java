/*
 * Extends the XML writer so that, just before the root element closes, it writes an ano:Anomalies
 * block inside the root listing the collected anomalies. profondeur counts open elements:
 * startElement raises it before delegating, and endElement lowers it before checking, so it
 * reaches 0 only on the root's end tag. The anomaly list is shared, not copied, and is read only
 * at that moment, so anomalies added to it during parsing are included. Generated elements go
 * straight to the superclass methods, outside the depth counting.
 */
package fr.quanenix.finances.dgfip.obmevo.importers;

import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Node;
import fr.quanenix.finances.dgfip.obmevo.importers.docetatProvider.AbstractWriter;
import fr.quanenix.finances.dgfip.obmevo.importers.docetatProvider.AttributesHolder;
import fr.quanenix.finances.dgfip.obmevo.importers.docetatProvider.NamespaceHolder;
import fr.quanenix.finances.dgfip.obmevo.importers.docetatProvider.NodesHolder;

import java.io.OutputStream;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Ecrit le document tel que les contrôles l'ont vu (avec les attributs ano:* ajoutés par les
 * processeurs) et, avant la fermeture de sa racine, les anomalies relevées :
 * &lt;ano:Anomalies&gt;&lt;ano:Anomalie controle=".." ...&gt;&lt;ano:Message/&gt;&lt;ano:Regle/&gt;&lt;ano:Noeud id=".."/&gt;...
 * Le moteur des contrôles passe à l'écrivain la fin de chaque élément après avoir recueilli les
 * anomalies de ses contrôles : à la fin de la racine, la liste est complète.
 */
class AnomaliesWriter extends AbstractWriter {

	/**
	 * Namespace URI given to every generated element, whose qualified name carries the ano:
	 * prefix.
	 */
	public static final String ANO_NS = "http://projets.admisource.quanenix.fr/obmevo/namespaces#anomally";

	private final List<Anomalie> anomalies;

	/**
	 * Number of elements currently open in the document being written.
	 */
	private int profondeur = 0;

	AnomaliesWriter(DocumentModel dm, OutputStream out, String encoding, List<Anomalie> anomalies) {
		super(dm, out, encoding, new AttributesHolder(), new NodesHolder(), new NamespaceHolder());
		this.anomalies = anomalies;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		profondeur++;
		super.startElement(uri, localName, qName, atts);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Checked before super.endElement so the block lands inside the root, before its end tag;
		// an empty list adds nothing. Example: for <a><b/></a>, b's end takes the count from 2 to
		// 1, and a's end takes it from 1 to 0, which writes the block.
		if (--profondeur == 0 && !anomalies.isEmpty()) {
			ecrireAnomalies();
		}
		super.endElement(uri, localName, qName);
	}

	private void ecrireAnomalies() throws SAXException {
		debut("Anomalies", new AttributesImpl());
		for (Anomalie a : anomalies) {
			AttributesImpl atts = new AttributesImpl();
			// Null properties are skipped by attribut, so an absent value gives no attribute
			// rather than an empty one.
			attribut(atts, "id", a.getIdObject());
			attribut(atts, "controle", a.getControlId());
			attribut(atts, "libelle", a.getControlLibelle());
			attribut(atts, "severite", a.getSeverity());
			attribut(atts, "id-message", a.getIdMessage());
			attribut(atts, "etat", a.getEtatID());
			attribut(atts, "element", a.getElementImportable());
			attribut(atts, "id-element", a.getIdElementImportable());
			attribut(atts, "noeud", a.getElementEnAnomalie());
			attribut(atts, "lien", a.getLibelleLien());
			attribut(atts, "chemin", a.getxPath());
			debut("Anomalie", atts);
			texte("Message", a.getMessage());
			texte("Regle", a.getRegle());
			// One empty ano:Noeud per node of the anomaly, carrying its id and tag name.
			for (Node n : a.getNodes()) {
				AttributesImpl na = new AttributesImpl();
				attribut(na, "id", n.getNodeId());
				attribut(na, "balise", n.getTag());
				debut("Noeud", na);
				fin("Noeud");
			}
			fin("Anomalie");
		}
		fin("Anomalies");
	}

	private static void attribut(AttributesImpl atts, String nom, String valeur) {
		if (valeur != null) {
			atts.addAttribute("", nom, nom, "CDATA", valeur);
		}
	}

	/**
	 * A null value writes no element at all; the text is sent through characters like parsed
	 * content.
	 */
	private void texte(String nom, String valeur) throws SAXException {
		if (valeur != null) {
			debut(nom, new AttributesImpl());
			char[] ch = valeur.toCharArray();
			characters(ch, 0, ch.length);
			fin(nom);
		}
	}

	private void debut(String nom, Attributes atts) throws SAXException {
		// super is called, not the overridden startElement: the override would let fin bring the
		// count back to 0 and start ecrireAnomalies again, without end.
		super.startElement(ANO_NS, nom, "ano:" + nom, atts);
	}

	private void fin(String nom) throws SAXException {
		super.endElement(ANO_NS, nom, "ano:" + nom);
	}
}

/*
 * Checks the model rules that export, result lists and saved searches rely on, using the shipped
 * pay definition loaded once. One test walks from the slip to its lines and back on a sample
 * document with XPath, and converts field values to their types. Another changes a clone of the
 * result list and rebuilds its column order. A third saves a search with an entered value, writes
 * it out with DocumentsMapping and reads it back, checking that the criterion survives.
 */
package fr.quanenix.finances.dgfip.obmevo.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fr.quanenix.finances.cp.obmevo.common.config.SimpleElement;
import fr.quanenix.finances.cp.utils.Amount;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshalParser;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Les règles des modèles dont dépendent l'export, la liste de résultats et les recherches
 * enregistrées, sur la définition de paye livrée.
 */
public class ModelsTest {

	private static DocumentModel paye;
	private static ElementModel bulletin;

	@BeforeClass
	public static void charge () throws Exception {
		// Loaded through a new Loader from the same shipped directory that LoaderTest uses.
		DocumentsModel docs = new Loader ().__loadConfigFromFiles (LoaderTest.dir (Loader.DEFAULT_DIRECTORY));
		paye = docs.getDocumentById ("documentPaye");
		bulletin = paye.getEtatById ("etatPaye").getElementById ("payeIndivMensuel");
	}

	/**
	 * L'export (ancien modèle) : élément racine sans parent, chemins relatifs vers les
	 * sous-éléments et retour, valeurs des champs converties selon leur type.
	 */
	@Test
	public void liensEntreElementsEtValeurs () throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance ();
		dbf.setNamespaceAware (true);
		Document doc = dbf.newDocumentBuilder ().parse (getClass ().getResourceAsStream ("/config/paye-exemple.xml"));
		XPath xp = XPathFactory.newInstance ().newXPath ();
		xp.setNamespaceContext (paye.getNamespaces ());

		EtatModel etat = paye.getEtatById ("etatPaye");
		// The slip is the first element of its state and, being the root, has no simple parent.
		assertSame (bulletin, etat.getElements ().values ().iterator ().next ());
		assertNull (bulletin.getSimpleParent ());

		Node nBulletin = (Node) xp.evaluate (bulletin.getPath ().getPath (), doc, XPathConstants.NODE);
		SimpleElement versLignes = bulletin.getEnfant ().getEnfants ().get ("ligneRemuneration");
		// The path to the lines is relative, so it gets a "./" prefix and is evaluated from the
		// slip node; the sample has two lines.
		NodeList lignes = (NodeList) xp.evaluate ("./" + versLignes.getPath (), nBulletin, XPathConstants.NODESET);
		assertEquals (2, lignes.getLength ());

		ElementModel ligne = etat.getElementById (versLignes.getElement ());
		SimpleElement versBulletin = ligne.getSimpleParent ();
		assertEquals ("payeIndivMensuel", versBulletin.getElement ());
		// The line's path back to the slip leads from the second line to the very same node.
		assertSame (nBulletin, xp.evaluate (versBulletin.getPath (), lignes.item (1), XPathConstants.NODE));

		ChampModel montant = ligne.getListeResultat ().getChamps ().get ("montant");
		Object v = montant.getValueOf (xp.evaluate (montant.getPath ().getPath (), lignes.item (0), XPathConstants.STRING));
		// The montant text is converted to an Amount worth 1850.25.
		assertEquals (1850.25, ((Amount) v).doubleValue (), 0.0);
		ChampModel annee = bulletin.getListeResultat ().getChamps ().get ("annee");
		assertEquals (Integer.valueOf (2024), annee.getValueOf (xp.evaluate (annee.getPath ().getPath (), nBulletin, XPathConstants.STRING)));
		// annee gives the Integer 2024, and a blank value gives null instead of an error.
		assertNull (annee.getValueOf (" "));
	}

	/**
	 * Choix des colonnes : la copie se modifie sans toucher l'original, et les champs affichables
	 * reprennent l'ordre choisi après les champs non affichables.
	 */
	@Test
	public void listeResultat () throws Exception {
		ListeResultatModel original = bulletin.getListeResultat ();
		ListeResultatModel copie = original.clone ();
		copie.getChamps ().get ("nom").setAfficheDefaut (false);
		// Changing the copy's nom flag leaves the original's flag as it was.
		assertTrue (original.getChamps ().get ("nom").isAfficheDefaut ());

		ListeResultatModel lrm = new ListeResultatModel (ListeResultatModel.QN);
		lrm.addChild (champ ("cache", false), ChampModel.QN);
		lrm.addChild (champ ("a", true), ChampModel.QN);
		lrm.addChild (champ ("b", true), ChampModel.QN);
		Vector<ChampModel> choisis = new Vector<ChampModel> ();
		choisis.add (lrm.getChamps ().get ("b").clone ());
		choisis.add (lrm.getChamps ().get ("a").clone ());
		// The hidden field cache stays first, and the chosen clones follow in the order given, b
		// then a.
		lrm.changeAllDisplayableChamps (choisis);
		StringBuilder ordre = new StringBuilder ();
		for (ChampModel cm : lrm.getListeChamps ()) {
			ordre.append (cm.getId ()).append (' ');
		}
		assertEquals ("cache b a ", ordre.toString ());
		// The list now holds the chosen clone itself, not the field it had before.
		assertSame (choisis.get (0), lrm.getChamps ().get ("b"));
	}

	private static ChampModel champ (String id, boolean affichable) throws Exception {
		// A minimal field in XML, parsed through DocumentsMapping as the loader does it.
		String xml = "<champ id='" + id + "' affichable='" + affichable + "'><xpath>x</xpath></champ>";
		XmlMarshalParser p = new XmlMarshalParser (new DocumentsMapping (), false);
		p.parse (new ByteArrayInputStream (xml.getBytes ("UTF-8")));
		return (ChampModel) p.getMarshallable ();
	}

	/**
	 * Recherche enregistrée : les valeurs saisies vont sur une copie du critère, et la recherche
	 * écrite puis relue avec la correspondance des définitions garde critères et valeurs.
	 */
	@Test
	public void rechercheEnregistree () throws Exception {
		CritereModel critere = bulletin.getCritere ("nom").clone ();
		critere.addChild (new PropertyModel ("VALEUR:nom", "MARTIN"), PropertyModel.QN);
		// The value goes on the clone only, so the definition's criterion keeps no values.
		assertTrue (bulletin.getCritere ("nom").getValeurs ().isEmpty ());

		RechercheModel rm = new RechercheModel (RechercheModel.QN);
		rm.setName ("Agents MARTIN");
		rm.setId ("12");
		rm.addChild (critere, CritereModel.QN);
		ByteArrayOutputStream baos = new ByteArrayOutputStream ();
		OutputStreamWriter w = new OutputStreamWriter (baos, "UTF-8");
		// The search is written in UTF-8 and parsed back from the same bytes.
		rm.marshall (new XmlOutputter (w, "UTF-8"));
		w.flush ();

		XmlMarshalParser p = new XmlMarshalParser (new DocumentsMapping (), false);
		p.parse (new ByteArrayInputStream (baos.toByteArray ()));
		RechercheModel relue = (RechercheModel) p.getMarshallable ();
		assertEquals ("12", relue.getId ());
		assertEquals ("Agents MARTIN", relue.getDisplayName ());
		CritereModel cm = relue.getCriteres ().get (0);
		assertEquals ("nom", cm.getId ());
		assertEquals (critere.getPath ().getPath (), cm.getPath ().getPath ());
		assertEquals ("MARTIN", cm.getValeurs ().get (0).getValue ());
		// The criterion read back keeps its path, its value MARTIN and its inputs.
		assertFalse (cm.getInputs ().isEmpty ());
	}
}

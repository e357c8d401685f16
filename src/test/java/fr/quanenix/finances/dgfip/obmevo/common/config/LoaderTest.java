/*
 * Checks how Loader reads definitions. On the shipped set it checks what callers need: namespaces,
 * the default browsable state and element, criteria, plug-ins, controls with typed parameters, and
 * links that must hold across every document. On small fixture directories it checks that a
 * derived document inherits what it does not define and overrides the rest, and that a cyclic
 * extension or a sub-element outside its parent is refused with a SAXException.
 */
package fr.quanenix.finances.dgfip.obmevo.common.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.xml.sax.SAXException;

/**
 * Le chargement des définitions : celles livrées, l'héritage entre documents, les erreurs de
 * définition.
 */
public class LoaderTest {

	/**
	 * Turns a classpath resource into an absolute file path; a missing resource makes getResource
	 * return null and the call throw.
	 */
	static String dir (String resource) throws Exception {
		return new File (LoaderTest.class.getClassLoader ().getResource (resource).toURI ()).getAbsolutePath ();
	}

	/** ce que le web, le bureau et les contrôles demandent aux définitions livrées */
	@Test
	public void definitionsLivrees () throws Exception {
		DocumentsModel docs = Loader.getDocumentsInfos (dir (Loader.DEFAULT_DIRECTORY));
		// A null directory returns the same instance as the load just above.
		assertSame (docs, Loader.getDocumentsInfos (null));

		DocumentModel paye = docs.getDocumentById ("documentPaye");
		assertEquals (new File (dir (Loader.DEFAULT_DIRECTORY)).getAbsolutePath (), paye.getBaseDirectory ());
		assertEquals ("http://www.minefi.quanenix.fr/cp/demat/paye", paye.getNamespaces ().getNamespaceURI ("n"));
		EtatModel etat = paye.getDefaultBrowsableEtat ();
		assertEquals ("etatPaye", etat.getId ());
		ElementModel bulletin = etat.getBrowsableElement ();
		assertSame (bulletin, etat.getImportableElement ());
		assertSame (etat, bulletin.getParent ());
		assertTrue (new File (paye.getBaseDirectory (), bulletin.getXslt ()).isFile ());
		assertEquals ("nom,matricule", bulletin.getListeResultat ().getTriDefaut ());
		assertSame (bulletin, bulletin.getListeResultat ().getParent ());

		// critères : le chemin à compléter et ses saisies
		CritereModel nom = bulletin.getCritere ("nom");
		assertTrue (nom.getPath ().getPath ().contains ("##VALEUR:nom##"));
		assertEquals ("nom", ((InputModel) nom.getInputs ().get (0)).getId ());
		SelectModel mois = (SelectModel) bulletin.getCritere ("periode").getInputs ().get (1);
		// The first resource of the month select must report an exact size of 12;
		// getExactSizeIfKnown returns -1 when the size is unknown, which would fail the check.
		assertEquals (12, paye.getResource (mois.getResources ().get (0).getRefId ()).getData ().spliterator ().getExactSizeIfKnown ());

		// plug-ins de recherche et d'export
		List<String> plugins = new ArrayList<String> ();
		for (PluginModel pm : bulletin.getPlugins ()) {
			assertTrue (pm.isAvailableFor ("mysql"));
			plugins.add (pm.getId () + ":" + pm.getPluginType ());
		}
		// The order of the plug-ins is part of the expectation, since the list is compared through
		// its string form.
		assertEquals ("[variations:search, variationsRib:search, totalRubriques:export, totalCaisses:export]", plugins.toString ());

		// dans toutes les définitions : XSL présentes, tris sur des champs existants avec un ordre
		// chacun, critères repris par les plug-ins existants
		for (DocumentModel dm : docs.getDocuments ()) {
			for (EtatModel em : dm.getEtats ()) {
				for (ElementModel el : em.getElements ().values ()) {
					// Every failure message names the document and element, so a bad definition
					// can be found.
					String where = dm.getId () + "/" + el.getId ();
					if (el.getXslt () != null) {
						assertTrue (where, new File (dm.getBaseDirectory (), el.getXslt ()).isFile ());
					}
					ListeResultatModel lrm = el.getListeResultat ();
					// An empty default sort is skipped. Otherwise each sort field needs an order
					// entry and an existing field: for example, the sort "nom,matricule" needs two
					// comma-separated order values.
					if (lrm.getTriDefaut ().length () > 0) {
						String[] tri = lrm.getTriDefaut ().split (",");
						assertEquals (where, tri.length, lrm.getOrdre ().split (",").length);
						for (String id : tri) {
							assertNotNull (where + " " + id, lrm.getChamps ().get (id));
						}
					}
					for (PluginModel pm : el.getPlugins ()) {
						for (CritereRefModel crm : pm.getCriteresOp ()) {
							// Every criterion a plug-in refers to must exist on the same element.
							assertNotNull (where + " " + crm.getIdRef (), el.getCritere (crm.getIdRef ()));
						}
					}
				}
			}
		}

		// contrôles : message à compléter, règle, sévérité
		ControlModel pay01 = paye.getControlById ("PAY01");
		assertTrue (pay01.getMessage ().getHtmlContent ().contains ("##LISTE##"));
		assertTrue (pay01.getRegle ().getHtmlContent ().length () > 0);
		assertEquals ("erreur", pay01.getSeverity ());
		assertEquals ("documentPaye", paye.getDocumentId ());

		// PES : trois états, les paramètres typés des contrôles
		DocumentModel pes = docs.getDocumentById ("PES_Aller");
		assertEquals ("BordereauDepense", pes.getEtatById ("PES_DepenseAller").getImportableElement ().getId ());
		assertNotNull (pes.getEtatById ("PES_PJ").getElementById ("PJ"));
		ControlModel comm12 = pes.getControlById ("COMM12");
		// Control parameters come back typed: Boolean, String, or String[], which may be empty, as
		// servTVA is for COMM11.
		assertEquals (Boolean.FALSE, comm12.getParameters ().get ("votop"));
		assertEquals ("M14", comm12.getParameters ().get ("nomencl"));
		assertArrayEquals (new String[0], (String[]) pes.getControlById ("COMM11").getParameters ().get ("servTVA"));
		assertEquals ("fr.quanenix.finances.cp.obmevo.controls.pesv2.comm.COMM01", pes.getControlById ("COMM01").getControlClass ());
	}

	/** un document qui en étend un autre reprend ce qu'il ne définit pas et garde le reste */
	@Test
	public void heritage () throws Exception {
		// A new Loader reads the heritage fixture directory, which holds exactly two documents.
		DocumentsModel docs = new Loader ().__loadConfigFromFiles (dir ("config/heritage"));
		assertEquals (2, docs.getDocuments ().size ());
		DocumentModel base = docs.getDocumentById ("base");
		DocumentModel derive = docs.getDocumentById ("derive");
		assertNull (base.getExtendedDocId ());
		assertEquals ("base", derive.getExtendedDocId ());

		// derive has its own n namespace and also resolves ano, while base keeps its n.
		assertEquals ("urn:derive", derive.getNamespaces ().getNamespaceURI ("n"));
		assertEquals ("urn:ano", derive.getNamespaces ().getNamespaceURI ("ano"));
		assertEquals ("urn:base", base.getNamespaces ().getNamespaceURI ("n"));

		assertEquals ("b2", derive.getEtatById ("e2").getElementById ("b2").getId ());
		// In derive, state e2 holds b2 and no longer holds b, whereas e1 is the same instance as
		// in base and still has base as parent.
		assertNull (derive.getEtatById ("e2").getElementById ("b"));
		assertSame (base.getEtatById ("e1"), derive.getEtatById ("e1"));
		assertSame (base, derive.getEtatById ("e1").getParent ());

		// C1 is overridden in derive with its own class and parameters; C2 comes from base with an
		// empty message.
		assertEquals ("x.C1bis", derive.getControlById ("C1").getControlClass ());
		assertEquals ("x.C1", base.getControlById ("C1").getControlClass ());
		assertEquals ("x.C2", derive.getControlById ("C2").getControlClass ());
		assertEquals ("", derive.getControlById ("C2").getMessage ().getHtmlContent ());
		assertEquals (Boolean.TRUE, derive.getControlById ("C1").getParameters ().get ("votop"));
		assertArrayEquals (new String[] { "A1", "B2" }, (String[]) derive.getControlById ("C1").getParameters ().get ("servTVA"));

		assertTrue (derive.isImportable ());
		assertEquals ("Nomenclatures", derive.getReferentiel ());
		assertEquals (1, derive.getSpecialKeys ().size ());
	}

	/** une extension circulaire, un sous-élément hors de son parent : la définition est refusée */
	@Test
	public void definitionsRefusees () throws Exception {
		// Each fixture must fail with a SAXException whose message matches it; fail(d) runs only
		// if loading succeeds.
		for (String d : new String[] { "config/cycle", "config/chemin" }) {
			try {
				new Loader ().__loadConfigFromFiles (dir (d));
				fail (d);
			} catch (SAXException e) {
				assertTrue (e.getMessage (), e.getMessage ().contains (d.endsWith ("cycle") ? "circulaire" : "ne prolonge pas"));
			}
		}
	}
}

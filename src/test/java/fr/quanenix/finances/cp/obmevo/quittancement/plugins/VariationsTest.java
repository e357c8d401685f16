package fr.quanenix.finances.cp.obmevo.quittancement.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer;
import fr.quanenix.finances.cp.obmevo.importers.batch.ImportServiceBatchProvider;
import fr.quanenix.finances.cp.utils.PropertiesExpansion;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ListeResultatModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;
import fr.quanenix.finances.dgfip.obmevo.common.config.PluginModel;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.data.DataResultSet;
import fr.quanenix.finances.dgfip.obmevo.importers.DefaultImporter;
import fr.quanenix.finances.dgfip.obmevo.plugins.SearchPlugin;
import fr.quanenix.finances.dgfip.utils.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Les plug-ins de recherche du quittancement, chargés comme le fait le service web (par le nom de
 * leur classe, avec l'utilisateur), sur des factures importées (src/test/resources/search) : le
 * contrat C001 de T001 passe de 100 à 150 HT (eau) ; celui de T002 reste à 250, l'eau passant de
 * 200 à 150 et l'assainissement de 50 à 100.
 */
public class VariationsTest {

	private static ObmevoUser user;
	private static ElementModel facture;
	private static Pair collectivite;

	@BeforeClass
	public static void setUp() throws Exception {
		String shipped = new File(VariationsTest.class.getResource("/" + Loader.DEFAULT_DIRECTORY).toURI()).getPath();
		DocumentModel dm = Loader.getDocumentsInfos(shipped).getDocumentById("PES_Facture");
		facture = dm.getEtatById("PESFacture").getElementById("FactureIndiv");
		Class.forName(MySqlDataLayer.class.getName());
		DataLayerManager.setDataImpl("mysql");
		user = new ObmevoUser.SimpleObmevoUserImpl("essai", "Essai", true, null, true, null, true, null);
		collectivite = new Pair("QUIT" + System.currentTimeMillis(), "COMMUNE");
		DefaultImporter importer = DefaultImporter.newInstance(dm, user, new PropertiesExpansion(), new ImportServiceBatchProvider(null, collectivite, null));
		for (String f : new String[] { "facture-t001-2024-01.xml", "facture-t001-2024-02.xml", "facture-t002-2024-01.xml", "facture-t002-2024-02.xml",
				"facture-t003-2024-01.xml", "facture-t003-2024-02.xml" }) {
			assertTrue(f, importer.importDocument(new File(VariationsTest.class.getResource("/search/" + f).toURI())).isImported());
		}
	}

	/** les tiers des lignes trouvées (tri de la liste : date d'émission décroissante, puis tiers) */
	private static List<Object> tiers(String pluginId, String... valeurs) throws Exception {
		PluginModel pm = null;
		for (PluginModel p : facture.getPlugins()) {
			if (p.getId().equals(pluginId)) {
				pm = p;
			}
		}
		SearchPlugin sp = (SearchPlugin) Class.forName(pm.getPluginClass()).getConstructor(ObmevoUser.class).newInstance(user);
		sp.setPluginModel(pm);
		sp.setCollectivite(collectivite);
		sp.setBudget(new Pair("01", null));
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("VALEUR:year1", "2024");
		params.put("VALEUR:month1", "01");
		params.put("VALEUR:year2", "2024");
		params.put("VALEUR:month2", "02");
		params.put("VALEUR:typeVariation", "percent");
		for (int i = 0; i < valeurs.length; i += 2) {
			params.put(valeurs[i], valeurs[i + 1]);
		}
		sp.setParameters(params);
		sp.setElementModel(facture);
		ListeResultatModel lrm = facture.getListeResultat().clone();
		lrm.setParent(facture);
		sp.setListeResultatModel(lrm);
		DataResultSet drs = sp.getResultSet();
		List<Object> ret = new ArrayList<Object>();
		while (drs.hasNext()) {
			ret.add(drs.next().getValueAtColumn(0));
		}
		return ret;
	}

	/** sur le total HT : seul T001 (+50 %) dépasse 10 % ; rien au-delà de 60 % ; 50 euros d'écart dépassent 40 */
	@Test
	public void variationsDuTotal() throws Exception {
		assertEquals(Arrays.asList("T001", "T001"), tiers("variations", "VALEUR:tag", "MtTotalHT", "VALEUR:delta", "10"));
		assertEquals(0, tiers("variations", "VALEUR:tag", "MtTotalHT", "VALEUR:delta", "60").size());
		assertEquals(Arrays.asList("T001", "T001"), tiers("variations", "VALEUR:tag", "MtTotalTTC", "VALEUR:delta", "40", "VALEUR:typeVariation", "euro"));
	}

	/** sur les lignes d'un produit : l'assainissement de T002 double ; l'eau varie pour les deux contrats */
	@Test
	public void variationsDesLignesDUnProduit() throws Exception {
		assertEquals(Arrays.asList("T002", "T002"), tiers("variationsTypesLignes", "VALEUR:codeProduit", "ASS", "VALEUR:tag", "MTHT", "VALEUR:delta", "10"));
		assertEquals(Arrays.asList("T001", "T002", "T001", "T002"),
				tiers("variationsTypesLignes", "VALEUR:codeProduit", "EAU", "VALEUR:tag", "MTHT", "VALEUR:delta", "10"));
	}

	/** deux lignes d'eau de T003 en janvier (60 + 40), une en février (105) : + 5 %, chaque ligne comptée une fois */
	@Test
	public void lignesDUnMemeProduitAdditionneesUneFois() throws Exception {
		assertFalse(tiers("variationsTypesLignes", "VALEUR:codeProduit", "EAU", "VALEUR:tag", "MTHT", "VALEUR:delta", "10").contains("T003"));
		assertTrue(tiers("variationsTypesLignes", "VALEUR:codeProduit", "EAU", "VALEUR:tag", "MTHT", "VALEUR:delta", "4").contains("T003"));
	}
}

/*
 * Calls the GWT RPC service methods directly, without a servlet container, against the data built
 * by WebFixture. A Service subclass puts a proxy request into the servlet's per-thread slot, and
 * that request answers only with a proxy session backed by a map. service() stores a logged user
 * in that session first. Each test opens a search session with initSearchWindow and passes its id
 * to the later calls (search, loadPage, saveRequest, exports), so that call must come first.
 * Expected counts follow from the fixture's 56 paye bulletins and two invoice files.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.server.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.quanenix.finances.dgfip.obmevo.auth.AuthEngineFactory;
import fr.quanenix.finances.dgfip.obmevo.web.AttributeHelper;
import fr.quanenix.finances.dgfip.obmevo.web.WebFixture;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.ConfigExportDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.CritereTypeDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.ExportChampDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.InitParametersDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.LabelValueDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.Property;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.SearchParameterDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.SearchResultDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.StoredSearchDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.service.SessionExpiredException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Le service RPC du client GWT, appelé directement dans une session HTTP où l'utilisateur s'est
 * connecté, sur les documents de WebFixture : recherche à deux critères et pages, recherche
 * enregistrée, recherche par plug-in, configurations d'export et demande d'export, listes de la
 * navigation.
 */
public class ObmevoServiceImplTest {

	private static final String PAYE = WebFixture.PAYE;

	@BeforeClass
	public static void setUp() throws Exception {
		WebFixture.start();
	}

	/** le service, dans une session HTTP où jdupont s'est connecté */
	private static Service service() throws Exception {
		HttpSession session = session();
		AttributeHelper.setUser(session, AuthEngineFactory.login("jdupont", "secret1"));
		return new Service(session);
	}

	/**
	 * Subclass that plants a request in the servlet's per-thread slot, so service methods that
	 * read the current request reach the given session without a container.
	 */
	private static class Service extends ObmevoServiceImpl {
		Service(final HttpSession session) {
			// A ThreadLocal, so the planted request is visible only to the thread that built the
			// Service, which is the test thread making the calls.
			perThreadRequest = new ThreadLocal<HttpServletRequest>();
			// The proxy matches on the method name only, so getSession() and getSession(boolean)
			// both return the same session; any other request method throws, making a service path
			// that needs more of the request fail loudly.
			perThreadRequest.set((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletRequest.class }, new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) {
					if (method.getName().equals("getSession")) {
						return session;
					}
					throw new UnsupportedOperationException(method.getName());
				}
			}));
		}

		/**
		 * Runs the hook the RPC servlet calls before deserializing each request, with an empty
		 * payload.
		 */
		void beforeRequest() {
			onBeforeRequestDeserialized("");
		}
	}

	private static HttpSession session() {
		// The map is captured by the proxy, so values put through setAttribute, such as the logged
		// user and export results, come back from getAttribute; every other session method throws.
		final Map<String, Object> attributes = new HashMap<String, Object>();
		return (HttpSession) Proxy.newProxyInstance(ObmevoServiceImplTest.class.getClassLoader(), new Class[] { HttpSession.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("getAttribute")) {
					return attributes.get(args[0]);
				} else if (method.getName().equals("setAttribute")) {
					return attributes.put((String) args[0], args[1]);
				}
				throw new UnsupportedOperationException(method.getName());
			}
		});
	}

	/**
	 * inputValues alternate names and values; an odd count makes the loop read past the end of the
	 * array. Tests pass null as the operator of the first criterion and "&&" for the later ones.
	 */
	private static SearchParameterDTO critere(String id, String operator, String... inputValues) {
		SearchParameterDTO p = new SearchParameterDTO();
		p.setCritereModelId(id);
		p.setOperator(operator);
		for (int i = 0; i < inputValues.length; i += 2) {
			p.putInputValue(inputValues[i], inputValues[i + 1]);
		}
		return p;
	}

	/** montant brut > 1000 et montant net > 100 */
	private static List<SearchParameterDTO> deuxCriteres() {
		return Arrays.asList(critere("mtbrut", null, "OPERATEUR:mtbrut", ">", "VALEUR:mtbrut", "1000"),
				critere("mtnet", "&&", "OPERATEUR:mtnet", ">", "VALEUR:mtnet", "100"));
	}

	/**
	 * split with limit -1 keeps trailing empty pieces: "x<line>y<line>" gives 3 pieces, hence 2
	 * occurrences. The part is a regular expression, which makes no difference for "<line>".
	 */
	private static int count(String s, String part) {
		return s.split(part, -1).length - 1;
	}

	@Test
	public void searchWithTwoCriteriaPagesThroughTheResults() throws Exception {
		Service s = service();
		InitParametersDTO init = s.initSearchWindow(PAYE, "etatPaye", "payeIndivMensuel");
		assertEquals(WebFixture.SIRET, init.getCollectivites().get(0).getValue());
		assertEquals("00", init.getFirstCollectiviteBudgets().get(0).getValue());
		assertTrue(init.hasRepository());

		SearchResultDTO page1 = s.search(init.getSearchSessionId(), WebFixture.SIRET, "00", deuxCriteres(), null);
		// 2 états de paye importés (2 bulletins chacun) et 52 bulletins : 56 bulletins, 50 par page
		assertEquals(56, page1.getCountAll());
		assertEquals(2, page1.getPaginationInfo().getPageCount());
		assertTrue(page1.getXml().contains("<collectivite id=\"" + WebFixture.SIRET + "\""));
		assertTrue(page1.getXml().contains("<column id=\"mtbrut\" libelle=\"Montant brut\""));

		// 56 rows at 50 per page give 2 pages; page numbers start at 0, so page 1 is the second
		// one and holds 56 - 50 = 6 lines.
		SearchResultDTO page2 = s.loadPage(init.getSearchSessionId(), 1);
		assertEquals(1, page2.getPaginationInfo().getCurrentPageNumber());
		assertEquals(6, count(page2.getXml(), "<line>"));

		// le seuil écarte des bulletins : seuls ceux de ZOLA (2100) restent, un par état importé
		List<SearchParameterDTO> haut = Arrays.asList(critere("mtbrut", null, "OPERATEUR:mtbrut", ">", "VALEUR:mtbrut", "2000"));
		assertEquals(2, count(s.search(init.getSearchSessionId(), WebFixture.SIRET, "00", haut, null).getXml(), "<line>"));

		// un critère texte : son opérateur est une fonction (starts-with)
		List<SearchParameterDTO> texte = Arrays.asList(critere("nom", null, "OPERATEUR:nom", "starts-with", "VALEUR:nom", "MAR"),
				critere("mtbrut", "&&", "OPERATEUR:mtbrut", ">", "VALEUR:mtbrut", "1000"));
		String xml = s.search(init.getSearchSessionId(), WebFixture.SIRET, "00", texte, null).getXml();
		assertEquals(2, count(xml, "<line>"));
		assertTrue(xml, xml.contains("<cell>MARTIN</cell>") && !xml.contains("<cell>ZOLA</cell>"));

		// une saisie qui porte un guillemet reste une valeur : aucun nom ne commence par MAR"
		List<SearchParameterDTO> guillemet = Arrays.asList(critere("nom", null, "OPERATEUR:nom", "starts-with", "VALEUR:nom", "MAR\""));
		assertEquals(0, count(s.search(init.getSearchSessionId(), WebFixture.SIRET, "00", guillemet, null).getXml(), "<line>"));
	}

	@Test
	public void pluginExportResultHoldsTheTotals() throws Exception {
		HttpSession session = session();
		AttributeHelper.setUser(session, AuthEngineFactory.login("jdupont", "secret1"));
		Service s = new Service(session);
		String ss = s.initSearchWindow(PAYE, "etatPaye", "payeIndivMensuel").getSearchSessionId();
		List<SearchParameterDTO> params = Arrays.asList(critere("sortie", null, "VALEUR:output", "CSV"),
				critere("periode", "&&", "VALEUR:annee", "2024", "VALEUR:mois", "03"), critere("rubrique", "&&", "VALEUR:Rub", "TOUS"));
		// The plugin export returns a relative URL to fetch later and leaves its result in the
		// session under "export-" plus the search session id, which the map-backed session lets
		// the test read back.
		assertEquals("getExportResult.do?searchSessionId=" + ss, s.processPluginExport(ss, WebFixture.SIRET, "00", "totalRubriques", params));
		ExportResult result = (ExportResult) session.getAttribute("export-" + ss);
		assertEquals("text/csv", result.getMimeType());
		// The data is decoded as ISO-8859-1 and checked only for the header prefix and two quoted
		// codes followed by ";".
		String csv = new String(result.getData(), StandardCharsets.ISO_8859_1);
		assertTrue(csv, csv.startsWith("Code Rubrique;") && csv.contains("\"101\";") && csv.contains("\"202\";"));
	}

	@Test
	public void savedSearchIsListedAndReopenedWithItsValues() throws Exception {
		Service s = service();
		String ss = s.initSearchWindow(PAYE, "etatPaye", "payeIndivMensuel").getSearchSessionId();
		assertEquals("OK", s.saveRequest(ss, deuxCriteres(), "Bruts et nets"));
		StoredSearchDTO saved = null;
		List<String> plugins = new ArrayList<String>();
		// getStoredSearchs mixes saved requests with plugin entries; the saved request is picked
		// by type and label, and every other entry is recorded as a type:id pair.
		for (StoredSearchDTO sd : s.getStoredSearchs(ss)) {
			if (sd.getType() == StoredSearchDTO.SAVED_REQUEST && sd.getLibelle().equals("Bruts et nets")) {
				saved = sd;
			} else if (sd.getType() != StoredSearchDTO.SAVED_REQUEST) {
				plugins.add(sd.getType() + ":" + sd.getId());
			}
		}
		assertNotNull(saved);
		assertTrue(plugins.toString(), plugins.contains("1:variations") && plugins.contains("2:totalRubriques"));
		assertEquals(1, s.getSavedPrivateSearchs(ss).size());

		// Reopening the saved request rebuilds both criteria as mandatory types, and the first
		// carries the saved operator and value as properties named like the input keys.
		List<CritereTypeDTO> criteres = s.getSearchInitParametersForSavedSearch(ss, saved.getId()).getMandatoryCritereTypes();
		assertEquals(2, criteres.size());
		assertEquals("mtbrut", criteres.get(0).getId());
		Map<String, String> valeurs = new HashMap<String, String>();
		for (Property p : criteres.get(0).getProperties()) {
			valeurs.put(p.getName(), p.getValue());
		}
		assertEquals("1000", valeurs.get("VALEUR:mtbrut"));
		assertEquals(">", valeurs.get("OPERATEUR:mtbrut"));
	}

	@Test
	public void payePluginSearchesFindTheAgentWhoseNetAndRibChanged() throws Exception {
		Service s = service();
		String ss = s.initSearchWindow(PAYE, "etatPaye", "payeIndivMensuel").getSearchSessionId();
		// A mutable list so that a third criterion can be appended after the RIB search; both
		// searches compare March with April 2024.
		List<SearchParameterDTO> params = new ArrayList<SearchParameterDTO>(Arrays.asList(critere("periode1", null, "VALEUR:year1", "2024", "VALEUR:month1", "03"),
				critere("periode2", "&&", "VALEUR:year2", "2024", "VALEUR:month2", "04")));
		assertEquals(2, s.search(ss, WebFixture.SIRET, "00", params, "variationsRib").getCountAll());
		// The 50-euro threshold on MtNet is below the 57.90 rise WebFixture writes into April, so
		// the agent is still found.
		params.add(critere("variation", "&&", "VALEUR:tag", "MtNet", "VALEUR:delta", "50", "VALEUR:typeVariation", "euro"));
		assertEquals(2, s.search(ss, WebFixture.SIRET, "00", params, "variations").getCountAll());
	}

	@Test
	public void quittancementPluginSearchFindsTheContractWhoseAmountVaried() throws Exception {
		Service s = service();
		String ss = s.initSearchWindow("PES_Facture", "PESFacture", "FactureIndiv").getSearchSessionId();
		// The variations plugin on invoices asks for three mandatory criteria, the three passed
		// below.
		assertEquals(3, s.getSearchInitParameters(ss, "variations").getMandatoryCritereTypes().size());
		List<SearchParameterDTO> params = Arrays.asList(critere("periode1", null, "VALEUR:year1", "2024", "VALEUR:month1", "01"),
				critere("periode2", "&&", "VALEUR:year2", "2024", "VALEUR:month2", "02"),
				critere("variation", "&&", "VALEUR:tag", "MtTotalHT", "VALEUR:delta", "0,5", "VALEUR:typeVariation", "percent"));
		// 0,5 : un écart décimal tel que le client (fr) l'accepte
		SearchResultDTO r = s.search(ss, "101", "01", params, "variations");
		assertEquals(2, r.getCountAll());
		assertTrue(r.getXml(), r.getXml().contains("<cell>T001</cell>"));
		assertTrue(r.getXml().contains("<cell>150.0</cell>"));

		List<SearchParameterDTO> ecartTropHaut = new ArrayList<SearchParameterDTO>(params);
		// Raising the percentage threshold to 60 leaves no contract, which shows that the match
		// above depends on the threshold.
		ecartTropHaut.set(2, critere("variation", "&&", "VALEUR:tag", "MtTotalHT", "VALEUR:delta", "60", "VALEUR:typeVariation", "percent"));
		assertEquals(0, s.search(ss, "101", "01", ecartTropHaut, "variations").getCountAll());
	}

	@Test
	public void exportConfigurationIsCreatedEditedDeletedAndAnExportRequestQueued() throws Exception {
		Service s = service();
		ConfigExportDTO cfg = s.createExportModel(PAYE, "etatPaye");
		cfg.setCode("BUL");
		cfg.setLibelle("Bulletins");
		// Only nom and mtnet are selected among the root element's fields before the first save.
		for (ExportChampDTO c : cfg.getExportModel().getElement().getChamps()) {
			c.setSelectionne(c.getId().equals("nom") || c.getId().equals("mtnet"));
		}
		assertEquals("OK", s.saveExportModel(cfg));
		List<ConfigExportDTO> liste = s.getListeConfigExport(PAYE, "etatPaye");
		assertEquals(1, liste.size());
		String id = liste.get(0).getId();

		// Reading the configuration back checks that the field selection was persisted, not only
		// the label.
		ConfigExportDTO lu = s.getExportModel(PAYE, "etatPaye", id);
		assertEquals("Bulletins", lu.getLibelle());
		List<String> choisis = new ArrayList<String>();
		for (ExportChampDTO c : lu.getExportModel().getElement().getChamps()) {
			if (c.isSelectionne()) {
				choisis.add(c.getId());
			}
		}
		assertTrue(choisis.toString(), choisis.contains("nom") && choisis.contains("mtnet") && !choisis.contains("grade"));
		lu.setLibelle("Bulletins de paye");
		// Saving the read model again edits the same configuration: the listing that follows still
		// has one entry, now with the new label.
		assertEquals("OK", s.saveExportModel(lu));
		assertEquals("Bulletins de paye", s.getListeConfigExport(PAYE, "etatPaye").get(0).getLibelle());

		String ss = s.initSearchWindow(PAYE, "etatPaye", "payeIndivMensuel").getSearchSessionId();
		// The export request relies on this search session's last search, which matched all 56
		// bulletins.
		s.search(ss, WebFixture.SIRET, "00", deuxCriteres(), null);
		assertEquals("OK", s.createExportRequest(ss, id, "bulletins", "Bulletins 2024"));
		// The queued job is checked straight in EXPORT_JOBS: status 1 for the requesting user and
		// a size equal to the search count.
		assertEquals(1, ((Number) WebFixture.first("SELECT STATUS FROM EXPORT_JOBS WHERE UTI_LOGIN=? AND FILE_NAME=?", "jdupont", "bulletins")).intValue());
		assertEquals(56, ((Number) WebFixture.first("SELECT EXPORT_SIZE FROM EXPORT_JOBS WHERE FILE_NAME=?", "bulletins")).intValue());

		assertEquals("OK", s.deleteExportModel(PAYE, "etatPaye", id));
		assertEquals(0, s.getListeConfigExport(PAYE, "etatPaye").size());
	}

	@Test
	public void navigationListsLeadToTheDocument() throws Exception {
		Service s = service();
		assertEquals("Année", s.getCollectiviteTree(PAYE, true).getSpecialKeys().get(0).getLibelle());
		// Passes with an empty label because LabelValueDTO equality ignores the label.
		assertTrue(s.getCollectivites(PAYE, new String[0]).contains(new LabelValueDTO(WebFixture.SIRET, "")));
		assertEquals("00", s.getBudgetsFromDocument(PAYE, WebFixture.SIRET).get(0).getValue());
		List<LabelValueDTO> annees = s.getSpecialKeys1(PAYE, WebFixture.SIRET, "00");
		// The generated bulletins cover 2019-01 to 2023-04 and the imported states add 2024; for
		// 2024 only the imported March and April exist.
		assertEquals(Arrays.asList("2019", "2020", "2021", "2022", "2023", "2024"), values(annees));
		assertEquals(Arrays.asList("03", "04"), values(s.getSpecialKeys2(PAYE, WebFixture.SIRET, "00", "2024")));
		assertEquals("etatPaye", s.getDefaultBrowsableEtat(PAYE));
		assertEquals("payeIndivMensuel", s.getDefaultBrowsableElement(PAYE, "etatPaye"));
	}

	private static List<String> values(List<LabelValueDTO> l) {
		List<String> ret = new ArrayList<String>();
		for (LabelValueDTO lv : l) {
			ret.add(lv.getValue());
		}
		return ret;
	}

	@Test
	public void callsWithoutALoggedUserAreRefused() throws Exception {
		try {
			// With no user in the session the hook throws SessionExpiredException; after a login
			// through service() the same call passes.
			new Service(session()).beforeRequest();
			fail();
		} catch (SessionExpiredException expected) {
		}
		service().beforeRequest();
	}
}

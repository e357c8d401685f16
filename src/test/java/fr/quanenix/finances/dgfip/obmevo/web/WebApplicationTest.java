/*
 * Drives the web application started by WebFixture through java.net.http clients, checking pages,
 * redirects, downloads and database rows. Each client has its own cookie store, so a client
 * returned by loggedIn carries its session into every later request, and clients of different
 * users share nothing. Redirects are not followed, so tests read the Location header through
 * location. get, getBytes and post prefix paths with the fixture's base URL. Some checks read or
 * write the database directly through WebFixture.first and WebFixture.update.
 */
package fr.quanenix.finances.dgfip.obmevo.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * L'application web dans son conteneur (WebFixture) : connexion, affichage et impression d'un
 * document, nomenclature, pièce jointe, imports ; les pages demandent un utilisateur connecté.
 */
public class WebApplicationTest {

	/**
	 * These are the shared navigation parameters for the pay document of the fixture's SIRET,
	 * budget 00; tests add sp1/sp2 or docId to pick a document.
	 */
	private static final String NAVIGATION = "documentId=documentPaye&etatId=etatPaye&elementId=payeIndivMensuel&coll-code=" + WebFixture.SIRET + "&budg-code=00";

	@BeforeClass
	public static void setUp() throws Exception {
		WebFixture.start();
	}

	/** un navigateur : ses cookies, sans suivre les redirections */
	private static HttpClient browser() {
		// Each client gets a new CookieManager, so sessions never leak between clients, and
		// Redirect.NEVER leaves the redirect response and its Location visible.
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
	}

	private static HttpClient loggedIn(String login, String password) throws Exception {
		HttpClient c = browser();
		// Login and password go into the form body unencoded, so they must not contain characters
		// that need form encoding. Success is a redirect to accueil.do.
		HttpResponse<String> r = post(c, "login.do", "login=" + login + "&password=" + password);
		assertTrue(location(r), location(r).startsWith(WebFixture.getBaseUrl() + "accueil.do"));
		return c;
	}

	/** la page où l'on est renvoyé (URL complète), sans l'identifiant de session que l'URL peut porter */
	private static String location(HttpResponse<?> r) {
		// The Location header is resolved against the request URI so that a relative redirect
		// becomes a full URL; everything from ";jsessionid=" on is dropped, turning
		// ".../login.do;jsessionid=AB12" into ".../login.do".
		return r.uri().resolve(r.headers().firstValue("Location").orElse("")).toString().replaceFirst(";jsessionid=.*", "");
	}

	private static HttpResponse<String> get(HttpClient c, String path) throws Exception {
		return c.send(HttpRequest.newBuilder(URI.create(WebFixture.getBaseUrl() + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpResponse<byte[]> getBytes(HttpClient c, String path) throws Exception {
		return c.send(HttpRequest.newBuilder(URI.create(WebFixture.getBaseUrl() + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	private static HttpResponse<String> post(HttpClient c, String path, String form) throws Exception {
		// The form string is sent as it is, so the caller must URL-encode the values.
		return c.send(HttpRequest.newBuilder(URI.create(WebFixture.getBaseUrl() + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void loginRefusesWrongPasswordThenOpensWelcome() throws Exception {
		HttpClient c = browser();
		// Without a session the welcome page redirects to the login page.
		assertEquals(WebFixture.getBaseUrl() + "login.do", location(get(c, "accueil.do")));
		HttpResponse<String> refused = post(c, "login.do", "login=jdupont&password=faux");
		// A wrong password answers 200 with the login page and its message, not a redirect, and
		// the next request is still sent to login.
		assertEquals(200, refused.statusCode());
		assertTrue(refused.body(), refused.body().contains("Identifiant ou mot de passe refusé."));
		assertEquals(WebFixture.getBaseUrl() + "login.do", location(get(c, "accueil.do")));
		// la connexion remplace la session ouverte avant elle
		String cookie = post(c, "login.do", "login=jdupont&password=secret1").headers().firstValue("Set-Cookie").orElse("");
		assertTrue(cookie, cookie.startsWith("JSESSIONID="));

		// This uses a fresh client, so the welcome page is checked on its own session.
		HttpResponse<String> accueil = get(loggedIn("jdupont", "secret1"), "accueil.do");
		assertEquals(200, accueil.statusCode());
		assertTrue(accueil.body().contains("_openNavigation('documentPaye')"));
		assertTrue(accueil.body().contains("recherche.do?documentId=PES_Facture&amp;etatId=PESFacture&amp;elementId=FactureIndiv"));
		assertTrue(accueil.body().contains("id=\"accueil\""));
	}

	@Test
	public void displayPrintAndNomenclatureOfANavigatedDocument() throws Exception {
		HttpClient c = loggedIn("jdupont", "secret1");
		// sp1=2024 and sp2=04 are the year and month keys that select exactly one April pay
		// document.
		HttpResponse<String> page = get(c, "displayDocument.do?" + NAVIGATION + "&sp1=2024&sp2=04");
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("<td>04</td>"));
		assertTrue(page.body().contains("ZOLA"));
		String print = "print.do?docId=documentPaye&amp;etatId=etatPaye&amp;elementId=payeIndivMensuel&amp;collectivite=" + WebFixture.SIRET + "&amp;budget=00&amp;sp1=2024&amp;sp2=04";
		// The print link appears HTML-escaped with &amp;, which is undone before it is requested.
		assertTrue(page.body(), page.body().contains(print));

		HttpResponse<byte[]> pdf = getBytes(c, print.replace("&amp;", "&"));
		assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(null));
		// The first five bytes are decoded as ISO-8859-1 to match the "%PDF-" signature; a body
		// shorter than five bytes would throw.
		assertTrue(new String(pdf.body(), 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF-"));

		HttpResponse<String> ref = get(c, "showReferentiel.do?docId=documentPaye&collectivite=" + WebFixture.SIRET);
		assertTrue(ref.body().contains("Traitement brut"));
		// The PES_Facture nomenclature for collectivity 101 is expected to be empty.
		assertTrue(get(c, "showReferentiel.do?docId=PES_Facture&collectivite=101").body().contains("Aucune nomenclature"));
	}

	@Test
	public void printOfADocumentOpenedFromAResultLineIsThatDocument() throws Exception {
		HttpClient c = loggedIn("jdupont", "secret1");
		// Looks up the April document's id in SPECIAL_KEYS, so the display is opened by docId
		// rather than by keys.
		Object avril = WebFixture.first("SELECT DOC_ID FROM SPECIAL_KEYS WHERE DOC_CODE=? AND SP1=? AND SP2=?", WebFixture.PAYE, "2024", "04");
		// Captures the href of the first print.do link on the page.
		Matcher lien = Pattern.compile("href=\"(print\\.do[^\"]*)\"").matcher(get(c, "displayDocument.do?" + NAVIGATION + "&docId=" + avril).body());
		assertTrue(lien.find());
		// The print link must carry the displayed document's id as documentId.
		assertTrue(lien.group(1), lien.group(1).endsWith("&amp;documentId=" + avril));
		HttpResponse<byte[]> pdf = getBytes(c, lien.group(1).replace("&amp;", "&"));
		assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(null));
	}

	@Test
	public void displayTellsWhenNoOrSeveralDocumentsAnswer() throws Exception {
		HttpClient c = loggedIn("jdupont", "secret1");
		// Month 12 matches no document; the year alone matches several months, so the page asks
		// for a choice.
		assertTrue(get(c, "displayDocument.do?" + NAVIGATION + "&sp1=2024&sp2=12").body().contains("Le document est introuvable."));
		assertTrue(get(c, "displayDocument.do?" + NAVIGATION + "&sp1=2024").body().contains("Plusieurs documents"));
	}

	@Test
	public void attachmentByNameFollowsTheRightsOnTheCollectivite() throws Exception {
		// byNom finds the attachment by its file name within collectivity 101. A missing name
		// gives 404, and a user without rights on that collectivity gives 403.
		HttpResponse<String> pj = get(loggedIn("jdupont", "secret1"), "attachment.do?collectivite=101&pjId=facture-001.txt&method=byNom");
		assertEquals(200, pj.statusCode());
		assertEquals("text/plain", pj.headers().firstValue("Content-Type").orElse(null));
		assertEquals("Piece jointe", pj.body());
		assertEquals(404, get(loggedIn("jdupont", "secret1"), "attachment.do?collectivite=101&pjId=autre.pdf&method=byNom").statusCode());
		assertEquals(403, get(loggedIn("mmartin", "secret2"), "attachment.do?collectivite=101&pjId=facture-001.txt&method=byNom").statusCode());
	}

	@Test
	public void pjRefLinkOfADisplayedBordereauOpensTheAttachment() throws Exception {
		HttpClient c = loggedIn("jdupont", "secret1");
		HttpResponse<String> page = get(c, "displayDocument.do?documentId=PES_Aller&etatId=PES_DepenseAller&elementId=BordereauDepense&coll-code=101&budg-code=01&docId="
				+ WebFixture.first("SELECT DOC_ID FROM SPECIAL_KEYS WHERE DOC_CODE='PES_Aller' AND COLLECTIVITE='101'"));
		// Finds the attachment link whose text is "facture-001.txt (PJ-001)" on the displayed
		// bordereau.
		Matcher lien = Pattern.compile("href=\"(attachment\\.do[^\"]*)\">facture-001.txt \\(PJ-001\\)").matcher(page.body());
		assertTrue(page.body(), lien.find());
		assertEquals("Piece jointe", get(c, lien.group(1).replace("&amp;", "&")).body());
	}

	@Test
	public void uploadedFileIsQueuedListedAndItsDetailsSaved() throws Exception {
		HttpClient c = loggedIn("jdupont", "secret1");
		File file = WebFixture.resourceFile("/web/factures-2024-01.xml");
		String boundary = "----obmevo";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// This multipart body is built by hand: a fileType field, then the file part, then the
		// closing boundary ending in "--". The boundary must not occur in the file's bytes.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileType\"\r\n\r\nPES_Facture\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"theFile\"; filename=\"factures.xml\"\r\nContent-Type: text/xml\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(Files.readAllBytes(file.toPath()));
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpResponse<String> list = c.send(HttpRequest.newBuilder(URI.create(WebFixture.getBaseUrl() + "newImport.do"))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
				HttpResponse.BodyHandlers.ofString());
		assertTrue(list.body(), list.body().contains("Import correctement soumis."));
		// The new import is found by user and file name; status 0 is expected right after
		// submission.
		String importId = (String) WebFixture.first("SELECT IMPORT_ID FROM XEM_IMPORTS WHERE UTI_LOGIN=? AND FILE_NAME=?", "jdupont", "factures.xml");
		assertNotNull(importId);
		assertEquals(0, ((Number) WebFixture.first("SELECT STATUS FROM XEM_IMPORTS WHERE IMPORT_ID=?", importId)).intValue());
		// The upload is stored under the import directory, in a folder named after the import id,
		// with its original name and length.
		assertEquals(file.length(), new File(new File(WebFixture.getImportDir(), importId), "factures.xml").length());
		assertTrue(get(c, "imports.do").body().contains("importDetail.do?importId=" + URLEncoder.encode(importId, "UTF-8") + "\">factures.xml</a>"));

		assertTrue(get(c, "getCollectivites.do?docId=PES_Facture").body().contains("<collectivite value=\"101\">COMMUNE DE BÈGLES</collectivite>"));
		assertTrue(get(c, "getBudgets.do?docId=PES_Facture&collectivite=101").body().contains("<budget value=\"01\">"));
		// The collectivity label is sent percent-encoded in UTF-8, and the check that follows
		// reads it back from the database as COMMUNE DE BÈGLES.
		post(c, "saveImportDetails.do", "importId=" + URLEncoder.encode(importId, "UTF-8")
				+ "&fileType=PES_Facture&collectiviteCode=101&collectiviteLib=COMMUNE+DE+B%C3%88GLES&budgetCode=01&budgetLib=Budget+01");
		assertEquals("COMMUNE DE BÈGLES", WebFixture.first("SELECT COLLECTIVITE_LIB FROM XEM_IMPORTS WHERE IMPORT_ID=?", importId));
		assertEquals("01", WebFixture.first("SELECT BUDGET FROM XEM_IMPORTS WHERE IMPORT_ID=?", importId));
		String detail = get(c, "importDetail.do?importId=" + URLEncoder.encode(importId, "UTF-8")).body();
		// The detail page writes È as the entity &Egrave; and preselects the saved collectivity.
		assertTrue(detail.contains("<option value=\"101\" selected=\"selected\">COMMUNE DE B&Egrave;GLES</option>"));

		// l'import d'un autre n'est pas montré
		assertTrue(get(loggedIn("mmartin", "secret2"), "importDetail.do?importId=" + URLEncoder.encode(importId, "UTF-8")).body().contains("Import non trouv&eacute;."));
	}

	@Test
	public void archiveImportKeepsItsTypeOnTheDetailPage() throws Exception {
		// A row is inserted directly with type obmevo.archive and status 0, so no real archive
		// upload is needed to test the detail page.
		WebFixture.update("INSERT INTO XEM_IMPORTS (UTI_LOGIN, IMPORT_ID, FILE_NAME, FILE_TYPE, STATUS) VALUES (?,?,?,?,?)", "jdupont", "archive-1", "lot.zip", "obmevo.archive", 0);
		String detail = get(loggedIn("jdupont", "secret1"), "importDetail.do?importId=archive-1").body();
		assertTrue(detail, detail.contains("<option value=\"obmevo.archive\" selected=\"selected\">"));
	}
}

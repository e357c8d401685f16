/*
 * Runs PrintCompProcessor.main on budgets that DSC has already processed, then checks the PDF
 * pages and the XHTML site it writes. Class setup uses StarterTest's static server and temporary
 * folder: it creates that folder, starts the server, copies its base URL, and runs DSC once on
 * budgets A and B. Every test then reuses those two outputs, and teardown stops the server and
 * deletes the folder. Each test takes its own folder from tmp, which holds its outputs and also
 * serves as the resources cache. pagesText turns each PDF page into text for substring checks, and
 * the remaining tests cover the proxy options, an option value that contains an equals sign, and
 * usage errors.
 */
package fr.quanenix.finances.cp.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import fr.quanenix.finances.cp.dsc.StarterTest;

/**
 * print-comp on budgets processed by DSC, both against the loopback resource server.
 */
public class PrintCompProcessorTest {

    /**
     * One folder serves the whole class, and each test calls newFolder so that caches and outputs
     * of different tests never mix.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /** print-comp base URL on the loopback server; DSC outputs of budgets A and B. */
    private static String baseUrl;
    private static File budgetA;
    private static File budgetB;

    @BeforeClass
    public static void processBudgets() throws Exception {
        // JUnit applies only this class's rules, so StarterTest's folder is created by hand here.
        // It must exist before the server and dsc use it, and stopServer deletes it.
        StarterTest.tmp.create(); // shared helpers of StarterTest keep their files there
        StarterTest.startServer();
        // The base URL is copied only after the server has started.
        baseUrl = StarterTest.baseUrl;
        // Each budget goes through DSC once for the whole class, and the tests only read these
        // outputs.
        budgetA = dsc("budget-a.xml");
        budgetB = dsc("budget-b.xml");
    }

    @AfterClass
    public static void stopServer() {
        StarterTest.stopServer();
        StarterTest.tmp.delete();
    }

    /**
     * Writes the DSC output next to the input under the name dsc-<name>; for example, budget-a.xml
     * gives dsc-budget-a.xml in the same folder. The arguments are StarterTest's common options
     * for the input, followed by the input and output paths.
     */
    private static File dsc(String name) throws Exception {
        File in = StarterTest.budget(name);
        File out = new File(in.getParentFile(), "dsc-" + name);
        List<String> args = StarterTest.common(in);
        args.addAll(Arrays.asList(in.getPath(), out.getPath()));
        StarterTest.dsc(args);
        return out;
    }

    /**
     * Returns one string per page, where index 0 holds page 1. Non-breaking spaces become plain
     * spaces, so an amount such as 12 000,00 matches the ordinary space in the assertions.
     */
    private static String[] pagesText(File pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf.getPath());
        try {
            PdfTextExtractor extractor = new PdfTextExtractor(reader);
            String[] pages = new String[reader.getNumberOfPages()];
            for (int i = 0; i < pages.length; i++) {
                // PdfTextExtractor numbers pages from 1, hence i + 1.
                pages[i] = extractor.getTextFromPage(i + 1).replace('\u00a0', ' ');
            }
            return pages;
        } finally {
            // The reader is closed even when extraction fails.
            reader.close();
        }
    }

    /**
     * Returns a new modifiable list on every call, so each test can append its own arguments. The
     * given folder becomes the download cache.
     */
    private List<String> options(File dir) {
        return new ArrayList<>(Arrays.asList("--resources-base-url=" + baseUrl, "--cache-directory=" + dir));
    }

    @Test
    public void printsTheBudgetLinesToPdfAndXhtmlSite() throws Exception {
        File dir = tmp.newFolder();
        File pdf = new File(dir, "a.pdf");
        File site = new File(dir, "site");
        List<String> args = options(dir);
        // With --zip, the site is also packed into site.zip, beside the site folder.
        args.addAll(Arrays.asList("--zip", budgetA.getPath(), pdf.getPath(), site.getPath()));

        PrintCompProcessor.main(args.toArray(new String[0]));

        String[] pages = pagesText(pdf);
        // Budget A gives four pages: the title page, a page naming the detail of the budget lines,
        // then the lines, then the totals.
        assertEquals(4, pages.length);
        assertTrue(pages[0], pages[0].contains("Commune d'Exemple") && pages[0].contains("Budget primitif - exercice 2024"));
        assertTrue(pages[1], pages[1].contains("Détail des lignes budgétaires 3"));
        assertTrue(pages[2], pages[2].contains("6061 Fournitures non stockables (eau, énergie) 12 000,00"));
        assertTrue(pages[3], pages[3].contains("D 011 Charges à caractère général 15 000,50"));
        assertTrue(pages[3], pages[3].contains("Total recettes de fonctionnement 100 000,50"));

        // The site has one HTML page for each PDF page, 1 to 4, plus the index, the menu script,
        // the style sheet and the dhtmlx menu.
        for (String f : new String[] { "index.html", "menu.js", "1.html", "2.html", "3.html", "4.html", "docBudg.css",
                "dhtmlx/dhtmlxmenu.js" }) {
            assertTrue(f, new File(site, f).isFile());
        }
        String menu = new String(Files.readAllBytes(new File(site, "menu.js").toPath()), StandardCharsets.UTF_8);
        // Budget A has no control report, so its menu ends at page 4 and never links to
        // rapport.html.
        assertTrue(menu, menu.contains("page: \"4.html\"") && !menu.contains("rapport.html"));
        try (ZipFile zip = new ZipFile(new File(dir, "site.zip"))) {
            assertTrue(zip.getEntry("3.html") != null && zip.getEntry("dhtmlx/dhtmlxmenu.js") != null);
        }
    }

    @Test
    public void anomaliesOfTheControlReportComeFirst() throws Exception {
        File dir = tmp.newFolder();
        File pdf = new File(dir, "b.pdf");
        File site = new File(dir, "site");
        List<String> args = options(dir);
        // No --zip here, so no archive is checked.
        args.addAll(Arrays.asList(budgetB.getPath(), pdf.getPath(), site.getPath()));

        PrintCompProcessor.main(args.toArray(new String[0]));

        String[] pages = pagesText(pdf);
        // Budget B has one page more than A because the anomaly report comes first. The unknown
        // account 6999 still appears among the budget lines with its amount.
        assertEquals(5, pages.length);
        assertTrue(pages[0], pages[0].contains("Rapport d'anomalies") && pages[0].contains("NATURE_INCONNUE 6999"));
        assertTrue(pages[3], pages[3].contains("6999 (compte inconnu) 500,00"));
        assertTrue(new File(site, "rapport.html").isFile());
    }

    @Test
    public void proxyOptionsReachTheDownloads() throws Exception {
        // The host of the base URL does not resolve: the files come only through the proxy.
        File dir = tmp.newFolder();
        File pdf = new File(dir, "a.pdf");
        // Extracts the port from the base URL so that the proxy options point at the same local
        // server.
        String port = baseUrl.replaceAll("^http://127\\.0\\.0\\.1:([0-9]+)/.*", "$1");
        // The .invalid domain never resolves, so the resources can only arrive through the proxy,
        // which is the local server itself.
        List<String> args = new ArrayList<>(Arrays.asList("--resources-base-url=http://resources.invalid/composants/remat",
                "--proxy-server=127.0.0.1", "--proxy-port=" + port, "--cache-directory=" + dir, budgetA.getPath(),
                pdf.getPath()));

        PrintCompProcessor.main(args.toArray(new String[0]));

        // Gives the same page count as the direct run on budget A.
        assertEquals(4, pagesText(pdf).length);
    }

    @Test
    public void optionValueMayHoldAnEqualsSign() throws Exception {
        // Only the first equals sign separates the name from the value, and --proxy-passwd is
        // stored under print-comp.proxy.password.
        Properties props = PropertiesFactory.parseArguments(new String[] { "--proxy-passwd=a=b", "in.xml", "out.pdf" });
        assertEquals("a=b", props.getProperty("print-comp.proxy.password"));
    }

    @Test
    public void missingInputGivesUsageAndExitCode1() throws Exception {
        // A one-element array through which runMain hands back the captured log.
        String[] log = new String[1];
        File dir = tmp.newFolder();

        // With options but no input file, the exit code is 1, and the log names the missing
        // argument and shows the usage line.
        assertEquals(1, StarterTest.runMain(PrintCompProcessor.class.getName(), options(dir), log));
        assertTrue(log[0], log[0].contains("Argument input-file manquant") && log[0].contains("[options] input-file output-file"));

        List<String> args = options(dir);
        args.addAll(Arrays.asList(new File(dir, "absent.xml").getPath(), new File(dir, "x.pdf").getPath()));
        // An input file that does not exist also gives exit code 1 and the usage line.
        assertEquals(1, StarterTest.runMain(PrintCompProcessor.class.getName(), args, log));
        assertTrue(log[0], log[0].contains("[options] input-file output-file"));
    }
}

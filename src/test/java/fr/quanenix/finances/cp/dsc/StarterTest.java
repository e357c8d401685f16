/*
 * Runs the DSC command line end to end on copies of the test budgets. startServer builds a
 * resource server into the class's temporary folder and starts it on a free port, then sets the
 * shared baseUrl before any test runs. Each test copies a budget and builds its options with
 * common. It then runs Starter in one of two ways: in a separate JVM through runMain, to see exit
 * codes and console output, or in process through dsc, to see thrown exceptions. Outputs, reports
 * and the rewritten input are read with XOM and checked by XPath through the two prefixes of CTX.
 */
package fr.quanenix.finances.cp.dsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.DigestException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Nodes;
import nu.xom.XPathContext;
import standin.resource.ResourceServer;

/**
 * DSC command line against the loopback resource server (stand-in over stubs/resource-server) on
 * the budgets of src/test/resources/budgets.
 */
public class StarterTest {

    /**
     * As a class rule the folder is created before startServer and removed after stopServer, and
     * the server folder, budget copies and log files all live under it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Prefix n is the budget document namespace and d the anomaly report namespace, and every
     * XPath below depends on them.
     */
    static final XPathContext CTX = new XPathContext("n", "http://www.minefi.quanenix.fr/cp/demat/docbudgetaire");
    static {
        CTX.addNamespace("d", "http://projets.admisource.quanenix.fr/obmevo/namespaces#anomally");
    }

    private static HttpServer server;
    /** DSC base URL on the loopback server. */
    public static String baseUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        // The stubs are built into a fresh folder, and that folder is what the server serves.
        Path folder = tmp.newFolder("server").toPath();
        ResourceServer.build(Paths.get("stubs/resource-server"), folder);
        // Port 0 lets the system choose a free port, and url(server) reports the one actually
        // bound, so tests never clash on a fixed port.
        server = ResourceServer.start(folder, 0);
        baseUrl = ResourceServer.url(server) + "/composants/remat";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** A copy of a test budget (DSC rewrites its input) in a new folder. */
    public static File budget(String name) throws Exception {
        // A new folder per call keeps each test's out.xml, ctrl.xml and cache folder apart from
        // every other test's.
        File dir = tmp.newFolder();
        File f = new File(dir, name);
        // The target does not exist yet in the new folder, so Files.copy cannot fail on an
        // existing file.
        Files.copy(Paths.get(StarterTest.class.getResource("/budgets/" + name).toURI()), f.toPath());
        return f;
    }

    /** Options shared by every run: loopback base URL and a cache next to the budget. */
    public static List<String> common(File budget) {
        // Wrapped in an ArrayList because callers append the action and file arguments, and the
        // fixed-size list of Arrays.asList would throw on add.
        return new ArrayList<>(Arrays.asList("--base-url=" + baseUrl,
                "--cache-directory=" + new File(budget.getParentFile(), "cache")));
    }

    /** Starter.main without its System.exit: same option parsing (checkSyntax), then run(). */
    public static void dsc(List<String> args) throws Exception {
        Method checkSyntax = Starter.class.getDeclaredMethod("checkSyntax", String[].class);
        // checkSyntax is not public, so access must be opened before invoke.
        checkSyntax.setAccessible(true);
        Properties props;
        try {
            // The cast to Object passes the array as the single String[] argument instead of
            // spreading it as the varargs array of invoke.
            props = (Properties) checkSyntax.invoke(null, (Object) args.toArray(new String[0]));
        } catch (InvocationTargetException ex) {
            // Unwrapping the reflective wrapper lets tests catch the real exception, such as
            // DigestException, and assert on it directly.
            throw (Exception) ex.getCause();
        }
        new Starter(props).run();
    }

    /** Runs a main class in a new JVM; returns its exit code, its output in out[0]. */
    public static int runMain(String mainClass, List<String> args, String[] out) throws Exception {
        // Uses the same java executable and classpath as the running tests, so the child sees the
        // same Starter classes.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(args);
        File log = tmp.newFile();
        // Standard error is merged into standard output and both go to a file, so out[0] gets
        // every message and the child never blocks on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        // A child still running after 120 seconds is killed, and the test fails with the command
        // it ran.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail("timeout: " + cmd);
        }
        out[0] = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        return p.exitValue();
    }

    static Document read(File f) throws Exception {
        return new Builder().build(f);
    }

    static String value(Document doc, String xpath) {
        Nodes n = doc.query(xpath, CTX);
        // Only the first match is returned, and null when nothing matches, so a missing node shows
        // up as null in the assertion message.
        return n.size() == 0 ? null : n.get(0).getValue();
    }

    @Test
    public void calculateFromMainWritesTotalsAndControlReport() throws Exception {
        File in = budget("budget-a.xml");
        File out = new File(in.getParentFile(), "out.xml");
        File ctrl = new File(in.getParentFile(), "ctrl.xml");
        List<String> args = common(in);
        args.addAll(Arrays.asList("--target-ctrl-file=" + ctrl, in.getPath(), out.getPath()));
        String[] log = new String[1];

        // The child's output is the assertion message, so a non-zero exit shows why.
        assertEquals(log[0], 0, runMain(Starter.class.getName(), args, log));

        Document result = read(out);
        // The first %s is the CodRD value (D or R) and the second the chapter, so "D","011"
        // selects the calculated expense total of chapter 011.
        String chap = "/n:DocumentBudgetaire/n:Budget/n:LigneBudget[@calculated='true'][n:CodRD/@V='%s'][n:Chapitre/@V='%s']/n:MtPrev/@V";
        assertEquals("15000.50", value(result, String.format(chap, "D", "011")));
        assertEquals("85000.00", value(result, String.format(chap, "D", "012")));
        assertEquals("5000.50", value(result, String.format(chap, "R", "74")));
        // Counts every line with a Chapitre, entered and calculated together.
        assertEquals(9, result.query("//n:LigneBudget[n:Chapitre]", CTX).size());
        // Section totals are the calculated lines without a Chapitre, keyed by CodRD and Section.
        String section = "//n:LigneBudget[@calculated='true'][not(n:Chapitre)][n:CodRD/@V='%s'][n:Section/@V='%s']/n:MtPrev/@V";
        assertEquals("100000.50", value(result, String.format(section, "D", "F")));
        assertEquals("35000.00", value(result, String.format(section, "R", "I")));
        assertEquals("2024-012345-001-01-01-1-", value(result, "/n:DocumentBudgetaire/@identifiant"));
        // The zero-anomaly count must appear both in the separate control file and in the report
        // embedded in the output document.
        assertEquals("0", value(read(ctrl), "//d:NbAnomalies/@V"));
        assertEquals("0", value(result, "/n:DocumentBudgetaire/d:DocumentRapport//d:NbAnomalies/@V"));
        // the input now carries the versions of the tools used
        Document input = read(in);
        assertEquals("1", value(input, "/n:DocumentBudgetaire/n:VersionOutil[@outil='REMAT']/@version"));
        assertEquals("1", value(input, "/n:DocumentBudgetaire/n:VersionOutil[@outil='DSC-COMMUN']/@version"));
    }

    @Test
    public void faultIsReportedAndCrossFunctionLinesStayOutOfTotals() throws Exception {
        File in = budget("budget-b.xml");
        File out = new File(in.getParentFile(), "out.xml");
        File ctrl = new File(in.getParentFile(), "ctrl.xml");
        List<String> args = common(in);
        args.addAll(Arrays.asList("--target-ctrl-file=" + ctrl, in.getPath(), out.getPath()));

        // Run in process so that any exception from Starter fails the test with its own stack
        // trace.
        dsc(args);

        Document report = read(ctrl);
        assertEquals("1", value(report, "//d:NbAnomalies/@V"));
        assertEquals("NATURE_INCONNUE", value(report, "//d:Anomalie[@ligne='3'][@valeur='6999']/@controle"));
        Document result = read(out);
        // NatFonc 3: lines with a Fonction repeat the nature lines and are left out of the totals...
        assertEquals("4000.00", value(result, "//n:LigneBudget[n:CodRD/@V='D'][n:Chapitre/@V='011']/n:MtPrev/@V"));
        assertEquals("24000.00", value(result, "//n:LigneBudget[not(n:Chapitre)][n:CodRD/@V='D'][n:Section/@V='F']/n:MtPrev/@V"));
        // ...then put back as entered lines
        assertEquals(5, result.query("//n:LigneBudget[n:Fonction][not(@calculated)][not(@skipCalculated)]", CTX).size());
        assertEquals(1, result.query("/n:DocumentBudgetaire/d:DocumentRapport//d:Anomalie", CTX).size());
    }

    @Test
    public void exitCodesOfMain() throws Exception {
        String[] log = new String[1];
        File in = budget("budget-a.xml");
        List<String> args = common(in);

        // No positional argument: exit code 1, the missing input message and the usage line.
        assertEquals(1, runMain(Starter.class.getName(), args, log));
        assertTrue(log[0], log[0].contains("Le fichier d'entrée n'est pas spécifié."));
        assertTrue(log[0], log[0].contains("[options] <inputFile>[ <outputFile>]"));

        // An input path that does not exist also ends with exit code 1 and the usage line.
        args.addAll(Arrays.asList(new File(in.getParentFile(), "absent.xml").getPath(), "out.xml"));
        assertEquals(1, runMain(Starter.class.getName(), args, log));
        assertTrue(log[0], log[0].contains("[options] <inputFile>[ <outputFile>]"));

        String text = new String(Files.readAllBytes(in.toPath()), StandardCharsets.UTF_8);
        // Writing one amount with a comma instead of a point makes the run end with exit code 9.
        Files.write(in.toPath(), text.replace("V=\"3000.50\"", "V=\"3000,50\"").getBytes(StandardCharsets.UTF_8));
        // A new options list, because args already holds the two positional arguments of the
        // previous run.
        args = common(in);
        args.addAll(Arrays.asList(in.getPath(), new File(in.getParentFile(), "out.xml").getPath()));
        assertEquals(log[0], 9, runMain(Starter.class.getName(), args, log));
    }

    @Test
    public void sealKeepsTheGivenDateAndIsCheckedOnTheNextRun() throws Exception {
        File in = budget("budget-a.xml");
        File dir = in.getParentFile();
        List<String> calc = common(in);
        calc.addAll(Arrays.asList(in.getPath(), new File(dir, "out1.xml").getPath()));
        dsc(calc); // writes the tool versions into the input

        List<String> seal = common(in);
        // Sealing takes no output file and writes the seal into the input itself, and the given
        // seal date must be kept as written.
        seal.addAll(Arrays.asList("--action=seal", "--seal-date=2024-05-01T10:00:00", in.getPath()));
        dsc(seal);
        assertEquals("2024-05-01T10:00:00", value(read(in), "/n:DocumentBudgetaire/n:Scellement/@date"));

        calc = common(in);
        calc.addAll(Arrays.asList(in.getPath(), new File(dir, "out2.xml").getPath()));
        // An unchanged sealed input still calculates and writes its output.
        dsc(calc);
        assertTrue(new File(dir, "out2.xml").isFile());

        String text = new String(Files.readAllBytes(in.toPath()), StandardCharsets.UTF_8);
        // Changing one amount after sealing must make the next run throw DigestException, and no
        // output file may be written.
        Files.write(in.toPath(), text.replace("V=\"12000.00\"", "V=\"12500.00\"").getBytes(StandardCharsets.UTF_8));
        calc = common(in);
        calc.addAll(Arrays.asList(in.getPath(), new File(dir, "out3.xml").getPath()));
        try {
            dsc(calc);
            fail("a modified sealed budget must be refused");
        } catch (DigestException expected) {
            assertFalse(new File(dir, "out3.xml").exists());
        }
    }

    @Test
    public void ctrlOnlyWithoutOutputFileWritesTheReport() throws Exception {
        File in = budget("budget-b.xml");
        File ctrl = new File(in.getParentFile(), "ctrl.xml");
        List<String> args = common(in);
        // ctrl-only with no output file must still write the control file.
        args.addAll(Arrays.asList("--action=ctrl-only", "--target-ctrl-file=" + ctrl, in.getPath()));

        dsc(args);

        assertEquals("1", value(read(ctrl), "//d:NbAnomalies/@V"));
        // The input itself gains no calculated lines in this mode.
        assertEquals(0, read(in).query("//n:LigneBudget[@calculated]", CTX).size());
    }
}

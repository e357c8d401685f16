/*
 * Checks three utilities: the ${name} expansion of PropertiesExpansion, the ordering and equality
 * of Pair, and the criteria functions that FunctionResolver adds to XPath. Each test builds its
 * own inputs. Only the first test changes global state, by setting a system property.
 */
package fr.quanenix.finances.cp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;

import fr.quanenix.finances.cp.utils.xml.xpath.FunctionResolver;
import fr.quanenix.finances.dgfip.utils.Pair;
import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;
import fr.quanenix.finances.dgfip.utils.xml.NamespaceContextImpl;

public class UtilsTest {

	@Test
	public void propertiesExpansionReplacesFromItselfThenSystem() {
		// A system property that the set does not hold at first.
		System.setProperty("utilstest.home", "/home/u");
		PropertiesExpansion pe = new PropertiesExpansion();
		pe.setProperty("base", "${utilstest.home}/obmevo");
		// Expansion happens when a value is read, not when it is set, so changing utilstest.home
		// later changes the value read for base.
		pe.setProperty("tools", "${base}/tools,${unknown}/x");
		// nested reference, then system property, an unknown name stays as written
		assertEquals("/home/u/obmevo/tools,${unknown}/x", pe.getProperty("tools"));
		// replace expands any string with the same rules as getProperty.
		assertEquals("/home/u/obmevo/a", pe.replace("${base}/a"));
		// a property of the set wins over the system property of the same name
		pe.setProperty("utilstest.home", "/opt");
		assertEquals("/opt/obmevo", pe.getProperty("base"));
		// The default is used only because the name is absent from both the set and the system
		// properties.
		assertEquals("dflt", pe.getProperty("absent", "dflt"));
	}

	@Test
	public void pairsOrderAndEqualByKeyOnly() {
		// TreeSet deduplicates through compareTo, which looks only at keys, so the third pair, key
		// 01, is not added.
		TreeSet<Pair> budgets = new TreeSet<Pair>();
		budgets.add(new Pair("02", "Annexe"));
		budgets.add(new Pair("01", "Principal"));
		budgets.add(new Pair("01", "Budget principal (base)"));
		List<String> labels = new ArrayList<String>();
		for (Pair p : budgets) {
			labels.add(p.key + "=" + p.libelle);
		}
		// sorted by key, the first pair added for a key is kept
		assertEquals("[01=Principal, 02=Annexe]", labels.toString());
		// equals and hashCode also use only the key, so a different or null libelle does not
		// count. Keys compare as text, so 01 and 1 differ.
		assertEquals(new Pair("01", "x"), new Pair<String, String>("01", null));
		assertEquals(new Pair("01", "x").hashCode(), new Pair("01", "y").hashCode());
		assertNotEquals(new Pair("01", "x"), new Pair("1", "x"));
	}

	@Test
	public void criteriaFunctionsEvaluateThroughXPath() throws Exception {
		String xml = "<n:Agent xmlns:n='urn:test'><n:Nom V='Dupont'/><n:Statut V='TITULAIRE'/>"
				+ "<n:Entree V='2010-05-01'/><n:Depart V='2010-05-01T10:00:00'/></n:Agent>";
		Document doc = FactoryProvider.getDocumentBuilderFactory().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		// as the paye plug-ins do: resolver on the factory, then the XPath
		XPathFactory xpf = XPathFactory.newInstance("http://java.sun.com/jaxp/xpath/dom");
		// Set before newXPath, so the XPath built from this factory receives the resolver.
		xpf.setXPathFunctionResolver(new FunctionResolver());
		XPath xp = xpf.newXPath();
		NamespaceContextImpl ns = new NamespaceContextImpl();
		ns.addMapping("n", "urn:test");
		// Any URI serves for xem, since every case passes with it mapped to urn:any.
		ns.addMapping("xem", "urn:any");
		xp.setNamespaceContext(ns);
		// Each case pairs an expression with its expected boolean. n:Grade is absent, so
		// StringIsNull sees it as null, and StringEquals is case-sensitive.
		String[][] cases = {
				{ "xem:StringEquals(n:Statut/@V, 'TITULAIRE')", "true" },
				{ "xem:StringEquals(n:Statut/@V, 'titulaire')", "false" },
				{ "xem:StringIsNull(n:Grade/@V, '')", "true" },
				{ "xem:StringIsNotNull(n:Nom/@V, '')", "true" },
				{ "xem:ends-with(n:Nom/@V, 'ont')", "true" },
				{ "xem:UpperCase(n:Nom/@V) = 'DUPONT'", "true" },
				{ "xem:LowerCase(n:Statut/@V) = 'titulaire'", "true" },
				{ "xem:DateAfter(n:Entree/@V, '2010-04-30')", "true" },
				{ "xem:DateBefore(n:Entree/@V, '2010-04-30')", "false" },
				// one value with a time zone, one without, 4 hours apart: indeterminate, so false both ways
				{ "xem:DateAfter(n:Depart/@V, '2010-05-01T06:00:00Z')", "false" },
				{ "xem:DateBefore(n:Depart/@V, '2010-05-01T06:00:00Z')", "false" } };
		for (String[] c : cases) {
			// Paths are evaluated from the Agent element, and the expression serves as the failure
			// message.
			assertEquals(c[0], Boolean.valueOf(c[1]), xp.evaluate(c[0], doc.getDocumentElement(), XPathConstants.BOOLEAN));
		}
	}
}

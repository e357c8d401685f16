package fr.quanenix.finances.cp.utils.xml.xpath;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionResolver;

/**
 * Donne à XPath les fonctions des critères de recherche (xem:StringEquals, xem:DateAfter...),
 * reconnues par leur nom local, quel que soit l'espace de noms lié au préfixe.
 */
public class FunctionResolver implements XPathFunctionResolver {

	private static final Map<String, XPathFunction> FUNCTIONS = new HashMap<String, XPathFunction>();

	static {
		FUNCTIONS.put(FuncDateAfter.FUNCTION_NAME, new FuncDateAfter());
		FUNCTIONS.put(FuncDateBefore.FUNCTION_NAME, new FuncDateBefore());
		FUNCTIONS.put(FuncEndsWith.FUNCTION_NAME, new FuncEndsWith());
		FUNCTIONS.put(FuncLowercase.FUNCTION_NAME, new FuncLowercase());
		FUNCTIONS.put(FuncUppercase.FUNCTION_NAME, new FuncUppercase());
		FUNCTIONS.put(FuncStringEquals.FUNCTION_NAME, new FuncStringEquals());
		FUNCTIONS.put(FuncStringIsNull.FUNCTION_NAME, new FuncStringIsNull());
		FUNCTIONS.put(FuncStringIsNotNull.FUNCTION_NAME, new FuncStringIsNotNull());
	}

	public XPathFunction resolveFunction(QName name, int arity) {
		return FUNCTIONS.get(name.getLocalPart());
	}
}

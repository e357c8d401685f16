/*
 * XPath function LowerCase: returns the string value of its single argument in lower case, or null
 * when it has none.
 */
package fr.quanenix.finances.cp.utils.xml.xpath;

import java.util.List;

import javax.xml.xpath.XPathFunctionException;

/**
 * XPATH function that lowercases a string
 */
public class FuncLowercase  extends AbstractXPathFunction
{
	public static final transient String FUNCTION_NAME = "LowerCase";
	
	/**
	 * Generated UID 
	 */
	private static final long serialVersionUID = 3835151753133175091L;

	@SuppressWarnings("rawtypes")
	public Object evaluate(List args) throws XPathFunctionException 
	{
		if(args.size() != 1)
			throw new XPathFunctionException(FUNCTION_NAME + " requires exactly 1 parameter");
		
		Object arg = args.get(0);
		String str = getStringValue(arg);
		
		// String.toLowerCase uses the default locale, so results can differ between machines, for
		// instance for "I" under a Turkish locale.
		return (str != null) ? str.toLowerCase() : null;
	}
}

/*
 * XPath function ends-with: compares the string values of its two arguments with String.endsWith.
 */
package fr.quanenix.finances.cp.utils.xml.xpath;

import java.util.List;

import javax.xml.xpath.XPathFunctionException;

/**
 * XPATH function that checks whether the first parameter ends with the second
 */
public class FuncEndsWith extends AbstractXPathFunction
{
	public static final transient String FUNCTION_NAME = "ends-with";
	
	/**
	 * Generated UID 
	 */
	private static final long serialVersionUID = 3258125873327518007L;

	@SuppressWarnings("rawtypes")
	public Object evaluate(List args) throws XPathFunctionException 
	{
		if(args.size() != 2)
			throw new XPathFunctionException(FUNCTION_NAME + " requires exactly 2 parameters");
		
		Object first = args.get(0);
		Object second = args.get(1);
		
		String firstStr = null;
		String secondStr = null;
		
		firstStr = getStringValue(first);
		secondStr = getStringValue(second);
		// Two missing values count as a match, one missing as none.
		if(firstStr == null && secondStr == null)
			return Boolean.TRUE;
		
		if(firstStr == null || secondStr == null)
			return Boolean.FALSE;

		// Case-sensitive: "report.xml" ends with ".xml" but not with ".XML", and any string ends
		// with the empty string.
		return new Boolean(firstStr.endsWith(secondStr));
	}
}

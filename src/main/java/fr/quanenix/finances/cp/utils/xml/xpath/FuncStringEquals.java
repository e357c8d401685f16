/*
 * XPath function StringEquals: case-sensitive equality of the string values of its two arguments.
 */
package fr.quanenix.finances.cp.utils.xml.xpath;

import java.util.List;

import javax.xml.xpath.XPathFunctionException;

import org.apache.log4j.Logger;

/**
 * XPATH function that compares strings according to first and second parameters 
 */
public class FuncStringEquals extends AbstractXPathFunction
{
	private static Logger logger = Logger.getLogger(FuncStringEquals.class);

	public static final transient String FUNCTION_NAME = "StringEquals";
	
	/**
	 * Generated UID 
	 */
	private static final long serialVersionUID = 3835151753133175091L;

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
		// Two missing values count as equal. One missing never matches, even against an empty
		// string.
		if(firstStr == null && secondStr == null)
			return Boolean.TRUE;
		
		if(firstStr == null || secondStr == null)
			return Boolean.FALSE;

		// Exact comparison, so "Abc" and "abc" give false. For node lists only the first node's
		// value takes part.
		return new Boolean(firstStr.equals(secondStr));
	}
}

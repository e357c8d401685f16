/*
 * XPath function StringIsNull: tests whether the first argument is null, an empty node list or an
 * empty list. It does not read string values, since it does not extend AbstractXPathFunction.
 */
package fr.quanenix.finances.cp.utils.xml.xpath;

import java.util.List;

import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionException;

import org.apache.log4j.Logger;
import org.w3c.dom.NodeList;

/**
 * Returns true if the parameter string is empty
 */
public class FuncStringIsNull implements XPathFunction
{
	public static final transient String FUNCTION_NAME = "StringIsNull";
	
	private static final Logger logger = Logger.getLogger(FuncStringIsNull.class);
	
	/**
	 * Generated UID 
	 */
	private static final long serialVersionUID = 3835151753133175091L;

	@SuppressWarnings("rawtypes")
	public Object evaluate(List args) throws XPathFunctionException 
	{
		// Two arguments are demanded, but only the first is inspected.
		if(args.size() != 2)
			throw new XPathFunctionException(FUNCTION_NAME + " requires exactly 2 parameters");
		
		Object arg = args.get(0);
		if(arg == null)
			return Boolean.TRUE;
		else if(arg instanceof NodeList)
		{
			NodeList nl = (NodeList) arg;
			
			return (nl.getLength() == 0 ? Boolean.TRUE : Boolean.FALSE);
		}
		else if(arg instanceof List)
		{
			List list = (List) arg;
			
			// isEmpty is autoboxed to Boolean. Any other non-null type, even an empty String,
			// falls to the last branch and gives false.
			return list.isEmpty();
		}
		else
			return Boolean.FALSE;
	}
}

/*
 * XPath function StringIsNotNull: the negation of StringIsNull on the same two arguments. It is
 * true when the first argument is a non-empty node list or list, or any other non-null object.
 */
package fr.quanenix.finances.cp.utils.xml.xpath;

import java.util.List;

import javax.xml.xpath.XPathFunctionException;

/**
 * Returns true if the parameter string is not empty
 */
public class FuncStringIsNotNull extends FuncStringIsNull
{
	public static final transient String FUNCTION_NAME = "StringIsNotNull";
	
	@SuppressWarnings("rawtypes")
	@Override
	public Object evaluate(List args) throws XPathFunctionException 
	{
		if(args.size() != 2)
			throw new XPathFunctionException(FUNCTION_NAME + " requires exactly 2 parameters");
		
		// The parent always yields a Boolean, so the unboxing cast holds.
		boolean bRet = (Boolean) super.evaluate(args);
		
		return (bRet ? Boolean.FALSE : Boolean.TRUE);
	}
}

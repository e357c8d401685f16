/*
 * XPath function DateAfter: true only when the first argument's text parses as an XML Schema date
 * or time later than the second. Missing text on either side gives false. A factory failure is
 * logged and also gives false.
 */
package fr.quanenix.finances.cp.utils.xml.xpath;

import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.xpath.XPathFunctionException;

import org.apache.log4j.Logger;

/**
 * Checks if the first XML string represents a date after the second
 */
public class FuncDateAfter extends AbstractXPathFunction
{
	private static Logger logger = Logger.getLogger(FuncDateAfter.class);

	public static final transient String FUNCTION_NAME = "DateAfter";
	
	@SuppressWarnings("rawtypes")
	public Object evaluate(List args) throws XPathFunctionException 
	{
		if(args.size() != 2)
			throw new XPathFunctionException("DateAfter requires exactly 2 parameters");
		
		Object first = args.get(0);
		Object second = args.get(1);
		
		String firstStr = null;
		String secondStr = null;
		
		firstStr = getStringValue(first);
		secondStr = getStringValue(second);
		// The both-missing and one-missing cases end the same way, so any missing value gives
		// false.
		if(firstStr == null && secondStr == null)
			return Boolean.FALSE;
		
		if(firstStr == null || secondStr == null)
			return Boolean.FALSE;

		Boolean ret = Boolean.FALSE;
		
		try
		{
			// A new factory is looked up on every call.
			DatatypeFactory df = DatatypeFactory.newInstance();
			// Text that is not a valid lexical form makes newXMLGregorianCalendar throw
			// IllegalArgumentException, which is not caught here and leaves evaluate.
			XMLGregorianCalendar date1 = df.newXMLGregorianCalendar(firstStr);
			XMLGregorianCalendar date2 = df.newXMLGregorianCalendar(secondStr);
			// Only GREATER counts, so an INDETERMINATE comparison gives false.
			ret = new Boolean(date1.compare(date2) == DatatypeConstants.GREATER);
		}
		catch(DatatypeConfigurationException dcEx)
		{
			logger.error("", dcEx);
		}
		
		return ret;
	}
}

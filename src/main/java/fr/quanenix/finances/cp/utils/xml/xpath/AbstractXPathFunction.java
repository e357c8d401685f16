/*
 * Turns an XPath function argument into one string, reading only the first item of a node list or
 * list. Empty collections give null, and unhandled types give their toString.
 */
package fr.quanenix.finances.cp.utils.xml.xpath;

import java.util.ArrayList;

import javax.xml.xpath.XPathFunction;

import net.sf.saxon.dom.NodeWrapper;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public abstract class AbstractXPathFunction implements XPathFunction
{
    public String getStringValue(Object o)
	{
		String ret = null;
		
		if(o instanceof NodeList)
		{
			NodeList nl = (NodeList) o;
			if(nl.getLength() <= 0)
				return null;
			// DOM getNodeValue is null for element nodes, so only attribute and text-like nodes
			// yield text here.
			ret = nl.item(0).getNodeValue();
		}
		else if(o instanceof String)
		{
			ret = (String) o;
		}
		else if(o instanceof ArrayList)
		{
			ArrayList list = (ArrayList) o;
			if(list.size() <= 0)
				return null;
			
			Object first = list.get(0);
			// CDATASection extends Text, so it must be tested before Text for its own branch to be
			// reached. Both branches read getData.
			if(first instanceof Attr)
			{
				ret = ((Attr) first).getNodeValue();
			}
			else if(first instanceof CDATASection)
			{
				ret = ((CDATASection) first).getData();
			}
			else if(first instanceof Comment)
			{
				ret = ((Comment) first).getData();
			}
			else if(first instanceof ProcessingInstruction)
			{
				ret = ((ProcessingInstruction) first).getData();
			}
			else if(first instanceof Text)
			{
				ret = ((Text) first).getData();
			}
			else
			{
				ret = first.toString();
			}
		}
		else if(o instanceof NodeWrapper)
		{
			NodeWrapper nw = (NodeWrapper) o;
			// Saxon's wrapper gives the XPath string value, the concatenated text of the node and
			// its descendants.
			ret = nw.getStringValue();
		}
		else
		{
			ret = o.toString();
		}
		
		return ret;
	}
}

/*
 * Writes an XML document as a stream of calls to an OutputStreamWriter, emitting the XML
 * declaration at construction and then start tags, attributes, text, comments and end tags. A
 * start tag is left open ("<name" without ">") while attributes are queued, and the next call that
 * needs content closes it with ">", or endTag closes it with "/>" when the element has no content.
 * A stack of MutableBoolean flags, one per open element, records whether the element holds nested
 * tags or multi-line text, so endTag knows whether to put its closing tag on a new indented line.
 * For QName tags, nsCtx and nsStack track which namespace declarations each element introduced.
 */
package fr.quanenix.finances.cp.utils.xml.marshal;

import fr.quanenix.finances.cp.utils.xml.marshal.escapers.NamespaceContextImpl;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.InvalidParameterException;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

/**
 * <p>
 * Outil de construction d'un fichier XML
 * 
 */
public class XmlOutputter
{

	private static final Logger logger = Logger
			.getLogger (XmlOutputter.class);
	private static final String DEFAULT_ENCODING = "UTF-8";
	private String encoding;
	private OutputStreamWriter os;
	private static final String CRLF = System.getProperty ("line.separator");
	private boolean writeStarted = false;
	private NamespaceContextImpl nsCtx;

	/**
	 * Holds one queued attribute, named either by a plain string or by a QName; each constructor
	 * sets only one of the two, and rendering uses attName whenever it is non-null.
	 */
	class Attribute
	{
		public Attribute (String attName, String value)
		{
			this.attName = attName;
			this.value = value;
		}

		public Attribute (QName attQ, String value)
		{
			this.attQ = attQ;
			this.value = value;
		}

		@Override
		public String toString ()
		{
			StringBuffer sb = new StringBuffer ();
			if (this.attName != null)
			{
				sb.append (" ").append (this.attName).append ("=\"");
			} else
			{
				sb.append (" ");
				if ((this.attQ.getPrefix () != null)
						&& this.attQ.getPrefix ().length () > 0)
				{
					sb.append (this.attQ.getPrefix ()).append (":");
				}
				sb.append (this.attQ.getLocalPart ()).append ("=\"");
			}
			if (this.value != null)
			{
				// Ampersands are replaced first so the entities added afterwards are not escaped
				// again; for example a<b&" becomes a&lt;b&amp;&quot;.
				sb
						.append (this.value.replaceAll ("&", "&amp;").replaceAll (
								"<", "&lt;").replaceAll (">", "&gt;").replaceAll ("\"",
								"&quot;").replaceAll ("'", "&apos;"));
			}
			sb.append ("\"");
			XmlOutputter.logger.debug ("attr= " + sb.toString ());
			return sb.toString ();
		}

		/**
		 * This is the rendering flushAttributes writes, delegating value escaping to the
		 * outputter's escaper; the leading space separates the attribute from the tag name or the
		 * previous attribute.
		 */
		public String toString (CharacterEscaper escaper)
		{
			StringBuffer sb = new StringBuffer ();
			if (this.attName != null)
			{
				sb.append (" ").append (this.attName).append ("=\"");
			} else
			{
				sb.append (" ");
				if ((this.attQ.getPrefix () != null)
						&& this.attQ.getPrefix ().length () > 0)
				{
					sb.append (this.attQ.getPrefix ()).append (":");
				}
				sb.append (this.attQ.getLocalPart ()).append ("=\"");
			}
			if (this.value != null)
			{
				sb.append (escaper.escapeString (this.value));
			}
			sb.append ("\"");
			return sb.toString ();
		}

		private String attName = null;
		private String value = null;
		private QName attQ = null;
	}

	/**
	 * @param os
	 * @param encoding
	 */
	public XmlOutputter (OutputStreamWriter os, String encoding)
	{
		this.os = os;
		this.encoding = encoding;
		// init writes the XML declaration right away, so the writer must be at the start of the
		// output when it is passed in.
		init ();
	}

	/**
	 * @param os
	 */
	public XmlOutputter (OutputStreamWriter os)
	{
		// The default encoding only labels the declaration and selects the escaper; the bytes are
		// encoded with whatever charset the given writer was built with.
		this (os, XmlOutputter.DEFAULT_ENCODING);
	}

	/**
	 * addAttribute
	 * 
	 * @param attr
	 * @param value
	 */
	public void addAttribute (String attr, int value)
	{
		this.addAttribute (attr, Integer.toString (value));
	}

	/**
	 * addAttribute
	 * 
	 * @param attr
	 * @param value
	 */
	public void addAttribute (QName attr, int value)
	{
		this.addAttribute (attr, Integer.toString (value));
	}

	/**
	 * addAttribute
	 * 
	 * @param attr
	 * @param value
	 */
	public void addAttribute (String attr, long value)
	{
		this.addAttribute (attr, Long.toString (value));
	}

	/**
	 * addAttribute
	 * 
	 * @param attr
	 * @param value
	 */
	public void addAttribute (QName attr, long value)
	{
		this.addAttribute (attr, Long.toString (value));
	}

	/**
	 * addAttribute
	 * 
	 * @param attr
	 * @param value
	 */
	public void addAttribute (String attr, String value)
	{
		// Attributes are only queued here and belong to the tag opened most recently; they must be
		// added before any text, child tag, comment or endTag, because flushAttributes writes the
		// queue only once and the next startTag clears it.
		this.attributes.add (new Attribute (attr, value));
	}

	/**
	 * addAttribute
	 * 
	 * @param attr
	 * @param value
	 */
	public void addAttribute (QName attr, String value)
	{
		this.attributes.add (new Attribute (attr, value));
	}

	/**
	 * addAttribute
	 * 
	 * @param attr
	 * @param value
	 */
	public void addAttribute (String attr, BigDecimal value)
	{
		this.addAttribute (attr, value.toString ());
	}

	/**
	 * addAttribute
	 * 
	 * @param attr
	 * @param value
	 */
	public void addAttribute (QName attr, BigDecimal value)
	{
		this.addAttribute (attr, value.toString ());
	}

	/**
	 * addAttribute
	 * 
	 * @param attr
	 * @param value
	 */
	public void addAttribute (String attr, boolean value)
	{
		this.addAttribute (attr, (value ? "true" : "false"));
	}

	/**
	 * addAttribute
	 * 
	 * @param attr
	 * @param value
	 */
	public void addAttribute (QName attr, boolean value)
	{
		this.addAttribute (attr, (value ? "true" : "false"));
	}

	/**
	 * addCharacterData
	 * 
	 * @param cData
	 */
	public void addCharacterData (String cData)
	{
		// Text closes any pending start tag with ">" before it is written.
		this.flushAttributes (false);
		try
		{
			os.write (this.escaper.escapeString (cData));
		} catch (Throwable t)
		{
			throw new IllegalStateException (t);
		}
		// Text containing a newline marks the current element, so its closing tag goes on a new
		// indented line rather than straight after the text.
		if (cData.indexOf ("\n") != -1)
		{
			this.stack.peek ().setValue (true);
		}
	}

	/**
	 * addComment
	 * 
	 * @param comment
	 */
	public void addComment (String comment)
	{
		this.writeStarted = true;
		this.flushAttributes (false);
		try
		{
			os.write ("<!-- ");
			os.write (comment);
			os.write (" -->");
		} catch (Throwable t)
		{
		}
	}

	/**
	 * endTag
	 * 
	 * @param tag
	 * @throws InvalidParameterException
	 */
	public void endTag (String tag)
			throws InvalidParameterException
	{
		// A flushed start tag means the element already has content and needs a separate closing
		// tag; otherwise it had none and is written in short form.
		if (this.attributesFlushed)
		{
			// The level is lowered before indenting so the closing tag lines up with its opening
			// tag.
			this.indentLevel--;
			MutableBoolean bool = this.stack.pop ();
			if (bool.booleanValue ())
			{
				try
				{
					writeIndent ();
				} catch (Throwable t)
				{
				}
			}
			try
			{
				os.write ("</");
				os.write (tag);
				os.write (">");
			} catch (Throwable t)
			{
			}
			// Once the root element closes, the level is back to zero and a line separator ends
			// the output.
			if (this.indentLevel == 0)
			{
				try
				{
					os.write (XmlOutputter.CRLF);
				} catch (Throwable t)
				{
				}
			}
		} else
		{
			// With no content, this turns the pending <a x="1" into <a x="1"/>.
			this.flushAttributes (true);
			this.indentLevel--;
			this.stack.pop ();
		}
	}

	/**
	 * endTag
	 * 
	 * @param tag
	 * @throws InvalidParameterException
	 */
	public void endTag (QName tag)
			throws InvalidParameterException
	{
		if (this.attributesFlushed)
		{
			this.indentLevel--;
			MutableBoolean bool = this.stack.pop ();
			if (bool.booleanValue ())
			{
				try
				{
					this.writeIndent ();
				} catch (Throwable t)
				{
				}
			}
			try
			{
				os.write ("</");
				if ((tag.getPrefix () != null) && tag.getPrefix ().length () > 0)
				{
					os.write (tag.getPrefix ());
					os.write (":");
				}
				os.write (tag.getLocalPart ());
				os.write (">");
			} catch (Throwable t)
			{
			}
			if (this.indentLevel == 0)
			{
				try
				{
					os.write (XmlOutputter.CRLF);
				} catch (Throwable t)
				{
				}
			}
		} else
		{
			this.flushAttributes (true);
			this.indentLevel--;
			this.stack.pop ();
		}

		// This rebuilds the prefix:uri key pushed by startTag(QName); the mapping is removed only
		// when this element declared it, so a namespace stays in scope for exactly the element
		// that introduced it and its descendants.
		String ns = tag.getPrefix ().concat (":").concat (tag.getNamespaceURI ());
		String pushed = this.nsStack.pop ();
		if (ns.equals (pushed))
		{
			this.nsCtx.removeMapping (tag.getPrefix ());
		}
	}

	/**
	 * flushAttributes
	 * 
	 * @param close
	 */
	private void flushAttributes (boolean close)
	{
		// The guard makes the flush happen once per start tag, since startTag resets the flag.
		if (!this.attributesFlushed)
		{
			for (Attribute attr : this.attributes)
			{
				try
				{
					os.write (attr.toString (this.escaper));
				} catch (Throwable t)
				{
					throw new IllegalStateException (t);
				}
			}
			this.attributesFlushed = true;
			try
			{
				if (close)
				{
					os.write ("/>");
				} else
				{
					os.write (">");
				}
			} catch (Throwable t)
			{
				throw new IllegalStateException (t);
			}
		}
	}

	/**
	 * init
	 */
	private void init ()
	{

		this.attributes = new Vector<Attribute> ();
		this.stack = new Stack<MutableBoolean> ();
		this.writeStarted = true;
		this.escaper = CharacterEscaperFactory.getCharacterEscaper (this.encoding);
		this.nsCtx = new NamespaceContextImpl ();
		this.nsStack = new Stack<String> ();
		try
		{
			os.write ("<?xml version=\"1.0\" encoding=\"");
			os.write (this.encoding);
			os.write ("\"?>");
		} catch (Throwable t)
		{
		}
	}

	/**
	 * setIndentStr
	 * 
	 * @param s
	 */
	public void setIndentStr (String s)
	{
		this.indentStr = s;
	}

	/**
	 * startTag
	 * 
	 * @param tag
	 */
	public void startTag (String tag)
	{
		// The parent's pending start tag is closed before this one opens; then the flag and queue
		// are reset for the new element.
		this.flushAttributes (false);
		this.attributesFlushed = false;
		this.attributes.removeAllElements ();
		try
		{
			this.writeIndent ();
			os.write ("<");
			os.write (tag);
			// Indentation is written before the level rises, so the root starts at depth 0 and its
			// children at depth 1, each on a new line with one indentStr.
			this.indentLevel++;
			if (!this.stack.isEmpty ())
			{
				// Opening a child marks the parent, so the parent's closing tag is indented on its
				// own line.
				this.stack.peek ().setValue (true);
			}
		} catch (Throwable t)
		{
		}
		// The new element starts with no nested content.
		this.stack.push (new MutableBoolean (false));
	}

	/**
	 * startTag
	 * 
	 * @param tag
	 */
	@SuppressWarnings ("unchecked")
	public void startTag (QName tag)
	{
		this.flushAttributes (false);
		this.attributesFlushed = false;
		this.attributes.removeAllElements ();
		try
		{
			this.writeIndent ();
			os.write ("<");
			if ((tag.getPrefix () != null) && tag.getPrefix ().length () > 0)
			{
				os.write (tag.getPrefix ());
				os.write (":");
			}
			os.write (tag.getLocalPart ());

			// When nsCtx returns no prefix for the tag's URI, this tag declares it with xmlns or
			// xmlns:prefix and records the mapping.
			Iterator it = this.nsCtx.getPrefixes (tag.getNamespaceURI ());
			if (it == null)
			{
				os.write (" xmlns");
				if ((tag.getPrefix () != null) && tag.getPrefix ().length () > 0)
				{
					os.write (":");
					os.write (tag.getPrefix ());
				}
				os.write ("=\"");
				os.write (tag.getNamespaceURI ());
				os.write ("\"");
				this.nsCtx.addMapping (tag.getPrefix (), tag.getNamespaceURI ());
				this.nsStack.push (tag.getPrefix ().concat (":").concat (
						tag.getNamespaceURI ()));
			} else
			{
				// A null entry keeps nsStack at one entry per QName start tag, so startTag(QName)
				// must be paired with endTag(QName) for endTag to pop the matching entry.
				this.nsStack.push (null);
			}
			this.indentLevel++;
			if (!this.stack.isEmpty ())
			{
				this.stack.peek ().setValue (true);
			}
		} catch (Throwable t)
		{
			// Unlike the String overload, a write failure here is rethrown as
			// IllegalStateException.
			throw new IllegalStateException (t);
		}
		this.stack.push (new MutableBoolean (false));
	}

	/**
	 * writeIndent
	 * 
	 * @throws IOException
	 */
	public void writeIndent ()
			throws IOException
	{
		// Each indented item starts on a new line, followed by indentLevel copies of indentStr.
		os.write (XmlOutputter.CRLF);
		for (int i = 0; i < this.indentLevel; i++)
		{
			os.write (indentStr);
		}
	}

	/**
	 * close
	 * 
	 * @throws IOException
	 */
	public void close () throws IOException
	{
		// Flushing before closing pushes out any buffered output.
		os.flush ();
		os.close ();
	}

	/**
	 * getWriter
	 * @return
	 */
	public OutputStreamWriter getWriter ()
	{
		return os;
	}

	Charset cs = null;

	private int indentLevel = 0;
	public static final transient String INDENT_STR = " ";
	private Vector<Attribute> attributes = null;
	private boolean attributesFlushed = false;
	private String indentStr = " ";
	/**
	 * One flag per open element, pushed by startTag and popped by endTag; true once the element
	 * holds a child tag or multi-line text.
	 */
	private Stack<MutableBoolean> stack = null;
	private CharacterEscaper escaper = null;
	private Stack<String> nsStack = null;
}

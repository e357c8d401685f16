/*
 * Parses XML with a namespace-aware SAX parser, feeding every event to an XmlUnMarshaller built
 * from the given mapping. The caller may first pass an existing object through setInitialData,
 * then call one of the parse overloads, and read the result with getMarshallable. Every overload
 * uses the same parser and handler.
 */
package fr.quanenix.finances.cp.utils.xml.marshal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlMarshalParser {
	protected XmlUnMarshaller unMarshaller = null;
	SAXParser parser = null;

	public XmlMarshalParser (HashMap mapping)
			throws SAXException, ParserConfigurationException, FactoryConfigurationError {
		// The mapping-only constructor turns validation on.
		this (mapping, true);
	}

	/**
	 * Constructor
	 * 
	 * @param mapping
	 * @param validating
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws FactoryConfigurationError
	 */
	public XmlMarshalParser (HashMap mapping, boolean validating)
			throws SAXException, ParserConfigurationException, FactoryConfigurationError {
		this.unMarshaller = new XmlUnMarshaller (mapping);
		SAXParserFactory factory = SAXParserFactory.newInstance ();
		factory.setValidating (validating);
		factory.setNamespaceAware (true);
		// no resolution of external general entities (XXE)
		factory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		this.parser = factory.newSAXParser ();
	}

	public XmlMarshalParser (HashMap mapping, SAXParserFactory factory)
			throws SAXException, ParserConfigurationException {
		// The factory's own validating setting is passed on, so it is kept as it is.
		this (mapping, factory.isValidating (), factory);
	}

	public XmlMarshalParser (HashMap mapping, boolean validating, SAXParserFactory factory)
			throws SAXException, ParserConfigurationException {
		this.unMarshaller = new XmlUnMarshaller (mapping);
		factory.setValidating (validating);
		factory.setNamespaceAware (true);
		// This path sets only validation and namespace awareness; any other features are the ones
		// already configured on the supplied factory.
		this.parser = factory.newSAXParser ();
	}

	/**getMarshallable
	 * @return
	 */
	public XmlMarshallable getMarshallable () {
		return this.unMarshaller.getMarshallable ();
	}

	/**
	 * @param data
	 */
	public void setInitialData (XmlMarshallable data) {
		// This must be called before parse so that the unmarshaller works on the given object.
		this.unMarshaller.setDataToChange (data);
	}

	/**
	 * @param f
	 * @throws IOException
	 * @throws SAXException
	 */
	public void parse (File f)
			throws IOException, SAXException {
		// The unmarshaller acts as the SAX handler; its result is read afterwards through
		// getMarshallable.
		this.parser.parse (f, this.unMarshaller);
	}

	/**
	 * @param is
	 * @throws IOException
	 * @throws SAXException
	 */
	public void parse (InputStream is)
			throws IOException, SAXException {
		this.parser.parse (is, this.unMarshaller);
	}

	/**
	 * @param uri
	 * @throws IOException
	 * @throws SAXException
	 */
	public void parse (String uri)
			throws IOException, SAXException {
		this.parser.parse (uri, this.unMarshaller);
	}

	/**
	 * @param is
	 * @throws IOException
	 * @throws SAXException
	 */
	public void parse (InputSource is)
			throws IOException, SAXException {
		this.parser.parse (is, this.unMarshaller);
	}
}

package com.fendatra.http.impl;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlInquiry {

	/**
	 * SAX-parses xml into handler. The text is already decoded, so it is read as characters;
	 * encoding only names what it was decoded from. A null text is nothing to parse.
	 */
	public static void parse(String xml, DefaultHandler handler, String encoding)
			throws SAXException, ParserConfigurationException, IOException {
		if (xml == null) {
			throw new SAXException("no content to parse");
		}
		InputSource source = new InputSource(new StringReader(xml));
		source.setEncoding(encoding);
		SAXParserFactory.newInstance().newSAXParser().parse(source, handler);
	}
}

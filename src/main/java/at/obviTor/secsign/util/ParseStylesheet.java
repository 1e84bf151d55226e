/*
 * Collects the bytes of every stylesheet reached through xsl:include or xsl:import, following them
 * transitively. resolve stores the resolver in a static field and parses the root into a fresh
 * Vector. Each matching element resolves its href, appends a URI/bytes record, and parses that
 * content with a new instance that shares the same Vector. A href already recorded aborts the
 * whole walk with a SAXException.
 */
package at.obviTor.secsign.util;

import at.obviTor.util.Log;

import iaik.ixsil.util.ExternalReferenceResolverInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 1st pass: evaluate xsl:include and xsl:import elements and get the stylesheet
 * files
 */

public class ParseStylesheet extends DefaultHandler {

    private static final String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";

    private Log log = Log.getInstance();

    private byte[] btXMLData;
    private Vector vIncludes; // xsl file list
    /**
     * Static so that the nested instances created in startElement can reach it without having it
     * passed along; it is shared by all instances in the JVM.
     */
    private static ExternalReferenceResolverInterface resolver;

    /**
     * for debugging
     */
    public static void main(String[] args) throws Exception {
	Vector vXSL = new Vector();
	// The constructor takes no resolver, so the static field is set before parsing.
	resolver = new RefResolver();
	String sXSL = "";
	sXSL += "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns='http://www.w3.org/1999/xhtml'>";
	sXSL += "	<xsl:include href = 'file:xsldata1.xml' />";
	sXSL += "	<xsl:include href = 'file:xsldata2.xml' />";
	sXSL += "	</xsl:stylesheet>";
	ParseStylesheet ph = new ParseStylesheet(sXSL.getBytes(), vXSL);
	ph.parse();
	for (int i = 0; i < vXSL.size(); i++) {
	    XSLData data = (XSLData) vXSL.elementAt(i);
	}
    }

    public ParseStylesheet(byte[] btXMLData, Vector vIncludes) {
	log.write("class ParseStylesheet: constructor:", 2);
	this.btXMLData = btXMLData;
	this.vIncludes = vIncludes;
    }

    /**
     * check whether include is not directly/indirectly included more than once
     * 
     * @param sURI
     *            xsl uri
     * @return true if stylesheet is already included
     */
    public boolean isDuplicate(String sURI) {
	log.write("class ParseStylesheet: isDuplicate:", 2);
	for (int i = 0; i < vIncludes.size(); i++) {
	    XSLData xsldata = (XSLData) vIncludes.elementAt(i);
	    if (xsldata.sURI.equals(sURI)) {
		return true;
	    }
	}
	return false;
    }

    /**
     * SAX parser
     */
    public void parse() throws SAXException {
	try {
	    log.write("class ParseStylesheet: parse: start", 2);
	    // Any failure here or during parsing is caught below and rewrapped, including a
	    // SAXException thrown from startElement, so an error found two levels deep carries the
	    // prefix once for each enclosing parse.
	    XMLReader parser = (XMLReader) Class.forName(DEFAULT_PARSER_NAME).newInstance();
	    parser.setContentHandler(this);
	    parser.setErrorHandler(this);
	    parser.setFeature("http://xml.org/sax/features/validation", false);
	    // no external entities in stylesheets
	    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    InputSource source = new InputSource(new ByteArrayInputStream(btXMLData));
	    parser.parse(source);
	} catch (Exception e) {
	    throw new SAXException("exception occured:" + e.getMessage());
	}
    }

    /**
     * Synchronized on the class because it rewrites the static resolver. Entries come out
     * depth-first: a root including A then C, with A including B, yields A, B, C.
     */
    public static synchronized Vector resolve(byte[] btXMLData, ExternalReferenceResolverInterface xslResolver) throws Exception {
	resolver = xslResolver;
	Vector v = new Vector();
	ParseStylesheet pm = new ParseStylesheet(btXMLData, v);
	pm.parse();
	return v;
    }

    public void startDocument() {
    }

    public void startElement(String namespaceURL, String localName, String rawName, Attributes attributes)
	    throws SAXException {
	// read only xsl:include or xsl:import
	if (rawName.equals("xsl:include") || rawName.equals("xsl:import")) {
	    log.write("class ParseStylesheet: startElement: include/import", 2);
	    String uri = attributes.getValue("href");

	    // throw exception if uri is already included
	    if (isDuplicate(uri)) {
		log.write("class ParseStylesheet: startElement: duplicate includes", 0);
		throw new SAXException("stylesheet already included:" + uri);
	    }

	    // load include
	    byte[] data = null;
	    try {
		log.write("class ParseStylesheet: startElement: load include", 2);
		data = Utils.readFromInputStream(resolver.resolve(new URI(uri)));
		XSLData xsl = new XSLData(uri, data);
		// Recorded before the included content is parsed, so a nested file that includes this one
		// again is caught as a duplicate.
		vIncludes.addElement(xsl);
	    } catch (Exception e) {
		log.write("class ParseStylesheet: startElement: include - Exception:" + e.getMessage(), 0);
		throw new SAXException("could not resolve uri:" + uri);
	    }
	    // parse include
	    ParseStylesheet pm = new ParseStylesheet(data, vIncludes);
	    pm.parse();
	}
    }
}

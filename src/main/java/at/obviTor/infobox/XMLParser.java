package at.obviTor.infobox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/***
* The <CODE>XMLParser</CODE> is a simple <CODE>DOMParser</CODE> wrapper.
* It enables to parse data from an <CODE>InputStream</CODE> or an <CODE>Element</CODE>.
* <p>
* Note: <BR> more than one documents can be contained by one <CODE>XMLParser</CODE> instance.
* The document is always the last parsed document.
*
*/
class XMLParser {

  /**
   * One parser is reused for every parse, so getDocument always returns the document from the most
   * recent call.
   */
  DOMParser domParser_ = new DOMParser();

  /**
   * Creates an <CODE>XMLParser</CODE>.
   *
   * @param noNamespaceSchemaLocation A hint to the parser on where to find
   *     the schema. May be null if no validation is needed.
   * @param schemaLocation A hint to the parser on where to find the schema.
   *     May be null if no validation is needed.
   */
  public XMLParser(String noNamespaceSchemaLocation,
                   String schemaLocation) throws Exception {

    // no DTD validation
    domParser_.setFeature("http://xml.org/sax/features/validation", false);
    // Parsing is set to go on after fatal errors. Even so, MyErrorHandler rethrows every warning,
    // error and fatal error, so any reported problem still aborts the parse.
    domParser_.setFeature("http://apache.org/xml/features/continue-after-fatal-error", true);
    // Namespace processing is on so parsed elements carry namespace URIs and local names.
    domParser_.setFeature("http://xml.org/sax/features/namespaces", true);
    // external entities and external DTDs are not resolved
    domParser_.setFeature("http://xml.org/sax/features/external-general-entities", false);
    domParser_.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    domParser_.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    domParser_.setErrorHandler(new MyErrorHandler());
    // A null location leaves the matching property unset.
    if (noNamespaceSchemaLocation!=null) {
      domParser_.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation",noNamespaceSchemaLocation);
    }
    if (schemaLocation!=null) {
      domParser_.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation",schemaLocation);
    }
  }

  /**
   * Parse (DOM Level 2) data from an XML <CODE>InputStream</CODE>.
   *
   * @param is Contains the DOM Level 2 data to be parsed.
   * @return a <CODE>Document</CODE> representing the parsed XML data
   * @exception java.lang.Exception if parsing fails
   */
  public Document parse(InputStream is) throws java.lang.Exception {
    InputSource inputSource = new InputSource(is);
    domParser_.parse(inputSource);
    return domParser_.getDocument();
  }

  /**
   * Parse (DOM Level 2) data from an XML <CODE>Element</CODE>.
   *
   * @param element Contains the DOM Level 2 data to be parsed.
   * @return a <CODE>Document</CODE> representing the parsed XML data
   * @exception java.lang.Exception if parsing fails
   */
  public Document parse(Element element) throws java.lang.Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    serializeElement(element, out);
    // The element is serialized and parsed again with the same parser. The result is a new
    // document, and the parser's current document changes.
    return parse(new ByteArrayInputStream(out.toByteArray()));
  }

  /**
   * Serialize (DOM Level 2) data of an XML <CODE>Element</CODE> into an
   * <CODE>OutputStream</CODE>. Warning: prefixes of nodes may not be rendered correctly!
   * If you want this method to work fully qualified longnames must have been
   * resolved correctly on the input element.
   *
   * @param element Contains the DOM Level 2 data to be serialized.
   * @param outputStream The output
   * @exception java.lang.Exception if serializing fails
   */
  public void serializeElement(Element element, OutputStream outputStream) throws java.lang.Exception {
    // set up the output format
    OutputFormat format_ = new OutputFormat();
    // With no indenting and spaces preserved, whitespace text nodes are written exactly as they
    // are. No XML declaration is written, so the output starts with the element itself.
    format_.setLineSeparator(System.getProperty("line.separator"));
    format_.setIndenting(false);
    format_.setPreserveSpace(true);
    format_.setOmitXMLDeclaration(true);
    format_.setEncoding("UTF-8");
    // The writer uses the same encoding as the output format, so the written characters and the
    // format agree.
    XMLSerializer serializer = new XMLSerializer(new OutputStreamWriter(outputStream, "UTF8"), format_);

    serializer.serialize(element);
  }

  protected class MyErrorHandler implements ErrorHandler {
    /** Warning. */
    public void warning(SAXParseException ex) throws SAXException {
      report(true,ex);
    }

    /** Error. */
    public void error(SAXParseException ex) throws SAXException {
      report(true,ex);
    }

    /** Fatal error. */
    public void fatalError(SAXParseException ex) throws SAXException {
      report(true,ex);
    }

    /**
     * Every call site here passes true. Each report therefore prints the details to standard
     * output and then rethrows.
     */
    protected void report(boolean doReport, SAXParseException ex) throws SAXException {
      if (doReport) {
        System.out.println("EM: "+ex.getMessage());
        System.out.println("PI: "+ex.getPublicId());
        System.out.println("SI: "+ex.getSystemId());
        System.out.println("LN: "+ex.getLineNumber());
        System.out.println("CN: "+ex.getColumnNumber());
        throw ex;
      }
    }
  }
} // class XMLParser

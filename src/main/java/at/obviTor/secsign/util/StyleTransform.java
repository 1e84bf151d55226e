/*
 * Renders an XML string through an XSL stylesheet supplied as a stream and returns the output
 * bytes. doTransform first parses the stylesheet into a DOM with the project's Parser and an
 * entity resolver, then builds a JAXP Transformer from that DOM, sets UTF-8 and the xml output
 * method, and transforms into a byte array. main runs it on a fixed error response and a table
 * stylesheet and writes the result to out.html.
 */
package at.obviTor.secsign.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UTFDataFormatException;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class StyleTransform {
  public StyleTransform() {
  }

  /**
   * Demo entry point; errors from the transform and from writing the file are printed by the inner
   * catch, and anything else by the outer one.
   */
  public static void main(String[] args) {

    try {
      StringBuffer sbXML = new StringBuffer();
      sbXML.append("<?xml version='1.0' encoding='UTF-8'?>");
      sbXML.append("<ErrorResponse>");
      sbXML.append("\t<code>39004</code>");
      sbXML.append("\t<Info>Die Signatur - Erstellung wurde vom Signator abgebrochen.</Info>");
      sbXML.append("</ErrorResponse>");

      StringBuffer sbXSL = new StringBuffer();
      sbXSL.append("<?xml version='1.0' encoding='UTF-8'?>");
      sbXSL.append("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns='http://www.w3.org/1999/xhtml'>");
      sbXSL.append("<xsl:output method='xml' />");
      sbXSL.append("<xsl:template match='/'>");
      sbXSL.append("<TABLE border='1'>");
      sbXSL.append("<TR><TD>code</TD><TD>Info</TD></TR>");
      sbXSL.append("<xsl:apply-templates/>");
      sbXSL.append("</TABLE>");
      sbXSL.append("</xsl:template>");
      sbXSL.append("<xsl:template match='ErrorResponse'>");
      sbXSL.append("<TR>");
      sbXSL.append("<TD><xsl:value-of select='code'/></TD>");
      sbXSL.append("<TD><xsl:value-of select='Info'/></TD>");
      sbXSL.append("</TR>");
      sbXSL.append("</xsl:template>");
      sbXSL.append("</xsl:stylesheet>");

      // getBytes uses the platform charset, which matches the declared UTF-8 here only because
      // this stylesheet is plain ASCII.
      byte[] btStylesheet = sbXSL.toString().getBytes();

      InputStream isXSL = new ByteArrayInputStream(btStylesheet);

      try {
        byte[] btHTML = doTransform(sbXML.toString(), isXSL);
        // write html to file
        OutputStream osResult = new FileOutputStream("out.html");
        osResult.write(btHTML);
        osResult.close();
      }
      catch (Exception errTransform1) {
        System.out.println("Error in transform:" + errTransform1.getMessage());
      }
    }
    catch (Exception errTemplate) {
      System.out.println("Fehler:" + errTemplate.getMessage());
    }
  }

  /**
   * This method tries to transform the xml input into the html output,
   * using the client stylesheet to style the information.
   */
  public static byte[] doTransform(String sXML, InputStream isXSL) throws TransformerException,
      SAXException, IOException {
    byte[] btResult = null;
    // The XML is read as characters through a StringReader, so its encoding declaration plays no
    // part in decoding it.
    StreamSource sourceXML = new StreamSource(new StringReader(sXML));
    DocumentImpl doc = new DocumentImpl();
    Parser parser = new Parser(false, null);

    parser.setExternalResolver(new DummyEntityResolver());
    // Parse errors propagate to the caller as SAXException or
    // IOException.
    try {
      // The stylesheet must parse before any transformer can exist; a UTF-8 decoding problem is
      // printed and then rethrown.
      parser.parse(isXSL);
    }
    catch (UTFDataFormatException ex) {
      // reported, then passed on to the caller
      System.out.println("UTFDataFormatException:" + ex.getMessage());
      throw ex;
    }

    // Valid only after parse, since it returns the tree that parse built.
    Document documentSheet = parser.getDocument();
    DOMSource sourceSheet = new DOMSource(documentSheet);

    TransformerFactory tFactory = TransformerFactory.newInstance();
    Transformer transformer = tFactory.newTransformer(sourceSheet);
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

    Properties props = new Properties();
    // The xml method set here overrides whatever method the stylesheet's xsl:output names.
    props.put(OutputKeys.METHOD, "xml");
    transformer.setOutputProperties(props);

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    StreamResult result = new StreamResult(baos);
    // Transformation errors leave as TransformerException; on success the whole output is buffered
    // in memory before being returned.
    transformer.transform(sourceXML, result);
    btResult = baos.toByteArray();
    return btResult;
  }

}

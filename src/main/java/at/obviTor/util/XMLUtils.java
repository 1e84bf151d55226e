package at.obviTor.util;

import iaik.ixsil.util.XPathUtilsImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers for DOM search, namespaces and serialization; most methods write a trace entry at
 * log level 2.
 */
public class XMLUtils {


  /** DefaultConstructor
   * 
   */
  public XMLUtils() {
 
  }
  
  /**
   * ersetzt in einem String ein bestimmtes Zeichen mit "".
   * 
   * @param s String
   * @param c das zu entfernende char
   * @return String
   */
public static String replaceCharacter(String s, char c) {
    // The search restarts at the same index because the removal shifts the next character there,
    // e.g. "a--b" with '-' gives "ab".
    int ichar = s.indexOf(c);
    while (ichar > -1) {
      s = s.substring(0, ichar) + s.substring(ichar + 1);
      ichar = s.indexOf(c, ichar);
    }
    return s;
  }
  
  /**
   * serialisiert ein Document ohne xml declaration.
   * 
   * @param doc
   *          das zu verarbeitende Document
   * @param prettyPrint
   *          ob die Ausgabe eingerueckt werden soll
   * @return byte[] serialisiertes Document
   * @throws Exception
   */
public static byte[] docToByteArray(Node doc, boolean prettyPrint) throws Exception {
    // Omits the XML declaration by default.
    return docToByteArray(doc, prettyPrint, true);
  }
  
/**
 * Serializes through the JAXP Transformer; no encoding is set, so the xml method's default UTF-8
 * applies. With prettyPrint the Apache indent-amount key gives four spaces per level.
 */
public static byte[] docToByteArray(Node doc, boolean prettyPrint, boolean omitXMLDeclaration) throws Exception {
	
	
    Log log = Log.getInstance();
    log.write("class XMLUtils: docToByteArray", 2);
    DOMSource domSource = new DOMSource(doc);
    ByteArrayOutputStream bao = new ByteArrayOutputStream();
    StreamResult sr = new StreamResult(bao);
    Transformer serializer = TransformerFactory.newInstance().newTransformer();
    Properties ep = new Properties();
    if (omitXMLDeclaration) {
      ep.put(OutputKeys.OMIT_XML_DECLARATION, "yes");
    } else {
        ep.put(OutputKeys.OMIT_XML_DECLARATION, "no");
    }
    ep.put(OutputKeys.METHOD, "xml");
    if (prettyPrint) {
      ep.put(OutputKeys.INDENT, "yes");
      ep.put("{http://xml.apache.org/xslt}indent-amount", "4");
    }
    serializer.setOutputProperties(ep);
    serializer.transform(domSource, sr);
    
    return bao.toByteArray();
  }
  
  /**
   * sucht ein Element nach Namespace abhängig von der Version.
   * 
   * @param namespace
   *          der zu verwendende Namespace
   * @param element
   *          das zu holende Element
   * @param elementstart
   *          das Elternelement
   * @return Element das Element; <code>null</code> falls das Element nicht
   *         gefunden wurde.
   */
  public static Element getElement(String namespace, String element, Document elementstart, String version) {
	  
	  
    Log log = Log.getInstance();
    log.write("class XMLUtils: getElement", 2);
    String searchNamespaceName = "";
    // The version selects the namespace bound to the prefix "xyz"; an unknown version leaves it
    // empty, and a null version throws.
    if (version.equals("sl10")) {
      searchNamespaceName = "xyz http://www.buergerkarte.at/namespaces/securitylayer/20020225#";
    }
    if (version.equals("sl11")) {
      searchNamespaceName = "xyz http://www.buergerkarte.at/namespaces/securitylayer/20020831#";
    }
    if (version.equals("sl12")) {
      searchNamespaceName = "xyz http://www.buergerkarte.at/namespaces/securitylayer/1.2#";
    }
    if (version.equals("dsig")) {
      searchNamespaceName = "xyz http://www.w3.org/2000/09/xmldsig#";
    }
    if (version.equals("pr")) {
      searchNamespaceName = "xyz http://reference.e-government.gv.at/namespace/persondata/20020228#";
    }
    
    Element retele = null;
    try {
      XPathUtilsImpl xpathutils = new XPathUtilsImpl();
      
      // The expression is namespace + "xyz:" + element, so the first argument acts as a path
      // prefix, e.g. "//" and "Foo" give "//xyz:Foo".
      xpathutils.setupContext(namespace + "xyz:" + element, elementstart.getDocumentElement(), searchNamespaceName, null);
      retele = xpathutils.selectElement(elementstart.getDocumentElement());
    } catch (Exception e) {
    	System.out.println("fehler:" + e.getMessage());
      log.write("class XMLUtils: getElement: Exception:" + e.getMessage() + ", node:" + element, 0);
      return null;
    }
    
    return retele;
  }
  
  /**
   * holt aus einer nodelist das erste Element und wirft alles Andere weg.
   * 
   * @param nodelist
   *          Nodelist die verarbeitet werden soll
   * @return Element das erste Element
   */
  public static Element getFirstElementFromNodelist(NodeList nodelist) {
    Element rele = null;
    // Skips text, comment and other non-element items; an empty list or one without elements gives
    // null.
    for (int len = 0; len < nodelist.getLength(); len++) {
      if (nodelist.item(len) instanceof Element) {
        rele = (Element) nodelist.item(len);
        break;
      }
    }
    return rele;
  }
  
  
  /**
   * holt den ersten Kindknoten, der ein Element ist.
   * 
   * @param node
   *          Node
   * @return Node
   */
  public static Node getFirstElementNode(Node node) {
    Log log = Log.getInstance();
    log.write("class XMLUtils: getFirstElementNode", 2);
    Node retnode = null;
    // Returns null when the node has no element child.
    Node myNode = node.getFirstChild();
    while (myNode != null) {
      if (myNode.getNodeType() == Node.ELEMENT_NODE) {
        retnode = myNode;
        break;
      }
      myNode = myNode.getNextSibling();
    }
    return retnode;
  } 
  
  /**
   * liest die Namespaces eines Elements und seiner Vorfahren aus.
   * 
   * @param element
   *          deren Namespaces ausgelesen werden sollen
   * @return NamespaceDeclarations[] mit den Namespaces
   */
  public static NamespaceDeclarations[] getNamespaceOfElement(Element element) {
    Log log = Log.getInstance();
    log.write("class XMLUtils: getNamespaceOfElement", 2);
    Vector<String> vcNamespaces = new Vector<String>();
    Vector<String> vcPrefixes = new Vector<String>();
    Attr attr = null;
    String sAttr = null;
    Node nc = null;
    Node pa = element;
    // alle umgebenden Elemente durchlaufen
    out : while ((pa != null) && (pa.getNodeType() == Node.ELEMENT_NODE)) {
      NamedNodeMap nmm = ((Element) pa).getAttributes();
      for (int i = 0; i < nmm.getLength(); i++) {
        attr = (Attr) nmm.item(i);
        sAttr = attr.getNodeName();
        // Names are compared case-insensitively; sPrefix keeps the full attribute name, e.g.
        // "xmlns" or "xmlns:ds".
        if (sAttr.toLowerCase().equals("xmlns")
                || sAttr.toLowerCase().startsWith("xmlns:")) {
          String sWert = attr.getValue();
          if (sWert != null) {
            vcNamespaces.addElement(sWert);
          } else {
            vcNamespaces.addElement("");
          }
          vcPrefixes.addElement(sAttr);
        }
      }

      nc = pa.getParentNode();
      // A detached element has no parent; the walk ends here.
      if (nc == null) {
        break out;
      }
      pa = nc;
    }
    // Both vectors are filled together, so index i of each belongs to the same attribute.
    NamespaceDeclarations[] namespaces = new NamespaceDeclarations[vcNamespaces.size()];
    for (int i = 0; i < vcNamespaces.size(); i++) {
      namespaces[i] = new NamespaceDeclarations();
      namespaces[i].sNamespace = vcNamespaces.elementAt(i);
      namespaces[i].sPrefix = vcPrefixes.elementAt(i);
    }
    return namespaces;
  }
  
  /**
   * liest die Namespaces eines Elements aus.
   * 
   * @param element
   *          Element das verarbeitet werden soll
   * @return NamespaceDeclarations[] mit den Namespace-Informationen
   */
  public static NamespaceDeclarations[] getNamespaceOfElement1(Element element) {
    // Looks at this element only and takes prefixed declarations only; a default xmlns is skipped.
    // The prefix is the local name, e.g. "ds" for xmlns:ds, or "" when the node has no local name,
    // as with DOM Level 1 nodes.
    Vector<String> vcNamespaces = new Vector<String>();
    Vector<String> vcPrefixes = new Vector<String>();
    NamedNodeMap nmm = element.getAttributes();
    Attr attr = null;
    String sAttr = null;
    for (int i = 0; i < nmm.getLength(); i++) {
      attr = (Attr) nmm.item(i);
      sAttr = attr.getNodeName();
      if (sAttr.toLowerCase().startsWith("xmlns:")) {
        String sWert = attr.getValue();
        String sLocal = attr.getLocalName();
        if (sWert != null) {
          vcNamespaces.addElement(sWert);
        } else {
          vcNamespaces.addElement("");
        }
        if (sLocal != null) {
          vcPrefixes.addElement(sLocal);
        } else {
          vcPrefixes.addElement("");
        }
      }
    }
    NamespaceDeclarations[] namespaces = new NamespaceDeclarations[vcNamespaces.size()];
    for (int i = 0; i < vcNamespaces.size(); i++) {
      namespaces[i] = new NamespaceDeclarations();
      namespaces[i].sNamespace = vcNamespaces.elementAt(i);
      namespaces[i].sPrefix = vcPrefixes.elementAt(i);
    }
    return namespaces;
  }
  
  /**
   * holt den naechsten Nachbarknoten, der ein Element ist.
   * 
   * @param node
   *          Node der verarbeitet werden soll
   * @return Node das naechste Element
   */
  public static Node getNextSiblingElement(Node node) {
    Log log = Log.getInstance();
    log.write("class XMLUtils: getNextSiblingElement", 2);
    Node retnode = null;
    Node myNode = node.getNextSibling();
    while (myNode != null) {
      if (myNode.getNodeType() == Node.ELEMENT_NODE) {
        retnode = myNode;
        break;
      }
      myNode = myNode.getNextSibling();
    }
    return retnode;
  }
  
  /**
   * uerberprueft ob ein Element nur aus Character Data, also aus Text besteht.
   * 
   * @param str
   *          Element das untersucht werden soll
   * @return boolean ob das Element nur aus Characterdata besteht
   */
  public static boolean hasCharacterData(Element str) {
    // An element without children counts as text only; comments, CDATA sections and child elements
    // make the result false.
    boolean has = true;
    NodeList nl = str.getChildNodes();
    for (int e = 0; e < nl.getLength(); e++) {
      if (nl.item(e).getNodeType() != Node.TEXT_NODE) {
        has = false;
        break;
      }
    }
    return has;
  }
  
  /**
   * parst und liefert das Protokollsachema einer URI.
   * 
   * @param uriRef
   *          Zu durchsuchende URI
   * @param position
   *          ab welcher Position gesuch werden soll
   * @param schar
   *          String mit den im Schema erlaubten Zeichen
   * @return String den Protokollname
   */
  public static String parseScheme(String uriRef, int position, String schar) {
    String sL = String.valueOf(schar) + "%";
    int endlos = position;
    // while not end
    while ((endlos < uriRef.length())
            && (sL.indexOf(uriRef.charAt(endlos)) != -1)) {
      endlos = endlos + 1;
    }
    return uriRef.substring(position, endlos);
  }
  
  /**
   * Replaces all occurrences of <code>search</code> in <code>text</code> with
   * <code>replace</code>.
   * 
   * <p>
   * The method does not perform replacements recursively.
   * </p>
   * 
   * @param text
   *          Original text
   * @param search
   *          a non-empty string whose occurrences are replaced
   * @param replace
   *          the replacement string
   * @return the String with replaced occurrences of search String
   * @exception IllegalArgumentException
   *              search does not contain any characters
   */
  public static String replace(String text, String search, String replace)
  {
        Log log = Log.getInstance();
        log.write("class XMLUtils: replace", 2);
    // An empty search would match at every position and the loop below would never advance.
    int slen = search.length();
    if (slen == 0) {
        throw new IllegalArgumentException("String to be replaced must not "
      + "be empty");
    }

    int idx = text.indexOf(search);
    if (idx == -1) {
        return text;
    }
    StringBuffer buffer;
    // A replacement at least as long as the search makes the result no shorter than text, so the
    // buffer is presized; identical strings return text unchanged.
    if (replace.length() >= slen) {
      if (search.equals(replace)) {
        return text;
      }
      else {
              buffer = new StringBuffer(text.length());
      }
    }
    else {
      buffer = new StringBuffer();
    }

    char[] input = text.toCharArray();
    int pos = 0;
    while (idx != -1)
    {
        buffer.append(input, pos, idx - pos);
        buffer.append(replace);
        // Searching resumes behind the match in the original text, so inserted text is never
        // rescanned, e.g. "a" to "aa" in "aa" gives "aaaa".
        pos = idx + slen;
        idx = text.indexOf(search, pos);
    }
    buffer.append(input, pos, input.length - pos);

    return buffer.toString();
  }
  
  /**
   * holt den Inhalt einer URI.
   * 
   * @param input
   *          String die URI
   * @return byte[] der Inhalt der URI
   * @throws IOException
   */
public static byte[] resolveURI(String input) throws IOException {
    
	
    Log log = Log.getInstance();
    log.write("class XMLUtils: resolveURI", 2);
    InputStream is = null;
    // Accepts any scheme java.net.URL can open; a malformed URI throws MalformedURLException.
    URL url = new URL(input);
    is = url.openStream();
    byte[] content = new byte[500];
    int read = 0;
    ByteArrayOutputStream rfaos = new ByteArrayOutputStream();
    // Reads in 500-byte chunks until end of stream; a read of 0 bytes adds nothing.
    try {
    do {
      read = is.read(content);
      
      if (read > 0) {
        rfaos.write(content, 0, read);
      }

    } while (read != -1);
    } finally {
      is.close();
    }
    
    
    return rfaos.toByteArray();
  }
  
  /**
   * sucht nach einem Element in einem Node.
   * 
   * @param node
   *          XPath-Ausdruck fuer das gesuchte Element
   * @param searchroot
   *          Node in dem gesucht werden soll
   * @return Element das Element, <code>null</code> wenn es nicht gefunden
   *         wurde.
   * @throws TransformerException
   */
  public static Element searchElement(String node, Node searchroot) throws TransformerException {
    Log log = Log.getInstance();
    log.write("class XMLUtils: searchElement", 2);
    Element retele = null;
    // Takes only the first node of the XPath result; no match, a non-element first node or an
    // XPath error all give null.
    XPathHelper lxpath = new XPathHelper();
    try {
      NodeList retnode = lxpath.processXPath(node, searchroot);
      retele = (Element) retnode.item(0);
    } catch (Exception e) {
      log.write("class XMLUtils: searchElement: Exception:" + e.getMessage()
              + ", node:" + node, 0);
      return null;
    }
    return retele;
  }
  
  /**
   * sucht alle Elemente in einem Element.
   * 
   * @param node
   *          XPath-Ausdruck fuer die gesuchten Elemente
   * @param searchroot
   *          Node in dem gesucht werden soll
   * @return NodeList die gefundenen Elemente
   * @throws TransformerException
   */
  public static NodeList searchMultipleElements(String node, Node searchroot) throws TransformerException {
    Log log = Log.getInstance();
    // XPath errors propagate to the caller here, and the list may hold non-element nodes.
    log.write("class XMLUtils: searchElement", 2);
    NodeList nlBKElements = null;
    XPathHelper lxpath = new XPathHelper();
    NodeList retnode = lxpath.processXPath(node, searchroot);
    nlBKElements = retnode;
    return nlBKElements;
  }
  
  /**
   * serialisiert ein Document mittels PrettyPrinting.
   * 
   * @param doc
   *          das zu serilaisierende Document
   * @param osInput
   *          das Ziel in das das doc geschrieben werden soll
   */
  public static void serialize(Document doc, OutputStream osInput) {
    Log log = Log.getInstance();
    log.write("class XMLUtils: serialize", 2);
    try {
      // Indented output with CRLF line ends, UTF-8 and no declaration; a failure is reported only
      // in the log.
      OutputFormat format = new OutputFormat();

      format.setIndenting(true);

      format.setOmitXMLDeclaration(true);

      format.setEncoding("UTF-8");
      format.setMethod("text/xml");
      format.setPreserveSpace(true);
      format.setLineSeparator("\r\n");

      XMLSerializer serializer = new XMLSerializer(osInput, format);

      serializer.serialize(doc);
    } catch (Exception e) {
      log.write("class XMLUtils: serialize: Exception:" + e.getMessage(),
              0);
    }
  }
  
  /**
   * serialisiert ein Element in einen OutputStream.
   * 
   * @param element
   *          das zu serialisierende Element
   * @param outputstream
   *          das Ouputstream in das geschrieben werden soll
   * @param PrettyPrinting
   *          <code> true</code>mit PrettyPrinting (nur fuer die GUI)
   *          <code> false</code> ohne PrettyPrinting(fuer Manifest) 
   */
public static void serializeElement(Element element, OutputStream outputstream, boolean prettyprinting) throws Exception {
    Log log = Log.getInstance();
    log.write("class XMLUtils: serializeElement", 2);
    // Without prettyprinting there is no indenting, which keeps the bytes free of added
    // whitespace.
    OutputFormat outformat = new OutputFormat();
    outformat.setLineSeparator("\r\n");
    outformat.setIndenting(false);
    outformat.setPreserveSpace(true);
    outformat.setOmitXMLDeclaration(true);
    outformat.setEncoding("UTF-8");
    outformat.setMethod("xml");
    if (prettyprinting == true) {
      outformat.setIndenting(true);
      outformat.setIndent(4);
    }
    
    // The stream is wrapped in a UTF-8 writer; "UTF8" is the Java alias of that charset.
    XMLSerializer serialize = new XMLSerializer(new OutputStreamWriter(outputstream,"UTF8"), outformat);
    serialize.serialize(element);
  }

  /**
   * serialisiert die Infobox ohne PrettyPrinting.
   * 
   * @param doc
   *          das zu serialisierende Document
   * @param output
   *          der OutputStream welcher die Ausgabe erhaelt
   */
  public static void serializeInfobox(Document doc, OutputStream output) {
    Log log = Log.getInstance();
    log.write("class XMLUtils: serialize", 2);
    try {
      // Like serialize, but without indenting and without the CRLF line separator.
      OutputFormat format = new OutputFormat();

      format.setIndenting(false);

      format.setOmitXMLDeclaration(true);

      format.setEncoding("UTF-8");
      format.setMethod("text/xml");
      format.setPreserveSpace(true);

      XMLSerializer serializer = new XMLSerializer(output, format);

      serializer.serialize(doc);
    } catch (Exception e) {
      log.write("class XMLUtils: serialize: Exception:" + e.getMessage(),
              0);
    }
  }
  
  /**
   * serialisiert das uebergebene Element. Return enthaelt kein Prettyprinting
   * (setIndenting(false)) und die xml declaration wird auch weggelassen.
   * 
   * @param element
   *          Element, das serialisiert werden soll.
   * @return byte[] Content des Elements
   * @exception Exception Exception
   */
  public static byte[] serializeXMLContent(Element element) throws Exception {
    Log log = Log.getInstance();
    log.write("class XMLUtils: serializeXMLContent", 2);
    ByteArrayOutputStream ba = new ByteArrayOutputStream();
    // Serializes with the default output method, no indenting and no declaration.
    OutputFormat outformat = new OutputFormat();
    outformat.setIndenting(false);
    outformat.setPreserveSpace(true);
    outformat.setOmitXMLDeclaration(true);
    outformat.setEncoding("UTF-8");
    XMLSerializer serialize = new XMLSerializer(ba, outformat);
    serialize.serialize(element);
    return ba.toByteArray();
  }
  
  /**
   * setzt einen neuen XPath-Namespace-Context.
   * 
   * @param element
   *          Element, auf den der Namespace-Context gesetzt werden soll.
   * @param prefix
   *          Prefix, fuer den der Namespace-Context gesetzt werden soll.
   * @param namespace
   *          bestimmt zu welchem Namespace das nun gesetzte Element gehoert.
   */
  public static void setXPathNamespaceContext(Element element, String prefix,
          String namespace) {
    Log log = Log.getInstance();
    log.write("class XMLUtils: setXPathNamespaceContext", 2);
    // Accepts "" or "xmlns" for the default namespace, and "ds" or "xmlns:ds" for the prefix ds; a
    // null prefix throws.
    if (prefix.length() == 0) {
      element.setAttribute("xmlns", namespace);
    } else {
      if (prefix.equals("xmlns")) {
        element.setAttribute("xmlns", namespace);
      } else {
        if (prefix.startsWith("xmlns:")) {
          String ps = prefix.substring("xmlns:".length());
          element.setAttribute("xmlns:" + ps, namespace);
        } else {
          element.setAttribute("xmlns:" + prefix, namespace);
        }
      }
    }
  }

}

package at.obviTor.secsign.viewer;

import at.obviTor.exceptions.UnknownImageFormatException;
import at.obviTor.exceptions.ValidationException;
import at.obviTor.secsign.util.DummyEntityResolver;
import at.obviTor.secsign.util.MyErrorHandler;
import at.obviTor.secsign.util.Parser;
import at.obviTor.util.Log;
import at.obviTor.util.XMLUtils;

import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * the html processing is done within this class
 */
public class SecureHTMLProcessor {

    private static final String XHTML_SCHEMA = "/config/schemas/xhtml.xsd";
    private Log log = Log.getInstance();
    private SecureImageContainer secureImageContainer;
    private String sHTMLCode;
    private int iProtocolVersion;

    /**
     * constructor
     * @param sHTMLCode html code to process
     * @param iProtocolVersion protocol version to fulfil
     */
    public SecureHTMLProcessor(String sHTMLCode, int iProtocolVersion) {
        this.sHTMLCode = sHTMLCode;
        this.iProtocolVersion = iProtocolVersion;
        secureImageContainer = new SecureImageContainer();
    }

    /**
     * constructor
     * @param htmlCode html code to process
     */
    public SecureHTMLProcessor(String htmlCode) {
        // The default protocol version 2 is not 3, so validate() applies the sl11 rules: no
        // comments, xhtml.xsd, and the color check.
        this(htmlCode, 2);
    }

    /**
     * parses the html code and extracts image tags
     */
    public void analyseHTML() throws UnknownImageFormatException {
        // the image tags are registered into the SecureImageContainer
        log.write("class SecureHTMLProcessor: analyseHTML: start", 2);

        // The name starts after the first ' src="' of the tag, whatever attributes (e.g. the
        // required alt) precede it.
        String sImgTagBegin = "<img ";
        // The name runs up to the next double quote. Without one, indexOf returns -1 and substring
        // throws StringIndexOutOfBoundsException. Only lowercase tags are found.
        String sImgTagEnd = "\"";
        // search tag
        // start with start point 0
        int iSearchPoint = 0;
        // as long as tag is found
        while (sHTMLCode.indexOf(sImgTagBegin, iSearchPoint) > 0) {
            // extract fileName
            // search begin of fileName
            int iSrcPoint = sHTMLCode.indexOf(" src=", sHTMLCode.indexOf(sImgTagBegin, iSearchPoint));
            if (iSrcPoint < 0) {
                break;
            }
            iSearchPoint = iSrcPoint + 6;
            // search end of fileName and substring fileName
            String sImgFileName = sHTMLCode.substring(iSearchPoint, sHTMLCode.indexOf(sImgTagEnd, iSearchPoint));
            // The container keeps one entry per image source, so a file referenced twice is
            // registered once.
            ImgTag it = ImgTag.getInstance(sImgFileName);
            // register new tag
            secureImageContainer.addImage(it);
            log.write("class SecureHTMLProcessor: analyseHTML: picture " + sImgFileName + " found", 2);
        }
        log.write("class SecureHTMLProcessor: analyseHTML: " + secureImageContainer.getImageCount() + " picture registered", 2);
        log.write("class SecureHTMLProcessor: analyseHTML: end", 2);
    }

    /**
     * returns true when pictures are embedded into the signature content
     */
    public boolean containsImages() {
        // This is only meaningful after analyseHTML(), because the container starts empty.
        return secureImageContainer.getImageCount() > 0;
    }

    /**
     * returns the SecureImageContainer
     */
    public SecureImageContainer getSecureImageContainer() {
        log.write("class SecureHTMLProcessor: getSecureImageContainer: ", 2);
        return secureImageContainer;
    }

    /**
     * parses and validates the html code
     */
    public void validate() throws ValidationException {
        try {
            log.write("class SecureHTMLProcessor: validate: text/html - getDocument", 2);
            // Parsing runs first on both protocol paths, so content that is not well formed fails
            // before any other rule is checked.
            Document htmlDoc = getDocument(sHTMLCode);
            log.write("class SecureHTMLProcessor: validate: after getDocument", 2);

            // Every version other than 3 falls back to the sl11 rules.
            if (iProtocolVersion != 3) {
                // sl11 html

                // validation of comments - comments are not allowed
                if (sHTMLCode.indexOf("<!--") >= 0) {
                    // The check runs on the raw text, so "<!--" anywhere rejects the content, even
                    // inside an attribute value or CDATA.
                    log.write("class SecureHTMLProcessor: validate: found comments in html - content", 0);
                    throw new ValidationException("an error occured during html content validation, found comments in html - content");
                }

                // Schema validation runs before the color check, so color pairs are only examined
                // in schema-valid content.
                log.write("class SecureHTMLProcessor: validate: before schemaValidateXHTML", 2);
                // validation of html - code against sl htmlSchema
                schemaValidateXHTML(htmlDoc);
                log.write("class SecureHTMLProcessor: validate: after schemaValidateXHTML", 2);

                // validation of colors - the color and bgcolor must guarantee that the text is readable
                xhtmlValidateColors(sHTMLCode);
                log.write("class SecureHTMLProcessor: validate: after xhtmlValidateColors", 2);

            } else {
                log.write("class SecureHTMLProcessor: validate: before schemaValidateXHTML_SL12", 2);
                // sl12 schema validation, internal css verification also necessary
                schemaValidateXHTML_SL12(htmlDoc);
                log.write("class SecureHTMLProcessor: validate: after schemaValidateXHTML_SL12", 2);

                // internal css verification
                // get style element
                Element styleElement = null;
                // The same XPath instance is reused below for the attribute query once its context
                // is set up again.
                XPathUtilsInterface xpui = XPathUtilsInterface.getInstance();
                try {
                    // Errors from the style lookup are swallowed, and styleElement then stays
                    // null, so the CSS check is skipped rather than failing validation.
                    xpui.setupContext("//xhtml:style", htmlDoc.getDocumentElement(), "xhtml http://www.w3.org/1999/xhtml", null);
                    styleElement = xpui.selectElement(htmlDoc.getDocumentElement());
                } catch (Exception e) {
                }
                log.write("class SecureHTMLProcessor: validate: after selectElement", 2);

                // A missing or empty style element passes, and only non-empty style text goes
                // through CssVerification.
                if (styleElement != null) {
                    log.write("class SecureHTMLProcessor: validate: found Style element", 2);
                    String css = DOMUtils.getCharacterData(styleElement);
                    if ((css != null) && (css.length() > 0)) {
                        log.write("class SecureHTMLProcessor: validate: stylesheet available", 2);
                        if (!new CssVerification(css).readCSS()) {
                            log.write("class SecureHTMLProcessor: validate: stylesheet invalid:" + css, 0);
                            throw new ValidationException("an error occured during html content validation, stylesheet invalid");
                        }
                    }
                }

                // attribute verification
                // no script attributes are allowed
                log.write("class SecureHTMLProcessor: validate: vor setupContext", 2);

                // Setting up the context again replaces the style query. No namespace map is
                // needed because //@* selects attributes of every element in any namespace.
                xpui.setupContext("//@*", htmlDoc.getDocumentElement(), null, null);

                log.write("class SecureHTMLProcessor: validate: vor selectNodeSet", 2);

                NodeList al = xpui.selectNodeSet(htmlDoc.getDocumentElement());

                log.write("class SecureHTMLProcessor: validate: nach selectNodeSet", 2);

                for (int i = 0; i < al.getLength(); i++) {
                    // Only attribute nodes are inspected, and null or empty values pass.
                    if (al.item(i) instanceof Attr) {
                        String s = al.item(i).getNodeValue();
                        if ((s != null) && (s.length() > 0)) {
                            // The value is lowercased, so "JavaScript:" and "VBScript:" are
                            // rejected too. Only the start of the value is tested.
                            String sLower = s.trim().toLowerCase();
                            if (sLower.startsWith("javascript:") || sLower.startsWith("vbscript:")) {
                                throw new ValidationException("an error occured during html content validation, found script attributes");
                            }
                        }
                    }
                }
            }

        } catch (ValidationException ve) {
            // A ValidationException is rethrown unchanged, so the generic catch below does not
            // wrap it a second time.
            log.write("class SecureHTMLProcessor: validate: ValidationException:" + ve.getMessage(), 0);
            throw ve;
        } catch (Exception e) {
            // Every other failure, including parser and XPath errors, becomes a
            // ValidationException that carries the original message.
            log.write("class SecureHTMLProcessor: validate: Exception:" + e.getMessage(), 0);
            throw new ValidationException("an error occured during html content validation, Exception:" + e.getMessage());
        }
    }

    /** parses html code
     *
     *  @param  sHTMLCode   string containing the html code to be parsed
     *  @return the document node of the parsed html code
     *  @exception  Exception   catch-all exception
     */
    private Document getDocument(String sHTMLCode) throws Exception {


        Log log = Log.getInstance();
        log.write("class SecureHTMLProcessor: getDocument: start", 2);

        Document dDocument = null;
        new DocumentImpl();

        Parser p = new Parser(false, null);

        /* let the parser not resolve external dtds */
        p.setExternalResolver(new DummyEntityResolver());
        // The HTML string is parsed without DTD validation, and external DTDs go to
        // DummyEntityResolver.
        p.parse(sHTMLCode);
        dDocument = p.getDocument();

        log.write("class SecureHTMLProcessor: getDocument: end", 2);
        return dDocument;
    }

    /* checks if the given document is schema valid against the xhtml.xsd schema
    (which lies in config/schemas below the working directory)
    @param doc	document of the xml-file
     */
    private void schemaValidateXHTML(Document doc) throws Exception {

        Log log = Log.getInstance();
        log.write("class SecureHTMLProcessor: schemaValidateXHTML: start", 2);

        /* copy the document element into a new document */
        Document copyDoc = new DocumentImpl();
        // The deep import works on a copy, so the namespace and schema attributes added below
        // never touch the caller's document.
        Node n = copyDoc.importNode(doc.getDocumentElement(), true);
        copyDoc.appendChild((Element) n);

        /* path to the schemas */
        String schemaDir = (System.getProperty("user.dir")).replace('\\', '/');

        // The schema is loaded as a file relative to the working directory. Backslashes are turned
        // into slashes so the URL also works for Windows paths, e.g. "C:\app" gives
        // "file:C:/app/config/schemas/xhtml.xsd".
        String targetNamespace = "file:" + schemaDir + XHTML_SCHEMA;

        /* detach the copied element from the new document by replacing it with a placeholder,
        the detached element gets the namespace and schema location attributes */
        Element doc_el = copyDoc.getDocumentElement();
        Node oldnode = doc_el.getParentNode();
        // replaceChild returns the removed element, which is now detached. It is the one that
        // receives the attributes and is serialized on its own.
        Element elem = (Element) oldnode.replaceChild(copyDoc.createElementNS("namespace", "name"), doc_el);
        Attr attr_xmlns = copyDoc.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns");
        attr_xmlns.setNodeValue("http://www.w3.org/1999/xhtml");
        Attr attr_xmlxsi = copyDoc.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi");
        attr_xmlxsi.setNodeValue("http://www.w3.org/2001/XMLSchema-instance");
        Attr attr_xsi = copyDoc.createAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:schemaLocation");
        // schemaLocation pairs the XHTML namespace with the schema file, which makes the parser
        // validate the root against xhtml.xsd.
        attr_xsi.setNodeValue("http://www.w3.org/1999/xhtml " + targetNamespace);
        elem.setAttributeNode(attr_xmlns);
        elem.setAttributeNode(attr_xmlxsi);
        elem.setAttributeNode(attr_xsi);

        // serialize element
        ByteArrayOutputStream docBOS = new ByteArrayOutputStream();
        // Serializing and reparsing is needed because validation happens only while parsing, not
        // on an existing DOM.
        serializeElement(elem, docBOS);

        // Validation, schema validation and namespace awareness must all be on, otherwise the
        // schemaLocation hint is ignored. Continuing after fatal errors lets the error handler see
        // every error.
        DOMParser parser = new DOMParser();

        // validate explicitly against schema
        parser.setFeature("http://xml.org/sax/features/validation", true);
        // continue after fatal xerces-error
        parser.setFeature("http://apache.org/xml/features/continue-after-fatal-error", true);
        // strings are checked with namespace awarennes
        parser.setFeature("http://xml.org/sax/features/namespaces", true);
        // validate against schema
        parser.setFeature("http://apache.org/xml/features/validation/schema", true);
        // propagate input errors to Error Handler methods
        parser.setErrorHandler(new MyErrorHandler());
        // include ignorable white space into DOM document
        parser.setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace", true);

        parser.setEntityResolver(new MyResolver());

        // The parse is run only for its validation effect, and the resulting document below is
        // discarded.
        parser.parse(new InputSource(new ByteArrayInputStream(docBOS.toByteArray())));

        parser.getDocument();

        log.write("class SecureHTMLProcessor: schemaValidateXHTML: end", 2);

    }

    /* checks if the given document is schema valid against the slxhtml-main.xsd schema
    (supplied by the ViewerSchemaResolver)
     */
    private void schemaValidateXHTML_SL12(Document doc) throws Exception {

        Log log = Log.getInstance();
        log.write("class SecureHTMLProcessor: schemaValidateXHTML_SL12: start", 2);


        /* copy the document element into a new document */
        Document copyDoc = new DocumentImpl();
        Node n = copyDoc.importNode(doc.getDocumentElement(), true);
        copyDoc.appendChild((Element) n);

        /* relative Path to the schemas */
        URI targetNamespace = new URI("./slxhtml-main.xsd");

        /* detach the copied element from the new document by replacing it with a placeholder,
        the detached element gets the namespace and schema location attributes */
        Element doc_el = copyDoc.getDocumentElement();
        Node oldnode = doc_el.getParentNode();
        Element elem = (Element) oldnode.replaceChild(copyDoc.createElementNS("namespace", "name"), doc_el);
        Attr attr_xmlns = copyDoc.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns");
        attr_xmlns.setNodeValue("http://www.w3.org/1999/xhtml");
        Attr attr_xmlxsi = copyDoc.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi");
        attr_xmlxsi.setNodeValue("http://www.w3.org/2001/XMLSchema-instance");
        Attr attr_xsi = copyDoc.createAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:schemaLocation");
        // The relative location is never read from disk. ViewerSchemaResolver matches
        // "slxhtml-main" in the system id and supplies the schema from ViewerSchemas.
        attr_xsi.setNodeValue("http://www.w3.org/1999/xhtml " + targetNamespace.toString());
        elem.setAttributeNode(attr_xmlns);
        elem.setAttributeNode(attr_xmlxsi);
        elem.setAttributeNode(attr_xsi);

        // serialize element
        byte[] theBytes = XMLUtils.serializeXMLContent(elem);

        // The parser settings match schemaValidateXHTML. Only the schema location and the resolver
        // differ.
        DOMParser parser = new DOMParser();

        // validate explicitly against schema
        parser.setFeature("http://xml.org/sax/features/validation", true);
        // validate against schema
        parser.setFeature("http://apache.org/xml/features/validation/schema", true);
        // continue after fatal xerces-error
        parser.setFeature("http://apache.org/xml/features/continue-after-fatal-error", true);
        // strings are checked with namespace awarennes
        parser.setFeature("http://xml.org/sax/features/namespaces", true);
        // propagate input errors to Error Handler methods
        parser.setErrorHandler(new MyErrorHandler());
        // include ignorable white space into DOM document
        parser.setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace", true);

        // Every schema the main schema includes must also be known to this resolver, or it
        // resolves to empty text.
        parser.setEntityResolver(new ViewerSchemaResolver());

        parser.parse(new InputSource(new ByteArrayInputStream(theBytes)));
        parser.getDocument();
        log.write("class SecureHTMLProcessor: schemaValidateXHTML_SL12: end", 2);
    }

    /** serializes an element to the given output stream
     *  @param elem     element to serialize
     *  @param fileOS   output stream for serialization, e.g. file or byte array output stream
     *  @exception  Exception   catch-all exception
     */
    private void serializeElement(Element elem, OutputStream fileOS) throws Exception {

        Log log = Log.getInstance();
        log.write("class SecureHTMLProcessor: serializeElement: start", 2);

        OutputFormat foa = new OutputFormat();
        foa.setLineSeparator(System.getProperty("line.separator"));
        // No indenting and preserved space keep text content byte for byte, so
        // whitespace-sensitive schema rules see the original text.
        foa.setIndenting(false);
        foa.setPreserveSpace(true);
        // The declaration is omitted. The writer below uses the same UTF8 encoding given to the
        // format, and the two must agree.
        foa.setOmitXMLDeclaration(true);
        foa.setEncoding("UTF-8");
        XMLSerializer serializer = new XMLSerializer(new OutputStreamWriter(fileOS, "UTF8"), foa);
        serializer.serialize(elem);

        log.write("class SecureHTMLProcessor: serializeElement: end", 2);
    }

    /**
     * check for readability: color and background color
     */
    private void xhtmlValidateColors(String content) throws Exception {
        log.write("class SecureHTMLProcessor: xhtmlValidateColors: start", 2);
        // ColorParser works on the raw HTML text, not the DOM. An invalid color/bgcolor pair fails
        // the whole validation.
        if (!(new ColorParser(content).isValid())) {
            log.write("class SecureHTMLProcessor: xhtmlValidateColors: not valid", 0);
            throw new ValidationException("an error occured during color validation, invalid color/bgcolor pair.");
        }
        log.write("class SecureHTMLProcessor: xhtmlValidateColors: end", 2);
    }

}

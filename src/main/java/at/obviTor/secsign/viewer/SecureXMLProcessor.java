package at.obviTor.secsign.viewer;

import at.obviTor.exceptions.ValidationException;
import at.obviTor.secsign.util.DummyEntityResolver;
import at.obviTor.secsign.util.Parser;
import at.obviTor.util.Log;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;

/**
 * the xml processing is done within this class
 */
public class SecureXMLProcessor {

    private Log log = Log.getInstance();
    private String sXMLCode;

    /**
     * constructor
     * @param xmlCode xml code to process
     */
    public SecureXMLProcessor(String xmlCode) {
        sXMLCode = xmlCode;
    }

    /**
     * parses and validates the xml code
     */
    public void validate() throws ValidationException {
        log.write("class SecureXMLProcessor: validateXML: text/xml - getDocument", 2);

        try {
            // Only well-formedness is checked here. No schema is applied, and the parsed document
            // is discarded.
            getDocument(sXMLCode);
        } catch (ValidationException ve) {
            // A ValidationException passes through unlogged and unwrapped. Only other exceptions
            // are logged and wrapped below.
            throw ve;
        } catch (Exception e) {
            log.write("class SecureXMLProcessor: validateXML: Exception:" + e.getMessage(), 0);
            throw new ValidationException("an error occured during xml content validation, Exception:" + e.getMessage());
        }

        log.write("class SecureXMLProcessor: validateXML: after getDocument", 2);
    }

    /** parses xml code
     *
     *  @param  sXMLCode   string containing the xml code to be parsed
     *  @return the document node of the parsed xml code
     *  @exception  Exception   catch-all exception
     */
    private Document getDocument(String sXMLCode) throws Exception {

        Log log = Log.getInstance();
        log.write("class SecureXMLProcessor: getDocument: start", 2);

        Document dDocument = null;
        new DocumentImpl();

        // The XML is parsed without DTD validation, and external DTDs go to DummyEntityResolver.
        Parser p = new Parser(false, null);

        /* let the parser not resolve external dtds */
        p.setExternalResolver(new DummyEntityResolver());
        p.parse(sXMLCode);
        dDocument = p.getDocument();

        log.write("class SecureXMLProcessor: getDocument: end", 2);
        return dDocument;
    }
}

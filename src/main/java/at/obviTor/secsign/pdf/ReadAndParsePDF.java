package at.obviTor.secsign.pdf;

import at.obviTor.util.Log;

import com.itextpdf.text.pdf.PdfReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class encapsulates the parsing of PDF documents. It parses pdf documents and retrieves all its metadata objects
 * (if metadata available). Then these metadata object is parsed for the <code>PDFA Identifier</code> which will
 * indicate whether the pdf document is a PDF/A compliant pdf document or not.
 */
public class ReadAndParsePDF {
    private Log log = Log.getInstance();

    /**
     * Constructor
     */
    public ReadAndParsePDF() {
        log.write("class ReadAndParsePDF: constructor:", 2);
    }

    /**
     * This method executes the parsing of the PDF file.
     *
     * @param pdfDocument
     *            pdf document to parse
     *
     * @return boolean flag (true = PDF/A compiant; false = NOT PDF/A compiant)
     */
    public boolean startPDFParsing(byte[] pdfDocument) {
        log.write("class ReadAndParsePDF: startPDFParsing:", 2);

        // Trivial: if some exception occurs, than we assume at least that the
        // pdf document is not PDF/A compliant
        try {
            // for this document we need the so called metadata object which is
            // stored within the pdf document
            PdfReader pdfreader = new PdfReader(pdfDocument, null);
            // Opened with no owner password. The returned bytes are the document's XMP metadata
            // stream, or null when the document carries none.
            byte[] metaDataInformation = pdfreader.getMetadata();
            log.write("class ReadAndParsePDF: after getMetadata:", 2);

            if (metaDataInformation == null) {
                log.write("class ReadAndParsePDF: no Metadata found:", 2);
                return false; // no metadata so we assume it IS NOT PDF/A compliant
            }

            log.write("class ReadAndParsePDF: before parsePDFMetadata:", 2);
            return parsePDFMetadata(metaDataInformation); // find the PDFA identifier; if so, true else false
        }
        catch (Exception e) {
            // Any failure, such as an unreadable PDF or malformed XMP, is reported as not PDF/A
            // instead of being passed to the caller.
            log.write("class ReadAndParsePDF: startPDFParsing: Exception:"
                    + e.getMessage(), 0);
            return false;
        }
    }

    /**
     * This method parses the <code>metadata object</code> from a pdf document for the PDF/A identifier. If metadata is
     * available and there is present an <code>pdfaid</code> identifier the pdf document is PDF/A compliant.
     *
     * @param metaData
     *            metadata object - may contain the PDF/A identifier
     *
     * @return boolean flag (true = PDF/A identifier present; false = no pdf/a identifier present)
     *
     * @throws org.xml.sax.SAXException
     *             if there is an SAXException
     * @throws java.io.IOException
     *             if there is an IOException
     * @throws javax.xml.parsers.ParserConfigurationException
     *             if there is a ParserConfigurationException
     */
    public boolean parsePDFMetadata(byte[] metaData)
            throws ParserConfigurationException, SAXException, IOException {
        log.write("class ReadAndParsePDF: parsePDFMetadata:", 2);

        DefaultHandlerImpl defaultHandler = new DefaultHandlerImpl();
        // A default factory is not namespace-aware, so the handler sees prefixed qualified names
        // such as "pdfaid:part" and not namespace URIs.
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        SAXParser saxParser;
        saxParser = saxParserFactory.newSAXParser();
        if (metaData == null)
            return false;

        ByteArrayInputStream bais = new ByteArrayInputStream(metaData);
        // Passing the handler to parse also makes it the entity resolver, so its resolveEntity
        // override decides what external entities read.
        saxParser.parse(bais, defaultHandler);

        // check if the pdf document is a PDF/A compliant pdf document
        if (defaultHandler.isPDFA())
            return true;
        else
            return false;
    }

    /**
     * This class overrides the <code>DefaultHandler</code> class in order to implement the <code>startElement</code>,
     * <code>endElement</code> and the <code>characters</code> methods. These methods will provide a very simple parsing
     * capability in order to find the PDF/A identifier.
     */
    class DefaultHandlerImpl extends DefaultHandler {
        /**
         * Latches: once a complete description sets it, later descriptions never clear it. One
         * matching rdf:Description anywhere in the metadata is enough.
         */
        private boolean bPDFA = false;
        private boolean bRdf_Descr = false; // Flag for stating to enter the rdf_Descr part of the metadata
        private boolean bRdf_Part = false; // Flag for rdf_part is 1
        private boolean bRdf_Conf = false; // Flag for rdf_Conf is A or B
        private String sActElement = ""; // stores the current element for comparison

        /**
         * This method overrides the DefaultHandler.resolveEntity method in order to NOT resolve any external
         * references.
         *
         * @param publicId
         *            publicId
         * @param systemId
         *            systemId
         *
         * @return InputSource inputSource - empty input source
         */
        public InputSource resolveEntity(String publicId, String systemId) {
            // Every external entity or external DTD subset is replaced by empty input, so parsing
            // reads nothing beyond the metadata bytes.
            return new InputSource(new StringReader(new String("")));
        }

        /**
         * This method tells us whether we are PDF/A compliant or NOT.
         *
         * @return boolean flag (true = we are PDF/A compliant; false = NOT PDF/A compliant)
         */
        public boolean isPDFA() {
            return bPDFA;
        }

        /**
         * This method gets called if an element with the following syntax is found: &lt;tag&gt; or &lt;tag attribut="value"
         * ...&gt;
         *
         * @param namespaceURI
         *            namespaceURI
         * @param localName
         *            localName
         * @param qName
         *            qName (new element)
         * @param atts
         *            list of attributes
         *
         * @throws SAXException
         *             if there is an SAXException
         */
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
                throws SAXException {
            // Falls back to localName for parsers that leave qName empty. The matching below
            // relies on the prefixed form.
            if (qName == null || qName.length() < 1)
                qName = localName;

            sActElement = qName; // save the element for later on by characters

            // Matched with exact case here. The flag stays set until a closing rdf:Description, so
            // the attributes and child elements inside it are inspected.
            if (qName.equals("rdf:Description"))
                // metadata with PDF/A identifier is here
                bRdf_Descr = true;

            if (bRdf_Descr) {
                // atts.getValue(i) got the value of the corresponding attribute
                // atts.getQName(i) -> (i.e. "myname" of attribut "myname='peter'" )
                for (int i = 0; i < atts.getLength(); i++) {
                    // Attribute form, e.g. pdfaid:part="1" pdfaid:conformance="B". Names and
                    // values compare without case, but the prefix must literally be pdfaid.
                    if (atts.getQName(i).equalsIgnoreCase("pdfaid:part") && atts.getValue(i).equalsIgnoreCase("1"))
                        bRdf_Part = true;
                    if (atts.getQName(i).equalsIgnoreCase("pdfaid:conformance")) {
                        // pdf A Conformance couples must match
                        String conformanceid = atts.getValue(i);
                        if (conformanceid.equalsIgnoreCase("a") || conformanceid.equalsIgnoreCase("b"))
                            bRdf_Conf = true;
                    }
                }
            }

        }

        /**
         * This method gets called if an element with the following syntax is found: &lt;/tag&gt;
         *
         * @param namespaceURI
         *            namespaceURI
         * @param localName
         *            localName
         * @param qName
         *            qName
         *
         * @throws SAXException
         *             if there is an SAXException
         */
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
            if (qName == null || qName.length() < 1)
                qName = localName;

            // if rdf_description ends, part is 1 and a suitable
            // conformance_id (B|b|A|a) was found, we have a PDF/A
            if (qName.equalsIgnoreCase("rdf:Description") && bRdf_Part && bRdf_Conf)
                bPDFA = true;
            else if (qName.equalsIgnoreCase("rdf:Description"))
                // otherwise reset everything we got so far
                bRdf_Part = bRdf_Conf = bRdf_Descr = false;

        }

        /**
         * This method overrides the DefaultHandler.characters method in order to search for case sensitive element text.
         *
         * @param ch
         *            character array
         * @param start
         *            start index
         * @param length
         *            length of the element
         *
         * @throws SAXException
         *             if there is an SAXException
         */
        public void characters(char ch[], int start, int length) throws SAXException {
            // Element form, e.g. <pdfaid:part>1</pdfaid:part>. The part text must equal "1"
            // exactly, so surrounding whitespace prevents a match. The conformance text ignores
            // case.
            String elementtext = new String(ch, start, length);
            if (bRdf_Descr) {
                if (sActElement.equalsIgnoreCase("pdfaid:part") && elementtext.equals("1"))
                    bRdf_Part = true;
                if (sActElement.equalsIgnoreCase("pdfaid:conformance")
                        && (elementtext.equalsIgnoreCase("a") || elementtext.equalsIgnoreCase("b")))
                    bRdf_Conf = true;
            }
        }

    }
}

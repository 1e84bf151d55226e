package at.obviTor.secsign.util;

import at.obviTor.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.apache.xerces.parsers.SAXParser;
import org.w3c.dom.Document;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This parser is used to get an inputstream from the TCPIP connection
 * within a secure channel. This parser is not used to parse the xml-content
 * contained within the connection.
 */
public class TCPIPParser extends HandlerBase{

  /**
   * The parser used to get the stream.
   */
  private SAXParser fParser;

  /**
   * The Inputstreamreporter gets the input stream from the connection.
   */
  private InputStreamReporter inputStreamReporter;

  /**
   * Current element nesting depth.
   */
  private int level;

  private Log log = Log.getInstance();

  private Document doc;


  /**
   * This object is the parser's document, error and entity handler. Element events track depth,
   * and entity lookups return empty input.
   */
  public TCPIPParser() throws IOException {
    super();
    log.write("class TCPIPParser: constructor:", 2);
	// create parser
    fParser = new org.apache.xerces.parsers.SAXParser();
    fParser.setDocumentHandler(this);
    fParser.setErrorHandler(this);
    fParser.setEntityResolver(this);
  }
  
  /**
   * We do not want to load external entities or dtds, therefore we return
   * an empty source.
   */
  @Override
  public InputSource resolveEntity(String publicId, String systemId) {
    return new InputSource(new StringReader(new String("")));
  }

  /**
   * When the root element is closed, an exception is raised to force the
   * parser to stop reading the stream. The bytes read so far are kept by
   * the InputStreamReporter, so processing is still possible.
   */
  @Override
  public void endElement(String tagname) throws SAXParseException {
      // For <a><b/></a>, level goes 1, 2, 1, 0, and the exception fires at </a>. The parser then
      // stops pulling from the stream, so the connection can stay open.
      if (--level == 0) {
        // This exception leaves parse() uncaught, so callers must treat a "Finished"
        // SAXParseException as normal completion.
        throw new SAXParseException("Finished", null);
      }
  }

  /**
   * Overridden method to handle Parser-Exceptions.
   */
  @Override
  public void error(SAXParseException exception) throws SAXException {
      // Recoverable errors are only logged, and parsing continues.
      log.write("class TCPIPParser: error:" + exception.getMessage(), 2);
  }

  /**
  * Overridden method to handle Parser-Exceptions.
  */
  @Override
  public void fatalError(SAXParseException exception) throws SAXException {
      log.write("class TCPIPParser: fatalError:" + exception.getMessage(), 2);
      // the fatal error must be passed to the caller
      throw exception;
  }

  /**
   * After reading the whole inputstream, this method can be used to retrieve
   * the byte data read from the inputstream.
   */
  public byte[] getByteContent() {
    log.write("class TCPIPParser: getByteContent: start", 2);
    // Valid only after parse() has been called; before that inputStreamReporter is null. The data
    // holds every byte pulled from the stream, which can reach past the root end tag.
    byte[] btData = inputStreamReporter.getData();
    return btData;
  }

  /**
   * After calling the parse method, this method can be used to retrieve
   * the Document object created from reading the inputstream.
   */
  public Document getDocument() throws Exception {
    log.write("class TCPIPParser: getDocument: start", 2);
    byte[] btData = inputStreamReporter.getData();
    // Reparses the captured bytes with a separate Parser, because this SAX pass builds no
    // document.
    Parser parser = new Parser(false, null);
    log.write("class TCPIPParser: getDocument: before parse", 2);
    parser.parse(new ByteArrayInputStream(btData));
    log.write("class TCPIPParser: getDocument: end", 2);
    return parser.getDocument();
  }

  /**
   * This method starts the parsing process of the input stream.
   */
  public void parse(InputStream istream) throws java.io.EOFException, Exception {
    log.write("class TCPIPParser: parse: start", 2);
    
    // A new reporter per call means the captured bytes cover only the latest parse.
    inputStreamReporter = new InputStreamReporter(istream);
    InputSource inputSource = new InputSource(inputStreamReporter);

    // parse the document
    fParser.parse(inputSource);

    // close the inputStreamReporter.
    inputStreamReporter.close();
    log.write("class TCPIPParser: parse: end", 2);
  }

  /**
   * Counts the element nesting depth, see endElement.
   */
  @Override
  public void startElement(String tagname, AttributeList attr) {
      level++;
  }

  /**
   * Overridden method to handle Parser-Exceptions.
   */
  @Override
  public void warning(SAXParseException exception) throws SAXException {
      log.write("class TCPIPParser: warning:" + exception.getMessage(), 2);
      // nothing to be done here
  }

  /**
   * Inner class that records all bytes read from the input stream.
   */
  class InputStreamReporter extends FilterInputStream {

      /** Total bytes read. */
      private long fTotal;

      private ByteArrayOutputStream btOut;

      public InputStreamReporter(InputStream in) {
          super(in);
          btOut = new ByteArrayOutputStream();
      }

      @Override
      public void close() {
        // do nothing, otherwise chain will be closed !!
      }

      public byte[] getData() {
    	return btOut.toByteArray();
      }

      @Override
      public int read() throws IOException {
          // End of stream (-1) is passed on unrecorded, so only bytes actually returned are
          // captured.
          int c = in.read();
          if (c == -1) {
              return -1;
          }
          fTotal++;
          btOut.write(c);
          return c;
      } // read():int

      @Override
      public int read(byte ch[], int offset, int length) throws IOException {
          // Only the count bytes actually read are copied, so a short or zero-length read records
          // exactly what the caller received.
          int count = in.read(ch, offset, length);
          if (count == -1) {
              return -1;
          }
          fTotal += count;
          btOut.write(ch, offset, count);
          return count;
      } // read(byte[],int,int):int

  } 
}

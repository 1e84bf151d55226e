package at.obviTor.secsign.util;

import at.obviTor.util.Log;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Fehlerbehandlung der validierenden Parser: Fehler und schwere Fehler werden geworfen (ein nicht
 * schemagültiges Dokument wird so abgelehnt), Warnungen nur protokolliert
 */
public class MyErrorHandler implements ErrorHandler {

  private Log log = Log.getInstance();

  public void warning(SAXParseException ex) throws SAXException {
    log.write("class MyErrorHandler: warning: " + describe(ex), 2);
  }

  public void error(SAXParseException ex) throws SAXException {
    log.write("class MyErrorHandler: error: " + describe(ex), 0);
    throw ex;
  }

  public void fatalError(SAXParseException ex) throws SAXException {
    log.write("class MyErrorHandler: fatalError: " + describe(ex), 0);
    throw ex;
  }

  private static String describe(SAXParseException ex) {
    return ex.getMessage() + " (" + ex.getSystemId() + ", line " + ex.getLineNumber() + ", column "
        + ex.getColumnNumber() + ")";
  }
}

package at.obviTor.secsign.request;

import at.obviTor.exceptions.Base64InvalidException;
import at.obviTor.util.Log;

import iaik.ixsil.util.Utils;

import java.util.StringTokenizer;

import org.w3c.dom.Element;

/**
 * This class encapsulates the DataObject element.
 */
public class DataObject {
  private Element dataObject;
  private String sReference;

  private String sContent;
  private byte[] btContent;
  private Log log;

  /**
   * Constructor.
   *
   * @param dataObject DataObject Node
   */
  public DataObject(Element dataObject) throws Base64InvalidException, Exception {
    log = Log.getInstance();
    log.write("class DataObject: constructor: start",2);

    this.dataObject = dataObject;
    // An absent attribute yields an empty string, so getReference returns "" in that case too.
    sReference = this.dataObject.getAttribute("Reference");

    if (this.dataObject.hasChildNodes()) {
      log.write("class DataObject: constructor: hasChildNodes",2);
      // Only the first child node is decoded as the Base64 text.
      String sBase64 = trim(this.dataObject.getFirstChild().getNodeValue());

      try {
        btContent = Utils.base64Decode(sBase64.getBytes());
      }
      catch (Exception ex) {
        log.write("class DataObject: constructor: base64 - format Exception:"+ex.getMessage(), 0);
        throw new Base64InvalidException("base64 - format of DataObject invalid, exception:" +ex.getMessage());
      }

      // The decoded bytes are also kept as a string in the platform default charset, with leading
      // and trailing whitespace cut. hasContent depends on this string being set.
      sContent = new String(btContent).trim();
    }
    
    log.write("class DataObject: constructor: end",2);
  }

  /**
   * Checks if this object has a content or just a reference to it.
   *
   * @return boolean flag (true = we have a content; false = we have a reference)
    */
  public boolean hasContent() {
    log.write("class DataObject: hasContent:",2);
    // True only when the element had child nodes and decoding succeeded. A reference-only
    // DataObject has no content.
    if (sContent != null) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * This method gets the content of this object.
   *
   * @return contet
   */
  public String getContent() {
    log.write("class DataObject: getContent:",2);
    return sContent;
  }

  /**
   * This method gets the content of this object in byte format.
   *
   * @return content in byte format
   */
  public byte[] getByteContent() {
    log.write("class DataObject: getByteContent:",2);
    return btContent;
  }

  /**
   * This method gets the reference of this object.
   *
   * @return reference
   */
  public String getReference() {
    log.write("class DataObject: getReference:",2);
    if (sReference != null) {
      return sReference;
    }
    else {
      return "";
    }
  }

  /**
   * This method removes all tabs, spaces, newlines from base64-encoded string.
   *
   * @param sString - string to trim
   *
   * @return String trimmed string
   */
  private String trim(String sString) {
    // Tokens are joined without separators, so "AB C\nD" becomes "ABCD".
    StringTokenizer st = new StringTokenizer(sString);
    String result = new String();
    while(st.hasMoreTokens()){
      result = result + st.nextToken();
    }
    return result;
  }

}

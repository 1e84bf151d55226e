package at.obviTor.secsign.request;

import at.obviTor.exceptions.Base64InvalidException;
import at.obviTor.util.Log;
import at.obviTor.util.XMLUtils;

import iaik.ixsil.util.Utils;

import java.util.StringTokenizer;

import org.w3c.dom.Element;

/**
 * This class encapsulates the Content objects that are allowed as children of the
 * DataObject objects.
 */
public class Content_11 {
  private Element content;
  private String sReference;

  private byte[] btContent;
  private Log log = Log.getInstance();

  /**
   * Constructor.
   */
  public Content_11(Element content, MetaInfo_11 metaInfo) throws Base64InvalidException, Exception {
    log.write("class Content_11: constructor: start",2);
    
    this.content = content;
    // getAttribute yields an empty string, not null, when Reference is absent.
    sReference = this.content.getAttribute("Reference");
    
    // Only the first element child is read, and only its first child node, so the Base64 text has
    // to be one text node.
    Element child = (Element) XMLUtils.getFirstElementNode(this.content);
    if (child != null) {
      if (child.hasChildNodes()) {
        String sContent = trim(child.getFirstChild().getNodeValue());
        try {
          btContent = Utils.base64Decode(sContent.getBytes());
        }
        catch (Exception ex) {
          log.write("class Content_11: constructor: base64 - format Exception:"+ex.getMessage(), 0);
          // A decoding failure is rethrown as Base64InvalidException carrying the decoder's
          // message.
          throw new Base64InvalidException("base64 - format of Content invalid, exception:"+ex.getMessage());
        }
      }
    }
    log.write("class Content_11: constructor: end",2);
  }

  /**
   * Checks if this object has a content or just a reference to it.
   *
   * @return boolean flag (true = we have a content; false = we have a reference)
    */
  public boolean hasContent() {
    log.write("class Content_11: hasContent:",2);
    // Content is present only when a Base64 child was found and decoded. Otherwise only the
    // reference is available.
    if (btContent != null) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * This method gets the content of this object in byte format.
   *
   * @return content in byte format
   */
  public byte[] getByteContent() {
    log.write("class Content_11: getByteContent:",2);
    return btContent;
  }

  /**
   * This method gets the reference of this object.
   *
   * @return reference
   */
  public String getReference() {
    log.write("class Content_11: getReference:",2);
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
    // Default delimiters are space, tab, newline, carriage return and form feed, so "AB C\nD"
    // becomes "ABCD". Empty or all-whitespace input gives an empty string.
    StringTokenizer st = new StringTokenizer(sString);
    String result = new String();
    while(st.hasMoreTokens()){
      result = result + st.nextToken();
    }
    return result;
  }
}

/*
 * Keeps a SignatureLocation element along with its Index attribute and its character data, which
 * holds the XPath, as unparsed strings. The Index is an empty string when the attribute is
 * missing, and the XPath stays null when the element has no children.
 */
package at.obviTor.secsign.request;

import at.obviTor.util.Log;

import iaik.ixsil.util.DOMUtils;

import org.w3c.dom.Element;

/**********************************************************
  Will perform processing a SignatureLocation element.
 **********************************************************/
public class SignatureLocation_11
{
  private Element neSignatureLocation;
  private String  nsXPath;
  private String  nsIndex;
  private Log     log = Log.getInstance();

  public SignatureLocation_11(Element signatureLocation) throws Exception
  {
    log.write("class SignatureLocation_11: constructor: start",2);
    neSignatureLocation = signatureLocation;
    log.write("class SignatureLocation_11: constructor: before getAttribute: Index",2);
    nsIndex = neSignatureLocation.getAttribute("Index");
    if (neSignatureLocation.hasChildNodes())
    {
      log.write("class SignatureLocation_11: constructor: hasChildNodes",2);
      // Taken from DOMUtils' character data for the element; it is stored as it stands and is not
      // evaluated here.
      nsXPath = DOMUtils.getCharacterData(neSignatureLocation);
    }
    log.write("class SignatureLocation_11: constructor: end",2);
  }

  public String getIndex()
  {
    log.write("class SignatureLocation_11: getIndex:",2);
    return nsIndex;
  }

  public String getXPath()
  {
    log.write("class SignatureLocation_11: getXPath:",2);
    return nsXPath;
  }

  /**
   * Returns the original element, not a copy.
   */
  public Element getElement()
  {
    return neSignatureLocation;
  }
}

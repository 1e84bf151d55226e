package at.obviTor.secsign.request;

import at.obviTor.exceptions.Base64InvalidException;
import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.locale.LangRes;
import at.obviTor.util.Log;
import at.obviTor.util.XMLUtils;

import iaik.ixsil.algorithms.CanonicalizationAlgorithmImplCanonicalXML;
import iaik.ixsil.util.ExternalReferenceResolverInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class is contains Content data.
 */
public class Content_CHR {
  private Element content;
  private String sReference = null;
  private Element eXMLContent = null;
  private boolean bIgnoreMetaDataCharset = false;

  private byte[] btContent;
  private String sCharset;
  private Log log;
  private ExternalReferenceResolverInterface refResolver;

  /**
   * Constructor.
   *
   * @param btContent content bytes
   */
  public Content_CHR(byte[] btContent) {
    log = Log.getInstance();
    log.write("class Content_CHR: byte-constructor:",2);
    this.btContent = btContent;
  }

  /**
   * Reads the Reference attribute if present and decodes the first element child, which is either
   * Base64Content or XMLContent. Any other child leaves the content unset.
   */
  public Content_CHR(Element content) throws Base64InvalidException, Exception {
    log = Log.getInstance();
    log.write("class Content_CHR: constructor: start",2);

    this.content = content;
    
    // is there a reference-attribute
    if (this.content.hasAttribute("Reference")) {
      // sReference stays null when the attribute is absent. This is how hasReferenceAttribute
      // tells an absent attribute from an empty one.
      sReference = this.content.getAttribute("Reference");
      log.write("class Content_CHR: constructor: Reference Attribute found",2);
    }
      
    Element child = (Element) XMLUtils.getFirstElementNode(this.content);
    if (child != null) {
      log.write("class Content_CHR: constructor: found element:"+child.getTagName(),2);
      if(child.getLocalName().equals("Base64Content")) {
        log.write("class Content_CHR: constructor: Base64Content",2);
        if (child.hasChildNodes()) {
          log.write("class Content_CHR: constructor: hasChildNodes",2);
          String sContent = trim(child.getFirstChild().getNodeValue());
          try {
            btContent = Utils.base64Decode(sContent.getBytes());
          }
          catch (Exception ex) {
            log.write("class Content_CHR: constructor: base64 - format Exception:"+ex.getMessage(), 0);
            throw new Base64InvalidException("base64 - format of DataObject invalid, exception:" +ex.getMessage());
          }
        }
      } else if (child.getLocalName().equals("XMLContent")) {
        log.write("class Content_CHR: constructor: XMLContent",2);
        if (child.hasChildNodes()) {
          // canonicalize the child nodes and store the content in
          // btContent
          log.write("class Content_CHR: constructor: hasChildNodes",2);
          NodeList nl = child.getChildNodes();
          // XMLContent is stored as the canonical XML serialization of its child nodes, so
          // attribute order and quoting in the source do not change the bytes.
          CanonicalizationAlgorithmImplCanonicalXML ca = new CanonicalizationAlgorithmImplCanonicalXML();
          ca.setInput(nl);
          btContent = Utils.readFromInputStream(ca.canonicalize());

        }
      }
    } else {
      log.write("class Content_CHR: constructor: no content-element found",2);
    }
    
    
    log.write("class Content_CHR: constructor: end",2);
  }

  /**
   * Checks if this object has a content or just a reference to it.
   *
   * @return boolean flag (true = we have a content; false = we have a reference)
    */
  public boolean hasContent() {
    boolean result = (btContent != null) || eXMLContent != null;
    log.write("class Content_CHR: hasContent: " + result, 2);

    return result;
  }

  /**
   * Returns the reference-attribute is set
   *
   * @return boolean flag (true = reference-attribute is set)
    */
  public boolean hasReferenceAttribute() {
    boolean result = (sReference != null);

    return result;
  }

  /**
   * Returns if the Reference attribute is set to an empty string
   *
   * @return boolean flag (true = reference attribute is set to the empty string)
    */
  public boolean hasEmptyReference() {
    log.write("class Content_CHR: hasEmptyReference:",2);
    boolean result = false;

    if (sReference != null) {
      // Distinguishes Reference="" from an absent attribute, for which the result stays false.
      if (this.getReference().length() == 0)
        result = true;
    }

    return result;
  }

  /**
   * This method sets the reference.
   *
   * @param sReference reference to set
   */
  public void setReference(String sReference) {
    log.write("class Content_CHR: setReference:",2);
    this.sReference = sReference;
  }

  /**
   * This method gets the reference of this object.
   *
   * @return reference
   */
  public String getReference() {
    String result = "";

    if (this.sReference != null) {
      result = this.sReference;
    }

    log.write("class Content_CHR: getReference: " + result, 2);
    return result;
  }

  public boolean isEmpty() {
    // Empty means no inline content and a reference that is either empty or one the URI class
    // reports as a reference. A reference that cannot be parsed as a URI also counts as empty.
    boolean result = false;

    try {
      if (!hasContent()) {
        URI uri = new URI(getReference());
        if ((getReference().length() <= 0) || (uri.isReference())) {
          result = true;
        }
      }
    } catch (Exception ex) {
      result = true;
    }

    return result;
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
    while (st.hasMoreTokens()) {
      result = result + st.nextToken();
    }
    return result;
  }

  public byte[] getByteContent() throws SigClientException {
    log.write("class Content_CHR: getByteContent",2);
    ResourceBundle rb = LangRes.getInstance().getBundle();

    // Without inline content the bytes are fetched once through the resolver and cached in
    // btContent. setRefResolver must be called before the first call. Later calls return the
    // cached bytes.
    if (btContent == null) {
      try {
        btContent = Utils.readFromInputStream(refResolver.resolve(new URI(sReference)));
      } catch (Exception ex) {
        log.write("class Content_CHR: getByteContent: read content, Exception:" + ex.getMessage(), 0);
        // Any resolution failure, including an unset resolver, surfaces as SigClientException with
        // the localized SLMsg_90 text.
        throw new SigClientException(ErrorCodes.get_ERR_NET_CANNOT_RESOLV(3),
                "cannot resolve data for hash, error:" + ex.getMessage(), rb.getString("SLMsg_90"));
      }
    }

    return btContent;
  }

  public void setRefResolver(ExternalReferenceResolverInterface refResolver) {
    this.refResolver = refResolver;
  }

}

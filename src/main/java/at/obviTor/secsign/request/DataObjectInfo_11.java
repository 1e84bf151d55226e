/*
 * Parses a security layer DataObjectInfo element whose namespace depends on the request type: type
 * 2 uses the 20020225 namespace and the sl10 prefix, and any other value uses the 1.2 namespace
 * and the sl12 prefix. The constructor copies the element into its own document to find the
 * DataObject, then picks a TransformsInfo, which it requires. For text-like MIME types it passes
 * the final data charset to the DataObject. Supplements and TransformsInfo are searched on the
 * original element by namespace, and the reference ID and ETSI charset flag hold only values set
 * by callers.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.Base64InvalidException;
import at.obviTor.exceptions.UnsupportedContentTypeException;
import at.obviTor.exceptions.UnsupportedTransformException;
import at.obviTor.util.Log;
import at.obviTor.util.NamespaceDeclarations;
import at.obviTor.util.XMLUtils;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class encapsulates the complete DataObjectInfo element for security layer 1.1 and 1.2.
 */
public class DataObjectInfo_11 {
  public TransformsInfo_10 transformsInfo = null;

  // in order to deal with text-structure and the missing charset in the dsig
  private boolean bETSICharset = false;

  private Element dataObjectInfo;
  public DataObject_10 dataObject;
  public Supplement_10 supplement[];

  private String sStructure;
  private String sReferenceID;

  private Log log;

  private int iRequestType;

  /**
   * Default constructor, initiates the local variables and calls the parse method.
   *
   * @param dataObjectInfo DataObjectInfo element to encapsulate
   **/
  public DataObjectInfo_11(Element dataObjectInfo, int iRequestType) throws UnsupportedContentTypeException, UnsupportedTransformException, Base64InvalidException, Exception {
    log = Log.getInstance();
    log.write("class DataObjectInfo_11: constructor: start",2);

    this.iRequestType = iRequestType;

    dataObject = null;
    transformsInfo = null;
    supplement = null;

    this.dataObjectInfo = dataObjectInfo;

    // get structureType of the DataObjectInfo
    sStructure = this.dataObjectInfo.getAttribute("Structure");

    // Imports a deep copy as the root of a new document and re-declares on it the namespaces in
    // scope at the original, so the prefixed lookup of DataObject resolves within the copy alone.
    Document temp = new DocumentImpl();
    temp.appendChild((Element) temp.importNode(this.dataObjectInfo, true));

    // append namespaceDeclarations to temporary document
    NamespaceDeclarations ndecls[] = XMLUtils.getNamespaceOfElement(dataObjectInfo);
    Element e = temp.getDocumentElement();
    for (int i = 0; i < ndecls.length; i++) {
      Attr n = temp.createAttributeNS("http://www.w3.org/2000/xmlns/", ndecls[i].sPrefix);
      n.setNodeValue(ndecls[i].sNamespace);
      e.setAttributeNode(n);
    }

    //parse DataObject
    Element dataObject = XMLUtils.getElement("//", "DataObject", temp,  (iRequestType == 2) ? "sl10" : "sl12");
    if (dataObject != null) {
      this.dataObject = new DataObject_10(dataObject);
    }

    // we can't handle non-dsig transformations
    getTransformsInfo(this.dataObjectInfo);
    // getTransformsInfo leaves the field null only when the element has no TransformsInfo in the
    // expected namespace, and in that case construction ends here.
    if (transformsInfo == null) {
      log.write("class DataObjectInfo_11: constructor: UnsupportedTransformsInfoException", 2);
      throw new UnsupportedTransformException("unsupported TransformsInfo");
    }

    // get the charset from final databojectinfo
    String mimetype = this.transformsInfo.finalDataMetaInfo.getMimeType();

    // For these five MIME types, compared ignoring case, the charset of the final data meta info
    // is copied onto the DataObject. Other types leave its charset untouched.
    if (mimetype.equalsIgnoreCase("text/plain") ||
        mimetype.equalsIgnoreCase("text/tab-separated-values") ||
        mimetype.equalsIgnoreCase("application/sgml") ||
        mimetype.equalsIgnoreCase("text/sgml") ||
        mimetype.equalsIgnoreCase("message/rfc822")) {
      this.dataObject.setCharset(this.transformsInfo.finalDataMetaInfo.getCharset());
    }

    this.supplement = getSupplements(this.dataObjectInfo);

    log.write("class DataObjectInfo_11: constructor: end", 2);
  }

  /**
   * Returns an array sized to the namespace-aware matches, so it is empty, not null, when no
   * Supplement exists.
   */
  private Supplement_10[] getSupplements(Element dataObjectInfo) throws Exception {
    log.write("class DataObjectInfo_11: getSupplements: start", 2);

    // compose the correct namespace
    String namespace = (iRequestType == 2)
        ? "http://www.buergerkarte.at/namespaces/securitylayer/20020225#"
        : "http://www.buergerkarte.at/namespaces/securitylayer/1.2#";

    NodeList tmp = dataObjectInfo.getElementsByTagNameNS(namespace, "Supplement");
    Supplement_10 sup[] = new Supplement_10[tmp.getLength()];
    for (int i = 0; i < tmp.getLength(); i++) {
      Element supplement = (Element) tmp.item(i);
      sup[i] = new Supplement_10(supplement);
    }
    log.write("class DataObjectInfo_11: getSupplements: end", 2);
    return sup;
  }

  private void getTransformsInfo(Element dataObjectInfo) throws Exception {
    log.write("class DataObjectInfo_11: getTransformsInfo: start", 2);

    // compose the correct namespace
    String namespace = (iRequestType == 2)
        ? "http://www.buergerkarte.at/namespaces/securitylayer/20020225#"
        : "http://www.buergerkarte.at/namespaces/securitylayer/1.2#";

    NodeList tmp = dataObjectInfo.getElementsByTagNameNS(namespace, "TransformsInfo");

    // Takes the first TransformsInfo in document order whose parsed form reports itself supported,
    // and stops there. A candidate whose construction throws UnsupportedContentTypeException is
    // skipped, while other exceptions propagate out of the constructor.
    for (int i = 0; i < tmp.getLength(); i++) {
      log.write("class DataObjectInfo_11: getTransformsInfo: found TransformsInfo", 2);
      Element curTransformsInfo = (Element) tmp.item(i);

      try {
        TransformsInfo_10 supportTest = new TransformsInfo_10(curTransformsInfo, iRequestType);
        if (supportTest.isTransformsInfoSupported()) {
          // found supported transformsinfo
          log.write("class DataObjectInfo_11: getTransformsInfo: TransformsInfo supported", 2);
          this.transformsInfo = supportTest;
          break;
        }
      }
      catch (UnsupportedContentTypeException ex) {
        /* nothing to do in this case */
      }
    }

    // With no supported candidate, the first TransformsInfo is parsed anyway, because the
    // constructor still reads its final data meta info; this time any exception it throws is not
    // caught. For example, two candidates that are both unsupported give the first one, and no
    // candidates at all leave the field null.
    if (this.transformsInfo == null) {
      log.write("class DataObjectInfo_11: getTransformsInfo: no TransformsInfo supported", 2);
      // we still need a transformsInfo in order to have a final data object info object
      if (tmp.getLength() > 0) {
        log.write("class DataObjectInfo_11: getTransformsInfo: select first TransformsInfo", 2);
        Element firstTransformsInfo = (Element) tmp.item(0);
        this.transformsInfo = new TransformsInfo_10(firstTransformsInfo, iRequestType);
      }
    }

    log.write("class DataObjectInfo_11: getTransformsInfo: end", 2);
  }

  /**
   * Delegates to the selected TransformsInfo, which is non-null once construction has succeeded.
   */
  public boolean hasXMLDSIGTransforms() {
    return this.transformsInfo.hasXMLDSIGTransforms();
  }

  public String getStructure() {
    return this.sStructure;
  }

  public void setReferenceID(String sRef) {
    this.sReferenceID = sRef;
  }

  public String getReferenceID() {
    return this.sReferenceID;
  }

  public void setETSICharset(boolean etsiCharset) {
    this.bETSICharset = etsiCharset;
  }

  public boolean getETSICharset() {
    return this.bETSICharset;
  }

  public Supplement_10[] getSupplements() {
    return this.supplement;
  }

}

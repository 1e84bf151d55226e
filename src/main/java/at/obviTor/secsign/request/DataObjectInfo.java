/*
 * Parses a DataObjectInfo element into its DataObject, InputDataMetaInfo, TransformsInfo and
 * Supplement parts, which end up in public fields. The constructor works on a standalone copy of
 * the element that carries its namespace declarations, and looks up each part there by path. It
 * refuses transforms for HTML or plain-text input. Supplements are collected from the original
 * element instead of the copy.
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
 * This class encapsulates the complete DataObjectInfo element.
 */
public class DataObjectInfo {
  private Element dataObjectInfo;

  /**
   * Each of these stays null when its element is absent, while supplement is an empty array when
   * no Supplement exists.
   */
  public DataObject dataObject;
  public InputDataMetaInfo inputDataMetaInfo;
  public TransformsInfo transformsInfo;
  public Supplement supplement[];

  private Log log;

  /**
   * Default constructor, initiates the local variables and calls the parse method.
   *
   * @param dataObjectInfo DataObjectInfo element to encapsulate
   **/
  public DataObjectInfo(Element dataObjectInfo) throws UnsupportedContentTypeException, UnsupportedTransformException, Base64InvalidException, Exception {
    log = Log.getInstance();
    log.write("class DataObjectInfo: constructor: start",2);
    
    this.transformsInfo = null;
    this.dataObject = null;
    this.supplement = null;
    this.dataObjectInfo = dataObjectInfo;

    // The imported deep copy becomes the root of its own document, so the // path searches below
    // see only this element's subtree. The namespace declarations in scope at the original element
    // are then set on the copy's root so that prefixed names still resolve.
    Document temp = new DocumentImpl();
    temp.appendChild((Element)temp.importNode(this.dataObjectInfo, true));
    
    // append namespaceDeclarations to temporary document
    NamespaceDeclarations ndecls[] = XMLUtils.getNamespaceOfElement(dataObjectInfo);
    Element e = temp.getDocumentElement();
    for(int i = 0; i < ndecls.length; i++){
       Attr n = temp.createAttributeNS("http://www.w3.org/2000/xmlns/", ndecls[i].sPrefix);
       n.setNodeValue(ndecls[i].sNamespace);
       e.setAttributeNode(n);
    }
    
    //parse DataObject
    Element dataObject = XMLUtils.searchElement("//DataObject", temp);
    if (dataObject != null) {
      this.dataObject = new DataObject(dataObject);
    }
    
    // parse InputDataMetaInfo
    Element inputDataMetaInfo = XMLUtils.searchElement("//InputDataMetaInfo", temp);
    if (inputDataMetaInfo != null) {
      this.inputDataMetaInfo = new InputDataMetaInfo(inputDataMetaInfo);
    }

    // parse TransformsInfo
    Element transformsInfo = XMLUtils.searchElement("//TransformsInfo", temp);
    // InputDataMetaInfo is parsed first because its MIME type decides here whether a
    // TransformsInfo is allowed. For text/html or text/plain the whole construction fails with an
    // Exception.
    if (transformsInfo != null) {
      if (this.inputDataMetaInfo.getMimeType().equals("text/html") || this.inputDataMetaInfo.getMimeType().equals("text/plain")) {
        log.write("class DataObjectInfo: constructor: content type = text/html or text/plain and transforms specified", 0);
        throw new Exception("Mimetype is text/html or text/plain. Transformations cannot be specified.");
      }
      else {
        this.transformsInfo = new TransformsInfo(transformsInfo);
      }
    }

    this.supplement = getSupplements(this.dataObjectInfo); 
    
    log.write("class DataObjectInfo: constructor: end",2);
  }

  /**
   * Matches Supplement by plain tag name among all descendants in document order, so the array
   * length equals the match count: two Supplement elements give a two-element array, and none
   * gives an empty one.
   */
  private Supplement[] getSupplements(Element dataObjectInfo) throws Exception {
    log.write("class DataObjectInfo: getSupplements: start",2);
    NodeList tmp = dataObjectInfo.getElementsByTagName("Supplement");
    Supplement sup[] = new Supplement[tmp.getLength()];
    for(int i = 0; i < tmp.getLength(); i++){
      Element supplement = (Element)tmp.item(i);
      sup[i] = new Supplement(supplement);
    }
    log.write("class DataObjectInfo: getSupplements: end",2);
    return sup;
  }



}

// Stand-in for IAIK's iaik.ixsil.core.Object: a ds:Object element; remembers its Id and the Id-bearing elements
// inside it, which Signature.addObject registers with the document.
package iaik.ixsil.core;

import iaik.ixsil.util.DOMUtils;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Object extends Container {
  protected boolean addedToSignature_;
  protected Set containedElemsWithID_ = new HashSet();
  protected String id_;

  protected Object(Element objectDOMElem, Document owningDoc) {
    super(objectDOMElem, owningDoc);
    id_ = containerDOMElem_.hasAttributeNS(null, "Id") ? containerDOMElem_.getAttributeNS(null, "Id") : null;
    collectElemsWithID();
  }

  protected Object(Document owningDoc, String content) {
    super(owningDoc, "Object", content);
  }

  protected Object(Document owningDoc, Element content) {
    super(owningDoc, "Object", content);
    collectElemsWithID();
  }

  protected Object(Document owningDoc, DocumentFragment content) {
    super(owningDoc, "Object", content);
    collectElemsWithID();
  }

  protected Object(Document owningDoc, SignatureProperties content) {
    super(owningDoc, "Object", content.containerDOMElem_);
    collectElemsWithID();
  }

  protected Object(Document owningDoc, Manifest content) {
    super(owningDoc, "Object", content.manifestDOMElem_);
    content.addedToContainer_ = true;
    collectElemsWithID();
  }

  public void setId(String id) {
    DOMUtils.setAttribute(containerDOMElem_, null, "", "Id", id);
    id_ = id;
  }

  public void setMimeType(String mimeType) {
    DOMUtils.setAttribute(containerDOMElem_, null, "", "MimeType", mimeType);
  }

  /** Collects the elements below the ds:Object element that carry an Id attribute. */
  protected void collectElemsWithID() {
    NodeList elems = containerDOMElem_.getElementsByTagName("*");
    for (int i = 0; i < elems.getLength(); i++) {
      if (((Element) elems.item(i)).hasAttributeNS(null, "Id")) {
        containedElemsWithID_.add(elems.item(i));
      }
    }
  }
}

// Stand-in for IAIK's iaik.ixsil.core.SignatureProperty: a dereferenced ds:SignatureProperty element.
package iaik.ixsil.core;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignatureProperty extends Container {
  protected SignatureProperty(Element signaturePropertyDOMElem, Document owningDoc) {
    super(signaturePropertyDOMElem, owningDoc);
  }
}

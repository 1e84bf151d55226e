// Stand-in for IAIK's iaik.ixsil.core.SignatureProperties: a ds:SignatureProperties element.
package iaik.ixsil.core;

import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignatureProperties extends Container implements SignerSignatureProperties, VerifierSignatureProperties {
  /** A new, empty element with the given Id (none if null). */
  protected SignatureProperties(Document owningDoc, String id) {
    super(owningDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "SignatureProperties"), owningDoc);
    DOMUtils.setAttribute(containerDOMElem_, null, "", "Id", id);
  }

  protected SignatureProperties(Element signaturePropertiesDOMElem, Document owningDoc) {
    super(signaturePropertiesDOMElem, owningDoc);
  }
}

// Stand-in for IAIK's iaik.ixsil.util.DOMUtils: static facade over the DOMUtilsInterface implementation named
// by the init property "DOMUtils.ImplementingClass" (DOMUtilsImpl), made once on first use.
package iaik.ixsil.util;

import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;

public class DOMUtils {
  private static DOMUtilsInterface impl_;

  private static synchronized DOMUtilsInterface impl() {
    if (impl_ == null) {
      try {
        impl_ = (DOMUtilsInterface) Class.forName(IXSILInit.getInitProperty(IXSILConstants.INITPROP_DOMUTILS_))
            .getDeclaredConstructor().newInstance();
      } catch (Exception e) {
        throw new IXSILRuntimeException("IXSILRuntime.01", e);
      }
    }
    return impl_;
  }

  public static Element schemaValidateSignatureElement(Element signatureDOMElem, String schemaURI,
      String additionalSchemaURIs) throws DOMUtilsException {
    return impl().schemaValidateSignatureElement(signatureDOMElem, schemaURI, additionalSchemaURIs);
  }

  public static void replaceSignatureElement(Element oldSigElem, Element newSigElem) throws DOMUtilsException {
    impl().replaceSignatureElement(oldSigElem, newSigElem);
  }

  public static Document createDocumentFromScratch() {
    return impl().createDocumentFromScratch();
  }

  public static DocumentTraversal getDocumentTraversal(Document doc) {
    return impl().getDocumentTraversal(doc);
  }

  public static Document createDocumentFromXMLInstance(InputStream xmlInstanceStream, URI docSystemID,
      int validate, String noNamespaceSchemaLocations, String schemaLocations) throws DOMUtilsException {
    return impl().createDocumentFromXMLInstance(xmlInstanceStream, docSystemID, validate,
        noNamespaceSchemaLocations, schemaLocations);
  }

  public static Element getChildElementByTagNameNS(Element parent, String namespaceURI, String localName,
      int instance) {
    return impl().getChildElementByTagNameNS(parent, namespaceURI, localName, instance);
  }

  public static String getCharacterData(Element parent) {
    return impl().getCharacterData(parent);
  }

  public static boolean checkExpandedElementName(Element element, String namespaceURI, String localName) {
    return impl().checkExpandedElementName(element, namespaceURI, localName);
  }

  public static void setAttribute(Element element, String namespaceURI, String namespacePrefix, String localName,
      String value) {
    impl().setAttribute(element, namespaceURI, namespacePrefix, localName, value);
  }

  public static NodeList listToNodeList(List list) {
    return impl().listToNodeList(list);
  }

  public static void registerID(Document owningDoc, Element candidate, String idValue) throws DOMUtilsException {
    impl().registerID(owningDoc, candidate, idValue);
  }

  public static void unregisterID(Document owningDoc, String idValue) throws DOMUtilsException {
    impl().unregisterID(owningDoc, idValue);
  }
}

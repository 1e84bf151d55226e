// Stand-in for IAIK's iaik.ixsil.util.DOMUtilsInterface: the DOM services behind the DOMUtils facade
// (implemented by DOMUtilsImpl).
package iaik.ixsil.util;

import iaik.ixsil.exceptions.DOMUtilsException;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;

public interface DOMUtilsInterface {
  Element schemaValidateSignatureElement(Element signatureDOMElem, String schemaURI, String additionalSchemaURIs)
      throws DOMUtilsException;

  void replaceSignatureElement(Element oldSigElem, Element newSigElem) throws DOMUtilsException;

  Document createDocumentFromScratch();

  DocumentTraversal getDocumentTraversal(Document doc);

  Document createDocumentFromXMLInstance(InputStream xmlInstanceStream, URI docSystemID, int validate,
      String noNamespaceSchemaLocations, String schemaLocations) throws DOMUtilsException;

  Element getChildElementByTagNameNS(Element parent, String namespaceURI, String localName, int instance);

  String getCharacterData(Element parent);

  boolean checkExpandedElementName(Element element, String namespaceURI, String localName);

  void setAttribute(Element element, String namespaceURI, String namespacePrefix, String localName, String value);

  NodeList listToNodeList(List list);

  void registerID(Document owningDoc, Element candidate, String idValue) throws DOMUtilsException;

  void unregisterID(Document owningDoc, String idValue) throws DOMUtilsException;
}

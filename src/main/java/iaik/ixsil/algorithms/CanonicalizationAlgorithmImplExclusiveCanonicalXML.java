package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.ExclusiveCanonicalXMLSerializerInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.InputStream;
import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Canonicalization algorithm implementation for
 * http://www.w3.org/2001/10/xml-exc-c14n# (without comments).
 * 
 * 
 */
public class CanonicalizationAlgorithmImplExclusiveCanonicalXML extends
    CanonicalizationAlgorithm {

  // default URI
  protected final static String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2001/10/xml-exc-c14n#";

  // XML representation
  protected final static String INCLUSIVENAMESPACES_TAG_ = "InclusiveNamespaces";

  protected final static String INCLUSIVENAMESPACES_ATTR_PREFIXLIST_ = "PrefixList";

  protected final static String NAMESPACE_PREFIX_EC14N_ = "ec14n";

  // omit comments in the canonicalization process?
  protected boolean omitComments_ = true;

  // inclusive namespace prefixes
  protected String inclusiveNamespacePrefixes_ = null;

  /**
   * Constructor. Sets the algorithm URI to the default URI.
   */
  public CanonicalizationAlgorithmImplExclusiveCanonicalXML() {
    try {
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    }
    catch (URIException e) {
      // this should never happen, since the URI is hardcoded in this class
      throw new IXSILRuntimeException("IXSILRuntime.01", e);
    }
  }

  /**
   * Set the inclusive namespace prefixes.
   * 
   * @param inclusiveNamespacePrefixes
   *          the inclusive namespace prefixes.
   */
  public void setInclusiveNamespacePrefixes(String inclusiveNamespacePrefixes) {
    this.inclusiveNamespacePrefixes_ = inclusiveNamespacePrefixes;
  }

  /**
   * @see iaik.ixsil.algorithms.CanonicalizationAlgorithm#setParameters(Element)
   */
  public void setParameters(Element algorithmElement) {
    Utils.checkArgForNull(algorithmElement, "algorithmElement");

    // Only the InclusiveNamespaces child in the exc-c14n namespace is read. If it is absent, any
    // prefixes set earlier stay in place.
    Element inclusiveNamespaceElement = DOMUtils.getChildElementByTagNameNS(
        algorithmElement, "http://www.w3.org/2001/10/xml-exc-c14n#",
        INCLUSIVENAMESPACES_TAG_, 1);

    if (inclusiveNamespaceElement != null) {
      // Under DOM rules a missing PrefixList yields an empty string rather than null. toElement
      // then writes no InclusiveNamespaces element for it.
      inclusiveNamespacePrefixes_ = inclusiveNamespaceElement.getAttributeNS(
          null, INCLUSIVENAMESPACES_ATTR_PREFIXLIST_);
    }
  }

  /**
   * @see iaik.ixsil.algorithms.CanonicalizationAlgorithm#toElement(Document)
   */
  public Element toElement(Document signatureDOMDoc) throws AlgorithmException {
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");

    if (uri_ == null) {
      throw new AlgorithmException("Algorithm.20");
    }

    // create the element representation
    Element c14nAlgElement = signatureDOMDoc.createElementNS(
        "http://www.w3.org/2000/09/xmldsig#", IXSILInit
            .getInitProperty("namespacePrefix.XMLSignature")
            + "CanonicalizationMethod");

    // set "Algorithm" attribute
    c14nAlgElement.setAttributeNS(
        IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
        "Algorithm", uri_.toString());

    // set the InclusiveNamespaces extension element, if neccessary
    if (inclusiveNamespacePrefixes_ != null &&
        inclusiveNamespacePrefixes_.length() > 0) {
      // The element is written only for a non-empty prefix list, so null and "" produce the same
      // XML.
      Element inclusiveNamespacesElement = signatureDOMDoc.createElementNS(
          "http://www.w3.org/2001/10/xml-exc-c14n#",
          NAMESPACE_PREFIX_EC14N_ + ":" + INCLUSIVENAMESPACES_TAG_);

      // declaration of the namespace prefix on level of the element
      inclusiveNamespacesElement.setAttributeNS(
          "http://www.w3.org/2000/xmlns/", "xmlns"
              + ":" + NAMESPACE_PREFIX_EC14N_,
          "http://www.w3.org/2001/10/xml-exc-c14n#");

      // PrefixList attribute
      inclusiveNamespacesElement.setAttributeNS(null,
          INCLUSIVENAMESPACES_ATTR_PREFIXLIST_, inclusiveNamespacePrefixes_);

      // Appending the child makes the extension part of the CanonicalizationMethod element and
      // therefore of the signed content.
      c14nAlgElement.appendChild(inclusiveNamespacesElement);
    }

    return c14nAlgElement;
  }

  /**
   * @see iaik.ixsil.algorithms.CanonicalizationAlgorithm#canonicalize()
   */
  public InputStream canonicalize() throws AlgorithmException {
    if (inputNodeSet_ == null) {
      throw new AlgorithmException("Algorithm.22");
    }

    // The configured class must offer a public static getExclusiveCanonicalXMLSerializer(NodeList,
    // String, boolean). Every failure, including the InitException below, becomes Algorithm.21.
    try {
      // use reflection for getting the correct serializer

      // get the name of the class from the properties
      String canonicalXMLClassName = IXSILInit
          .getInitProperty("CanonicalXMLSerializer.ExclusiveCanonicalXMLImplementingClass");

      if (canonicalXMLClassName == null) {
        Object[] args = { "CanonicalXMLSerializer.ExclusiveCanonicalXMLImplementingClass" };
        throw new InitException("Init.08", args);
      }

      // get the class object with the class name
      Class canonicalXMLClass = Class.forName(canonicalXMLClassName);

      // the types of the parameters of the getExclusiveCanonicalXMLSerializer() method
      Class[] getCanonicalXMLSerializerParams = {
          Class.forName("org.w3c.dom.NodeList"),
          Class.forName("java.lang.String"), boolean.class };

      Method method = canonicalXMLClass.getMethod(
          "getExclusiveCanonicalXMLSerializer", getCanonicalXMLSerializerParams);

      // The prefix list may be null or empty, and it is passed to the serializer unchanged.
      Object[] methodParams = { inputNodeSet_, inclusiveNamespacePrefixes_,
          new Boolean(omitComments_) };

      // invoke the static method by passing the parameters
      ExclusiveCanonicalXMLSerializerInterface serializer = (ExclusiveCanonicalXMLSerializerInterface)method
          .invoke(null, methodParams);

      // finally invoke the serialize() method
      return serializer.serialize();
    }
    catch (Exception e) {
      throw new AlgorithmException("Algorithm.21", e);
    }
  }
}

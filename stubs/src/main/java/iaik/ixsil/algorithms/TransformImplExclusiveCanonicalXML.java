// Stand-in for IAIK's iaik.ixsil.algorithms.TransformImplExclusiveCanonicalXML: the exclusive C14N transform; the
// canonicalization is done by the configured serializer (CanonicalXMLSerializerImpl hands it to Santuario).
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.ExclusiveCanonicalXMLSerializerInterface;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TransformImplExclusiveCanonicalXML extends Transform {
  protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2001/10/xml-exc-c14n#";
  protected static final String SERIALIZER_PROPERTY_ =
      "CanonicalXMLSerializer.ExclusiveCanonicalXMLImplementingClass";

  protected boolean omitComments_ = true;
  protected String inclusiveNamespacePrefixes_;

  public TransformImplExclusiveCanonicalXML() {
    setURI(uri(DEFAULT_ALGORITHM_URI_));
  }

  public void setInclusiveNamespacePrefixes(String inclusiveNamespacePrefixes) {
    inclusiveNamespacePrefixes_ = inclusiveNamespacePrefixes;
  }

  /** Reads the PrefixList of an ec14n:InclusiveNamespaces child, if there is one. */
  public void setParameters(Element transformElement) throws AlgorithmException {
    Element inclusive = DOMUtils.getChildElementByTagNameNS(transformElement, DEFAULT_ALGORITHM_URI_,
        "InclusiveNamespaces", 1);
    if (inclusive != null) {
      inclusiveNamespacePrefixes_ = inclusive.getAttributeNS(null, "PrefixList");
    }
  }

  public Element toElement(Document signatureDOMDoc) throws AlgorithmException {
    Element transformElem = signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Transform");
    transformElem.setAttributeNS(null, "Algorithm", uri_.toString());
    if (inclusiveNamespacePrefixes_ != null && inclusiveNamespacePrefixes_.length() > 0) {
      Element inclusive = signatureDOMDoc.createElementNS(DEFAULT_ALGORITHM_URI_, "ec14n:InclusiveNamespaces");
      inclusive.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ec14n", DEFAULT_ALGORITHM_URI_);
      inclusive.setAttributeNS(null, "PrefixList", inclusiveNamespacePrefixes_);
      transformElem.appendChild(inclusive);
    }
    return transformElem;
  }

  public Object transform() throws AlgorithmException {
    if (inputNodeSet_ == null && inputOctetStream_ == null) {
      throw new AlgorithmException("Algorithm.31");
    }
    if (inputNodeSet_ == null) {
      try {
        inputNodeSet_ = toNodeSet(inputOctetStream_, inputURI_);
      } catch (Exception e) {
        throw new AlgorithmException("Algorithm.33", e);
      }
    }
    try {
      String className = IXSILInit.getInitProperty(SERIALIZER_PROPERTY_);
      if (className == null) {
        throw new InitException("Init.08", new Object[] {SERIALIZER_PROPERTY_});
      }
      Object serializer = Class.forName(className)
          .getMethod("getExclusiveCanonicalXMLSerializer", NodeList.class, String.class, boolean.class)
          .invoke(null, inputNodeSet_, inclusiveNamespacePrefixes_, omitComments_);
      return ((ExclusiveCanonicalXMLSerializerInterface) serializer).serialize();
    } catch (Exception e) {
      throw new AlgorithmException("Algorithm.32", e);
    }
  }
}

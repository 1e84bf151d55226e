package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.CanonicalXMLSerializerInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.InputStream;
import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Canonicalization algorithm implementation for
 * http://www.w3.org/TR/2001/REC-xml-c14n-20010315 (without comments).
 * 
 * 
 */
public class CanonicalizationAlgorithmImplCanonicalXML extends
    CanonicalizationAlgorithm {

  /**
   * Default URI.
   */
  protected final static String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

  // omit comments in the canonicalization process?
  protected boolean omitComments_ = true;

  /**
   * Constructor. Sets the algorithm URI to the default URI.
   */
  public CanonicalizationAlgorithmImplCanonicalXML() {
    try {
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    }
    catch (URIException e) {
      // this should never happen, since the URI is hardcoded in this class
      throw new IXSILRuntimeException("IXSILRuntime.01", e);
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
    Element c14nAlgElement;

    // The prefix property is joined directly to the local name, so any separator must already be
    // part of the property value.
    c14nAlgElement = signatureDOMDoc
        .createElementNS(
            "http://www.w3.org/2000/09/xmldsig#",
            IXSILInit
                .getInitProperty("namespacePrefix.XMLSignature")
                + "CanonicalizationMethod");

    // set "Algorithm" attribute
    c14nAlgElement.setAttributeNS(
        IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
        "Algorithm", uri_.toString());

    return c14nAlgElement;
  }

  /**
   * @see iaik.ixsil.algorithms.CanonicalizationAlgorithm#canonicalize()
   */
  public InputStream canonicalize() throws AlgorithmException {
    // A node set must be set before canonicalizing.
    if (inputNodeSet_ == null) {
      throw new AlgorithmException("Algorithm.22");
    }

    // The configured class must offer a public static getCanonicalXMLSerializer(NodeList,
    // boolean), because invoke is called with a null target.
    try {
      // use reflection for getting the correct serializer

      // get the name of the class from the properties
      String canonicalXMLClassName = IXSILInit
          .getInitProperty("CanonicalXMLSerializer.CanonicalXMLImplementingClass");

      // This InitException is thrown inside the try block, so the caller sees it wrapped as
      // Algorithm.21.
      if (canonicalXMLClassName == null) {
        Object[] args = { "CanonicalXMLSerializer.CanonicalXMLImplementingClass" };
        throw new InitException("Init.08", args);
      }

      // get the class object with the class name
      Class canonicalXMLClass = Class.forName(canonicalXMLClassName);

      // the types of the parameters of the getCanonicalXMLSerializer() method
      Class[] getCanonicalXMLSerializerParams = {
          Class.forName("org.w3c.dom.NodeList"), boolean.class };

      Method method = canonicalXMLClass.getMethod(
          "getCanonicalXMLSerializer",
          getCanonicalXMLSerializerParams);

      // The boolean is boxed for reflective invocation. Comments are always omitted here, because
      // omitComments_ is never changed in this class.
      Object[] methodParams = { inputNodeSet_, new Boolean(omitComments_) };

      // invoke the static method by passing the parameters
      CanonicalXMLSerializerInterface serializer = (CanonicalXMLSerializerInterface)method
          .invoke(null, methodParams);

      // finally invoke the serialize() method
      return serializer.serialize();
    }
    catch (Exception e) {
      throw new AlgorithmException("Algorithm.21", e);
    }
  }
}

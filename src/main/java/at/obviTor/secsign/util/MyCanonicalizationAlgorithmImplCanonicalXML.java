package at.obviTor.secsign.util;

import at.obviTor.util.Log;

import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.CanonicalXMLSerializerImpl;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The class <B>MyCanonicalizationAlgorithmImplCanonicalXML</B> extends the class
 * <CODE>iaik.ixsil.algorithms.CanonicalizationAlgorithm</CODE>.
 */
public class MyCanonicalizationAlgorithmImplCanonicalXML
  extends CanonicalizationAlgorithm
{
  /**
   * The algorithm URI for the Canonical XML algorithm.
   */
  protected static final String DEFAULT_ALGORITHM_URI_ =
    "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
  
  // klassenlevel-log
  private Log log = Log.getInstance();
  
  /**
   * If set to true, comments in the node set to be canonicalized will be
   * omitted in the cannonicalized result. Defaults to `true'.
   */
  protected boolean omitComments_;

  /**
   * Constructor
   * @exception IXSILRuntimeException
   *   if the URI of this canonicalization algorithm cannot be set
   */
  public MyCanonicalizationAlgorithmImplCanonicalXML() {
    super();
    log.write("class MyCanonicalizationAlgorithmImplCanonicalXML: constructor:",2);
    // Comments are dropped unless a caller changes omitComments_; the flag is handed to the
    // serializer on every canonicalize call.
    omitComments_     = true;
    try {
      // The URI is a fixed literal, so the catch is reached only if URI parsing rejects it. It is
      // rethrown unchecked because the constructor declares no checked exceptions.
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    }
    catch (URIException urie) {
      log.write("class MyCanonicalizationAlgorithmImplCanonicalXML: constructor: URIException:" +
          urie.getMessage(),0);
      throw new IXSILRuntimeException("IXSILRuntime.01", urie);
    }
  }

  /**
   * Canonicalization procedure for this algorithm.
   * @return InputStream
   * @exception AlgorithmException
   *   thrown in case of unrecoverable failures
   */
  public InputStream canonicalize()
    throws AlgorithmException
  {
	  log.write("class MyCanonicalizationAlgorithmImplCanonicalXML: canonicalize: start",2);
    // A node set must be supplied before canonicalizing. Without one there is nothing to
    // serialize, so the call fails with Algorithm.22 instead of failing inside the serializer.
    if (super.inputNodeSet_ == null) {
      throw new AlgorithmException("Algorithm.22");
    }
    try {
      log.write("class MyCanonicalizationAlgorithmImplCanonicalXML: canonicalize: before serialize",2);
      InputStream inputStream = CanonicalXMLSerializerImpl.
          getCanonicalXMLSerializer(super.inputNodeSet_,
                                    omitComments_).serialize();
      log.write("class MyCanonicalizationAlgorithmImplCanonicalXML: canonicalize: after serialize",2);
      return inputStream;
    }
    catch (Exception ex) {
      log.write("class MyCanonicalizationAlgorithmImplCanonicalXML: canonicalize: Exception:" +
          ex.getMessage(),0);
      // Any serializer failure, checked or unchecked, is wrapped as Algorithm.21, so callers only
      // ever see AlgorithmException.
      throw new AlgorithmException("Algorithm.21", ex);
    }
  }

  /**
   * Generate a canonicalization method elment
   * @param signatureDOMDoc Owner DOM document to create from
   * @return Element
   */
  public Element toElement(Document signatureDOMDoc)
    throws AlgorithmException
  {
	  log.write("class MyCanonicalizationAlgorithmImplCanonicalXML: toElement: start",2);
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    // The Algorithm attribute cannot be written without a URI, so a missing one fails with
    // Algorithm.20 before any element is created.
    if (super.uri_ == null) {
      throw new AlgorithmException("Algorithm.20");
    }
    Element el = signatureDOMDoc.
                     createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                     "dsig:CanonicalizationMethod");
    log.write("class MyCanonicalizationAlgorithmImplCanonicalXML: toElement: after createElementNS",2);
    // The Algorithm attribute carries the c14n URI that a verifier reads to apply the same
    // canonicalization.
    el.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm", 
                      super.uri_.toString());
    log.write("class MyCanonicalizationAlgorithmImplCanonicalXML: toElement: end",2);
    return el;
  }

}

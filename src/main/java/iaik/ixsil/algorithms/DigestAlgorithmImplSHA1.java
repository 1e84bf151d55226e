/*
 * Computes SHA-1 digests through the JCA MessageDigest and describes itself as a DigestMethod
 * element of an XML signature. The constructor sets the default algorithm URI. digest() needs the
 * inherited input_ stream to be set first; it reads that stream fully into memory and returns the
 * hash as a new stream.
 */
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * DigestAlgorithm implementation for SHA-1.
 * 
 */
public class DigestAlgorithmImplSHA1 extends DigestAlgorithm {

  // default URI
  protected final static String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2000/09/xmldsig#sha1";

  // JCA algorithm identifier
  protected final static String SHA1_JCA_ALGID_ = "SHA-1";

  /**
   * Constructor. Sets the algorithm URI to the default URI.
   */
  public DigestAlgorithmImplSHA1() {
    try {
      // The URI is a constant here, so a URIException signals an internal error and is rethrown
      // unchecked.
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    }
    catch (URIException e) {
      // this should never happen, since the URI is hardcoded in this class
      throw new IXSILRuntimeException("IXSILRuntime.01", e);
    }
  }

  /**
   * @see iaik.ixsil.algorithms.DigestAlgorithm#toElement(Document)
   */
  public Element toElement(Document signatureDOMDoc) throws AlgorithmException {
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");

    // uri_ is needed for the Algorithm attribute below.
    if (uri_ == null) {
      throw new AlgorithmException("Algorithm.20");
    }

    // create the element representation
    Element digestAlgElement;

    // The qualified name is the configured prefix concatenated directly with the local name, so
    // the prefix property must carry its own colon, e.g. "ds:" gives "ds:DigestMethod".
    digestAlgElement = signatureDOMDoc
        .createElementNS(
            "http://www.w3.org/2000/09/xmldsig#",
            IXSILInit
                .getInitProperty("namespacePrefix.XMLSignature")
                + "DigestMethod");

    // set "Algorithm" attribute
    digestAlgElement.setAttributeNS(
        IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
        "Algorithm", uri_.toString());

    return digestAlgElement;
  }

  /**
   * @see iaik.ixsil.algorithms.DigestAlgorithm#digest()
   */
  public InputStream digest() throws AlgorithmException {

    // The input must be set before digest() is called; otherwise it fails with Algorithm.01.
    if (input_ == null) {
      throw new AlgorithmException("Algorithm.01");
    }

    try {
      MessageDigest digester = MessageDigest.getInstance(SHA1_JCA_ALGID_);

      // Reads the whole input into memory; the SHA-1 result is always 20 bytes, even for empty
      // input.
      byte[] digestValue = digester.digest(Utils.readFromInputStream(input_));

      return new ByteArrayInputStream(digestValue);
    }
    catch (Exception e) {
      // A missing SHA-1 provider or a read failure is wrapped as Algorithm.02.
      throw new AlgorithmException("Algorithm.02", e);
    }
  }
}

package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Mac;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Implementation of SignatureAlgorithm for http://www.w3.org/2000/09/xmldsig#hmac-sha1.
 * 
 */
public class SignatureAlgorithmImplHMAC extends SignatureAlgorithm {

  // default URI
  protected final static String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2000/09/xmldsig#hmac-sha1";

  // JCA algorithm identifiers
  protected final static String HMAC_SHA1_JCA_ALGID_ = "HmacSHA1";

  // the MAC output length
  protected int outputLength_;

  // the secret key
  protected Key secretKey_;

  /**
   * Constructor. Sets the algorithm URI to the default URI.
   */
  public SignatureAlgorithmImplHMAC() {
    try {
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    }
    catch (URIException e) {
      // this should never happen, since the URI is hardcoded in this class
      throw new IXSILRuntimeException("IXSILRuntime.01", e);
    }

    // 160 bits is the full HMAC-SHA1 output, so by default no truncation happens.
    outputLength_ = 160;
  }

  /**
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#setParameters(Element)
   */
  public void setParameters(Element algorithmElement) throws AlgorithmException {
    Utils.checkArgForNull(algorithmElement, "algorithmElement");

    try {
      // Only the first HMACOutputLength child in the XMLDSig namespace is read. If it is absent,
      // the current length is kept.
      Node hmacLengthElement = DOMUtils.getChildElementByTagNameNS(
          algorithmElement, "http://www.w3.org/2000/09/xmldsig#",
          "HMACOutputLength", 1);

      if (hmacLengthElement != null) {
        // get the text contents of the HMACOutputLengthElement
        Text hmacLengthText = (Text)hmacLengthElement.getFirstChild();

        // An empty element is rejected. A non-Text first child or non-numeric text fails below and
        // becomes Algorithm.05.
        if (hmacLengthText == null) {
          throw new AlgorithmException("Algorithm.03");
        }

        // parse the output length
        int outputLength = new Integer(hmacLengthText.getNodeValue().trim())
            .intValue();

        // check that the length is a multiple of 8 between 80 and 160
        if ((outputLength % 8 != 0) || (outputLength > 160) ||
            (outputLength < 80)) {

          // Allowed values run from 80 to 160 in steps of 8. For example, 96 passes and 100 fails.
          throw new AlgorithmException("Algorithm.04");
        }
        outputLength_ = outputLength;
      }
    }
    catch (Exception e) {
      // The specific codes Algorithm.03 and Algorithm.04 are passed through rather than wrapped.
      if (e instanceof AlgorithmException) {
        throw (AlgorithmException)e;
      }
      throw new AlgorithmException("Algorithm.05", e);
    }
  }

  /**
   * Set the HMAC output length.
   * 
   * @param outputLength
   *          the number of bits the HMAC should be truncated.
   * @exception AlgorithmException
   *              if the HMAC output length is not >= 80, <= 160 and a multiple of
   *              8.
   * 
   */
  public void setOutputLength(int outputLength) throws AlgorithmException {
    // This uses the same rule as setParameters. The value is stored only after it passes.
    if ((outputLength < 80) || (outputLength > 160)
        || ((outputLength % 8) != 0)) {

      throw new AlgorithmException("Algorithm.04");
    }
    outputLength_ = outputLength;
  }

  /**
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#toElement(Document)
   */
  public Element toElement(Document signatureDOMDoc) throws AlgorithmException {
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");

    if (uri_ == null) {
      throw new AlgorithmException("Algorithm.20");
    }

    // create the element representation
    Element signatureAlgElement = signatureDOMDoc
        .createElementNS(
            "http://www.w3.org/2000/09/xmldsig#",
            IXSILInit
                .getInitProperty("namespacePrefix.XMLSignature")
                + "SignatureMethod");

    // set "Algorithm" attribute
    signatureAlgElement.setAttributeNS(
        IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
        "Algorithm", uri_.toString());

    // The default of 160 is never written, so reading the element back without the child yields
    // 160 again.
    if (outputLength_ != 160) {
      // append the HMACOutputLength element, if the default is different
      // default is not appended
      Element hmacLengthElement = signatureDOMDoc
          .createElementNS(
              "http://www.w3.org/2000/09/xmldsig#",
              IXSILInit
                  .getInitProperty("namespacePrefix.XMLSignature")
                  + "HMACOutputLength");

      hmacLengthElement.appendChild(signatureDOMDoc
          .createTextNode(Integer.toString(outputLength_)));

      signatureAlgElement.appendChild(hmacLengthElement);
    }

    return signatureAlgElement;
  }

  /**
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#sign()
   */
  public InputStream sign() throws AlgorithmException {

    if (secretKey_ == null) {
      throw new AlgorithmException("Algorithm.06");
    }

    if (input_ == null) {
      throw new AlgorithmException("Algorithm.07");
    }

    try {
      // get a Mac instance for the algorithm:
      // if no jce provider name was given, use the default one
      Mac mac = (jCEProviderName_ == null) ? Mac.getInstance(HMAC_SHA1_JCA_ALGID_)
          : Mac.getInstance(HMAC_SHA1_JCA_ALGID_, jCEProviderName_);

      // The key is used as given. Its type must be acceptable to the chosen Mac provider.
      mac.init(secretKey_);

      // The whole input is read into memory before the MAC is computed.
      byte[] output = mac.doFinal(Utils.readFromInputStream(input_));

      // now truncate the mac value
      return new ByteArrayInputStream(output, 0, outputLength_ / 8);
    }
    catch (Exception e) {
      throw new AlgorithmException("Algorithm.08", e);
    }
  }

  /**
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#verify(InputStream)
   */
  public boolean verify(InputStream signature) throws AlgorithmException {
    Utils.checkArgForNull(signature, "signature");

    // Verification recomputes the truncated MAC through sign(). The supplied value must therefore
    // match it byte for byte, including its length. A missing key or input surfaces as
    // Algorithm.09.
    try {
      return MessageDigest.isEqual(Utils.readFromInputStream(sign()), Utils
          .readFromInputStream(signature));
    }
    catch (Exception e) {
      throw new AlgorithmException("Algorithm.09", e);
    }
  }

  /**
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#setSignerKey(Key)
   */
  public void setSignerKey(Key signerKey) {
    Utils.checkArgForNull(signerKey, "signerKey");

    // Signer and verifier keys share one field, because HMAC uses the same secret for both.
    this.secretKey_ = signerKey;
  }

  /**
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#setVerifierKey(Key)
   */
  public void setVerifierKey(Key verifierKey) {
    Utils.checkArgForNull(verifierKey, "verifierKey");

    this.secretKey_ = verifierKey;
  }

  /**
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#verifierKeyUnknown()
   */
  public boolean verifierKeyUnknown() {
    return secretKey_ == null;
  }
}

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
import java.security.Key;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents the <code>rsa-sha1</code> or
 * <code>sha1-rsa</code> signature algorithm.
 *
 */
public class SignatureAlgorithmImplRSA
  extends SignatureAlgorithm
{
  /** URI of the default algorithm. */
  protected final static String DEFAULT_ALGORITHM_URI_ =
    "http://www.w3.org/2000/09/xmldsig#rsa-sha1";

  /** JCA algorithm ID. */
  protected final static String RSA_JCA_ALGID_ =
    "SHA1withRSA";


  /**
   * The private key of the signer.
   */
  protected RSAPrivateKey privateKey_;

  /**
   * The public key of the verifier.
   */
  protected RSAPublicKey publicKey_;




  /**
   * Creates the signature algorithm and sets its default URI.
   */
  public SignatureAlgorithmImplRSA(
  )
  {
    // The default URI is a fixed literal; a URIException is rethrown unchecked because the
    // constructor declares no checked exceptions.
    try {
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    }
    catch (URIException uriE) {
      throw new IXSILRuntimeException("IXSILRuntime.01", uriE);
    }
  }


  /**
   * Serializes this algorithm to DOM and returns the resulting DOM element.
   *
   * @param signatureDOMDoc  the DOM document of the signature to which the
   *   returned DOM element should be assigned
   *
   * @return the DOM element which represents this algorithm
   *
   * @exception AlgorithmException thrown if some error occured during
   *   the serialization
   */
  public Element toElement(
    Document signatureDOMDoc
  )
    throws AlgorithmException
  {
    // check args
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");

    // Without a URI there is no value for the Algorithm attribute, so serialization stops before
    // any element is created.
    if (uri_ == null) {
      throw new AlgorithmException("Algorithm.20");
    }


    // construct a new DOM node for <SignatureMethod>
    Element signatureMethodElem =
      signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature")
          + "SignatureMethod"
      );
    // The attribute carries whatever URI is current, which setURI may have changed from the
    // default.
    signatureMethodElem.setAttributeNS(
      IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
      "Algorithm",
      uri_.toString()
    );

    return signatureMethodElem;
  }


  /**
   * Performs the signature generation.
   *
   * @return the signature value
   *
   * @exception AlgorithmException thrown if the signer key was not specified
   *   (by <code>setSignerKey</code>), if the data to be signed was not
   *   specified (by <code>setInput</code>), or in case of any other
   *   signature generation error..
   */
  public InputStream sign(
  )
    throws AlgorithmException
  {
    Signature signatureEngine;
    byte[] signedData;

    // check settings
    if (privateKey_ == null) {
      // Preconditions: setSignerKey and setInput must both have been called before signing.
      throw new AlgorithmException("Algorithm.15");
    }
    if (input_ == null) {
      throw new AlgorithmException("Algorithm.16");
    }

    // sign the data
    try {
      // With no provider name the JCA picks an installed provider that offers SHA1withRSA;
      // otherwise only the named provider is asked, and an unknown name ends as Algorithm.17.
      signatureEngine =
        jCEProviderName_ == null
          ? Signature.getInstance(RSA_JCA_ALGID_)
             : Signature.getInstance(RSA_JCA_ALGID_, jCEProviderName_);
      // initSign must precede update; the whole input is then read into memory and passed in one
      // update call.
      signatureEngine.initSign(privateKey_);

      // compute the signature
      signatureEngine.update(Utils.readFromInputStream(input_));
      signedData = signatureEngine.sign();
    }
    catch (Exception e) {
      throw new AlgorithmException("Algorithm.17", e);
    }

    // The raw signature bytes from the engine are returned, with no base64 encoding applied.
    return new ByteArrayInputStream(signedData);
  }


  /**
   * Performs the signature verification.
   *
   * @return <code>true</code> if the signature is valid, <code>false</code> if
   *   the signature is invalid
   *
   * @exception AlgorithmException thrown if the verifier key was not specified
   *   (by <code>setVerifierKey</code>), if the data to be verified was not
   *   specified (by <code>setInput</code>), or in case of any other
   *   signature verification error.
   */
  public boolean verify(
    InputStream signature
  )
    throws AlgorithmException
  {
    Signature signatureEngine;

    // check args
    Utils.checkArgForNull(signature, "signature");

    // check settings
    if (publicKey_ == null) {
      throw new AlgorithmException("Algorithm.18");
    }
    if (input_ == null) {
      throw new AlgorithmException("Algorithm.11");
    }

    // verify the data
    try {
      // The engine is looked up by algorithm name alone, so any installed provider offering
      // SHA1withRSA may serve.
      signatureEngine =
        Signature.getInstance(RSA_JCA_ALGID_);
      signatureEngine.initVerify(publicKey_);

      // verify the signature
      signatureEngine.update(Utils.readFromInputStream(input_));
      // A signature that does not match yields false; malformed signature bytes can make the
      // engine throw instead, which ends as Algorithm.19.
      return signatureEngine.verify(Utils.readFromInputStream(signature));
    }
    catch (Exception e) {
      // An AlgorithmException passes through unchanged so its message key is kept; every other
      // exception is wrapped.
      if (e instanceof AlgorithmException) {
        throw (AlgorithmException)e;
      }
      else {
        throw new AlgorithmException("Algorithm.19", e);
      }
    }
  }


  /**
   * Sets the RSA private key of the signer.
   *
   * @param signerKey  the RSA private key of the signer
   */
  public void setSignerKey(
    RSAPrivateKey signerKey
  )
  {
    Utils.checkArgForNull(signerKey, "signerKey");

    privateKey_ = signerKey;
  }


  /**
   * Sets the RSA public key of the verifier.
   *
   * @param verifierKey  the RSA public key of the verifier
   *
   * @exception AlgorithmException thrown if the specified key is no
   *   RSA public key
   */
  public void setVerifierKey(
    Key verifierKey
  )
    throws AlgorithmException
  {
    Utils.checkArgForNull(verifierKey, "verifierKey");

    // Only RSA public keys suit the SHA1withRSA engine; other key types are rejected here rather
    // than failing later at initVerify.
    if (! (verifierKey instanceof RSAPublicKey)) {
      throw new AlgorithmException("Algorithm.35");
    }

    // set the public key
    publicKey_ = (RSAPublicKey)verifierKey;
  }


  /**
   * Returns <code>true</code> if the key which should be used for verification
   * is unknown, <code>false</code> otherwise.
   *
   * @return <code>true</code> if the key which should be used for verification
   *   is unknown, <code>false</code> otherwise.
   */
  public boolean verifierKeyUnknown(
  )
  {
    // Stays true until setVerifierKey has accepted a key.
    return publicKey_ == null;
  }

}

package at.obviTor.secsign.ixsiladdon;

import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.security.ecc.interfaces.ECDSAPrivateKey;
import iaik.security.ecc.interfaces.ECDSAPublicKey;
import iaik.security.ecc.util.SignatureFormater;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.Signature;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents the implementation for the Algorithm "ECDSA over GF (2^m)
 * Characteristic Two Test Curve C2TNB191V1".<BR>
 * Only signature verification is supported.<P>
 *
 * @see iaik.ixsil.algorithms.SignatureAlgorithm
 * @see SignatureAlgorithmImplECDSAP192
 */
public class SignatureAlgorithmImplECDSAC2TNB191V1 extends SignatureAlgorithm {

  /**
   * The JCA algorithm ID for the ECDSA algorithm.<P>
   */
  protected final static String ECDSA_JCA_ALGID_ = "ECDSA";

  /**
   * An <CODE>http://</CODE> URI which denotes the ECDSA-SHA1
   * algorithm.<P>
   */
  protected static final String DEFAULT_ALGORITHM_URI_ =
      "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1";

  /**
   * The private key used in this implementation.<P>
   */
  protected ECDSAPrivateKey privateKey_;

  /**
   * The public key used in this implementation.<P>
   */
  protected ECDSAPublicKey publicKey_;

  // CONSTRUCTORS ----------------------------------------------------------------

  /**
   * Constructor.<P>
   *
   * Sets the algorithm URI to the ECDSA-SHA1 URI.<P>
   *
   * @exception iaik.ixsil.exceptions.IXSILRuntimeException
   * thrown if the URI cannot be created.
   */
  public SignatureAlgorithmImplECDSAC2TNB191V1() {
    super();

    try {
      // The URI is fixed to ecdsa-sha1 here, so toElement does not fail with Algorithm.20 unless
      // the URI is later cleared.
      this.setURI(new URI(DEFAULT_ALGORITHM_URI_));
    }
    catch (URIException e) {
      // A bad URI turns into an unchecked exception, because a constructor cannot throw
      // AlgorithmException.
      throw new IXSILRuntimeException("IXSILRuntime.01", e);  //$NON-NLS-1$
    }
  }

  // PUBLIC METHODS --------------------------------------------------------------

  /**
   * Convert this <CODE>SignatureAlgorithmImplECDSAC2TNB191V1</CODE> instance to a
   * <CODE>SignatureMethod</CODE> XML element.<P>
   */
  public Element toElement(Document signatureDOMDoc) throws AlgorithmException
  {
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
      
    // check whether algorithm URI was set up properly
    if (uri_ == null) { throw new AlgorithmException("Algorithm.20"); }  //$NON-NLS-1$
    
    // Create <ds:SignatureMethod>
    Element signatureMethodEl = signatureDOMDoc.createElementNS(
        "http://www.w3.org/2000/09/xmldsig#", 
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "SignatureMethod"); //$NON-NLS-1$
    
    // the attribute URI used to identify the signature algorithmus
    signatureMethodEl.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
        "Algorithm", uri_.toString()); //$NON-NLS-1$
    
    return signatureMethodEl;
  }

  /**
   * Signature generation is not supported by this algorithm.<P>
   *
   * @return always <CODE>null</CODE>.
   *
   * @exception iaik.ixsil.exceptions.AlgorithmException
   * declared by the base class.
   */
  public InputStream sign() throws AlgorithmException {
    // signing is not supported
    return null;
  }

  /**
   * Verify the signature obtained via the <CODE>InputStream</CODE> over the actually
   * set and read data using the verifying key set via {@link #setVerifierKey}
   * before.<P>
   *
   * @param signatureInputStream the <CODE>InputStream</CODE> on the signature to be
   * verified.
   *
   * @return true if the signature matches the actually set data and verifying key.
   *
   * @exception iaik.ixsil.exceptions.AlgorithmException
   * thrown if some error occurs.
   */
  public boolean verify(InputStream signatureInputStream) throws AlgorithmException {
     
    // normal argument check
    Utils.checkArgForNull(signatureInputStream, "signature");
    
    // check, whether verifier key is given
    if (publicKey_ == null) { throw new AlgorithmException("Algorithm.13"); }  //$NON-NLS-1$
    
    // check, whether input data is given
    if (input_ == null) { throw new AlgorithmException("Algorithm.11"); }  //$NON-NLS-1$
    
    try {
      // read the signature octets (complete)
      byte[] signature = Utils.readFromInputStream(signatureInputStream);

      // The signature must be 48 octets, which is two 24-octet values. Any other length is
      // rejected before a Signature instance is created.
      if(signature.length != 48){
    	  throw new AlgorithmException("Algorithm.37");
      }
      
      // The 48 octets are re-encoded as a DER SEQUENCE of two INTEGERs before they go to the
      // JCA "ECDSA" verifier, as in SignatureAlgorithmImplECDSAP192.
      Signature verifier = Signature.getInstance(ECDSA_JCA_ALGID_);
      
      // set the ECC public key
      verifier.initVerify(publicKey_);
      
      // Input data is read only after the verifier has been initialised with the public key.
      verifier.update(Utils.readFromInputStream(input_));
      
      // eventually verify the signature
      return verifier.verify(SignatureFormater.getSignature(new BigInteger(1, Arrays.copyOfRange(signature, 0, 24)),
          new BigInteger(1, Arrays.copyOfRange(signature, 24, 48))));
    }
    catch (Exception e)
    {
      // AlgorithmException is rethrown as is, so the length error Algorithm.37 is not wrapped. All
      // other failures become Algorithm.14.
      if (e instanceof AlgorithmException) { throw (AlgorithmException) e; }
      throw new AlgorithmException("Algorithm.14", e); //$NON-NLS-1$
    }
  }

  // SIGNATURE ALGORITHM SPECIFIC PUBLIC METHODS ---------------------------------

  /**
   * Set the key to be used for signature generation.<P>
   *
   * @param signerKey the signing key to be used.<P>
   */
  public void setSignerKey(ECDSAPrivateKey signerKey) {
    // normal argument check
    Utils.checkArgForNull(signerKey, "signerKey");
    
    // Unlike SignatureAlgorithmImplECDSAP192, no curve-order length check is applied to the key
    // here.
    this.privateKey_ = signerKey;
  }

  /**
   * Set the key to be used for signature verification.<P>
   * An already set key is overwritten.<P>
   *
   * @param verifierKey the verifying key to be used.<P>
   *
   * @exception iaik.ixsil.exceptions.AlgorithmException
   * thrown if the given key is not an <CODE>ECDSAPublicKey</CODE>.
   */
  public void setVerifierKey(Key verifierKey) throws AlgorithmException {
    // normal argument check
    Utils.checkArgForNull(verifierKey, "verifierKey");

    // key type check
    if (verifierKey instanceof ECDSAPublicKey == false) {
      // Non-ECDSA keys are rejected, and any previously set key stays in place.
      throw new AlgorithmException("Algorithm.36"); //$NON-NLS-1$
    }
    
    // A previously set verifying key is replaced.
    publicKey_ = (ECDSAPublicKey)verifierKey;
   }
  
  /**
   * Returns true when no Verifierkey has been set or if it has been reseted.<P>
   */
  public boolean verifierKeyUnknown () {
    // This is true until setVerifierKey succeeds at least once.
    return (publicKey_ == null);
  }

}

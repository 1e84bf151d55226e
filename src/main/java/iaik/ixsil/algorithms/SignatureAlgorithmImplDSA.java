package iaik.ixsil.algorithms;

import iaik.asn1.ASN1;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of SignatureAlgorithm for http://www.w3.org/2000/09/xmldsig#dsa-sha1.
 * 
 */
public class SignatureAlgorithmImplDSA extends SignatureAlgorithm {

  // default URI
  protected final static String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";

  // JCA algorithm identifiers
  protected final static String DSA_JCA_ALGID_ = "SHA1withDSA";

  // the private key
  protected DSAPrivateKey privateKey_;

  // the public key
  protected DSAPublicKey publicKey_;

  /**
   * Constructor. Sets the algorithm URI to the default URI.
   */
  public SignatureAlgorithmImplDSA() {
    try {
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    }
    catch (URIException e) {
      // this should never happen, since the URI is hardcoded in this class
      throw new IXSILRuntimeException("IXSILRuntime.01", e);
    }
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
    Element signatureAlgElement;

    signatureAlgElement = signatureDOMDoc
        .createElementNS(
            "http://www.w3.org/2000/09/xmldsig#",
            IXSILInit
                .getInitProperty("namespacePrefix.XMLSignature")
                + "SignatureMethod");

    // set "Algorithm" attribute
    signatureAlgElement.setAttributeNS(
        IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
        "Algorithm", uri_.toString());

    return signatureAlgElement;
  }

  /**
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#sign()
   */
  public InputStream sign() throws AlgorithmException {

    // Signing needs both a private key and input. Their absence is reported with distinct codes.
    if (privateKey_ == null) {
      throw new AlgorithmException("Algorithm.10");
    }

    if (input_ == null) {
      throw new AlgorithmException("Algorithm.11");
    }

    try {
      // get a Signature instance for the algorithm:
      // if no JCE provider name was given, use the default one
      Signature signer = (jCEProviderName_ == null) ? Signature
          .getInstance(DSA_JCA_ALGID_) : Signature.getInstance(DSA_JCA_ALGID_,
          jCEProviderName_);

      signer.initSign(privateKey_);

      signer.update(Utils.readFromInputStream(input_));
      // the DSA value Asn1.DERSequence[ r, s ] is returned
      byte[] derSignature = signer.sign();
      
      // The provider returns a DER SEQUENCE of two INTEGERs. r is component 0 and s is component
      // 1.
      ASN1 signatureASN1 = new ASN1(derSignature);

      // get the result of sign()
      INTEGER r = (INTEGER)signatureASN1.getComponentAt(0);
      INTEGER s = (INTEGER)signatureASN1.getComponentAt(1);

      // BigInteger.toByteArray is minimal two's complement, so the result can be 21 bytes (a
      // leading 0x00 sign byte) or fewer than 20 bytes.
      byte[] rValue = ((BigInteger)r.getValue()).toByteArray();
      byte[] sValue = ((BigInteger)s.getValue()).toByteArray();
      
      rValue = removeSignumAndAlign20(rValue);
      sValue = removeSignumAndAlign20(sValue);

      // The output is the fixed-width concatenation r||s, 20 bytes each, rather than the DER form.
      byte[] returnBytes = new byte[40];
      
      System.arraycopy(rValue, 0, returnBytes, 0, 20);
      System.arraycopy(sValue, 0, returnBytes, 20, 20);

      return new ByteArrayInputStream(returnBytes);
    }
    catch (Exception e) {
      throw new AlgorithmException("Algorithm.12", e);
    }
  }

  /**
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#verify(InputStream)
   */
  public boolean verify(InputStream signature) throws AlgorithmException {
    Utils.checkArgForNull(signature, "signature");

    if (publicKey_ == null) {
      throw new AlgorithmException("Algorithm.13");
    }

    if (input_ == null) {
      throw new AlgorithmException("Algorithm.11");
    }

    try {
      byte[] signatureBytes = Utils.readFromInputStream(signature);
      
      // Only the 40-byte r||s form is accepted. It is rethrown below as Algorithm.37, not wrapped.
      if (signatureBytes.length != 40) {
        throw new AlgorithmException("Algorithm.37");
      }

      // split the given value in the two components r and s
      byte[] rValue = new byte[21];
      // A leading zero byte makes BigInteger read each 20-byte half as positive, even when its top
      // bit is set.
      byte[] sValue = new byte[21];
      
      // pad first byte with 0x00
      System.arraycopy(signatureBytes, 0, rValue, 1, 20);
      System.arraycopy(signatureBytes, 20, sValue, 1, 20);
      
      BigInteger r = new BigInteger(rValue);
      BigInteger s = new BigInteger(sValue);

      // build an ASN.1 structure from them
      ConstructedType signatureASN1 = new SEQUENCE();

      signatureASN1.addComponent(new INTEGER(r));
      signatureASN1.addComponent(new INTEGER(s));

      // get the bytes representation
      byte[] derSignature = new ASN1(signatureASN1).toByteArray();

      // get a Signature instance for the algorithm from the default provider
      Signature verifier = Signature.getInstance(DSA_JCA_ALGID_);

      verifier.initVerify(publicKey_);

      verifier.update(Utils.readFromInputStream(input_));

      return verifier.verify(derSignature);
    }
    catch (Exception e) {
      // This keeps specific AlgorithmException codes such as Algorithm.37 from being masked by
      // Algorithm.14.
      if (e instanceof AlgorithmException) {
        throw (AlgorithmException)e;
      }
      throw new AlgorithmException("Algorithm.14", e);
    }
  }

  /**
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#setSignerKey(Key)
   */
  public void setSignerKey(DSAPrivateKey signerKey) {
    Utils.checkArgForNull(signerKey, "signerKey");

    this.privateKey_ = signerKey;
  }

  /**
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#setVerifierKey(Key)
   */
  public void setVerifierKey(Key verifierKey) throws AlgorithmException {
    Utils.checkArgForNull(verifierKey, "verifierKey");

    // Any key type other than DSAPublicKey is rejected with Algorithm.36.
    if (!(verifierKey instanceof DSAPublicKey)) {
      throw new AlgorithmException("Algorithm.36");
    }

    this.publicKey_ = (DSAPublicKey)verifierKey;
  }

  /**
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#verifierKeyUnknown()
   */
  public boolean verifierKeyUnknown() {
    return publicKey_ == null;
  }
  
  /**
   * Removes the overflow byte and aligns the given
   * value on a 20 byte representation.
   * 
   * @param in the input to trim/align
   * @return the aligned value as 20 byte array
   */
  protected byte[] removeSignumAndAlign20(byte[] in) {
    
    // A shorter input is right-aligned with leading zeros. For example, a 19-byte value lands at
    // offset 1.
    byte[] out = new byte[20];
    Arrays.fill(out, (byte)0);
    
    // With 21 bytes the first byte is taken to be the sign byte and dropped. An input longer than
    // 21 bytes makes arraycopy throw.
    if (in.length == 21) {
      // overflow byte. remove
      System.arraycopy(in, 1, out, 0, 20);
    } else {
      // there is a possibility that leading bytes were cut
      System.arraycopy(in, 0, out, 20 - in.length, in.length);
    }
    
    return out;
  }

}

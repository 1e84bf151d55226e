package at.obviTor.secsign.ixsiladdon;

import iaik.asn1.ASN1;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.Utils;
import iaik.security.ecc.interfaces.ECDSAPrivateKey;
import iaik.security.ecc.interfaces.ECDSAPublicKey;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.Signature;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *
 * This class represents the implementation of the Algorithm
 * "ECDSA over GF(p) (P-192) with SHA-1 message Hash" algorithm and which is
 * sometimes called simply "ecdsa-with-SHA1".<BR>
 *
 * @see iaik.ixsil.algorithms.SignatureAlgorithm
 * @see SignatureAlgorithmImplECDSAC2TNB191V1
 */
public class SignatureAlgorithmImplECDSAP192 extends SignatureAlgorithm {

  // CONSTANTS -------------------------------------------------------------------

  /**
   * The JCA ID for this algorithm "ecdsa-with-SHA1".<P>
   */
  protected static final String ECDSA_JCA_ALGID_ = "ecdsa-with-SHA1"; //$NON-NLS-1$

  // INSTANCE VARIABLES ----------------------------------------------------------

  /**
   * The private key used in this implementation.<P>
   */
  protected ECDSAPrivateKey privateKey_;

  /**
   * The public key used in this implementation.<P>
   */
  protected ECDSAPublicKey publicKey_;

  // PUBLIC METHODS --------------------------------------------------------------

  /**
   * Convert this <CODE>SignatureAlgorithmImplECDSAP192</CODE> instance to a
   * <CODE>SignatureMethod</CODE> XML element.<P>
   */
  public Element toElement(Document signatureDOMDoc) throws AlgorithmException
  {
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc"); //$NON-NLS-1$
      
    // check whether algorithm URI was set up properly
    if (this.uri_ == null) {
      // No constructor here sets the URI, so setURI must be called before toElement or this
      // exception is thrown.
      throw new AlgorithmException("Algorithm.20");  //$NON-NLS-1$
    }

    // Create ds:SignatureMethod
    Element signatureMethodEl = signatureDOMDoc.createElementNS(
        "http://www.w3.org/2000/09/xmldsig#",
        IXSILInit.getInitProperty(
        "namespacePrefix.XMLSignature") +
        "SignatureMethod"); //$NON-NLS-1$

    // the attribute URI used to identify the signature algorithm
    signatureMethodEl.setAttributeNS(
        IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm", //$NON-NLS-1$
        this.uri_.toString());

    return signatureMethodEl;
  }

  /**
   * Generate the signature over the read input (set via setInputStream)
   * using the signing key set via
   * {@link #setSignerKey method setSignerKey} before.<P>
   *
   * @return the <CODE>InputStream</CODE> on the resulting signature.
   *
   * <PRE>
   * @throws iaik.ixsil.exceptions.AlgorithmException
   * thrown if some error occurs.
   * </PRE>
   */
  public InputStream sign() throws AlgorithmException {

    // check whether signing key is set at all
    if (this.privateKey_ == null) {
      throw new AlgorithmException("Algorithm.10"); //$NON-NLS-1$
    }

    // check, whether input data is given
    if (this.input_ == null) {
      throw new AlgorithmException("Algorithm.11");  //$NON-NLS-1$
    }

    try {
      // get the ECDSA with SHA1 implementation
      Signature signature = Signature.getInstance(ECDSA_JCA_ALGID_);
      
      // set the key
      signature.initSign(privateKey_);
      
      // read the input data (complete)
      signature.update(Utils.readFromInputStream(this.input_));

      // generate the signature
      byte[] asn1Signature = signature.sign();
      
      // the JCA signature is DER encoded (SEQUENCE (INTEGER (r), INTEGER (s))),
      // XMLDSig expects r and s as plain concatenated octets

      // DER decode
      ASN1 asn1Decoder = new ASN1(asn1Signature);
      // Component 0 of the DER SEQUENCE is r and component 1 is s.
      INTEGER asnIntegerR = (INTEGER) asn1Decoder.getComponentAt(0);
      INTEGER asnIntegerS = (INTEGER) asn1Decoder.getComponentAt(1);

      // get the r and s octets
      byte[] byteR = ((BigInteger)asnIntegerR.getValue()).toByteArray();
      // toByteArray gives a minimal two's-complement form. A 24-byte value with its top bit set
      // comes out as 25 bytes with a leading zero. A value with leading zero octets comes out
      // shorter than 24 bytes.
      byte[] byteS = ((BigInteger)asnIntegerS.getValue()).toByteArray();

      // Both values are normalised to exactly 24 octets. For example, a 25-byte array loses its
      // first byte, and a 22-byte array gets two leading zero bytes.
      byte[] resultR = removeSignumAndAlign24(byteR);
      byte[] resultS = removeSignumAndAlign24(byteS);

      // XMLDSig ECDSA signature
      byte[] result = new byte[48];
      // The layout is fixed: r fills octets 0 to 23 and s fills octets 24 to 47, each big-endian.
      System.arraycopy(resultR, 0, result, 0, 24);
      System.arraycopy(resultS, 0, result, 24, 24);

      return new ByteArrayInputStream(result);
    }
    catch (Exception e) {
      // Every failure, including a missing algorithm provider or an unexpected DER structure, is
      // reported as Algorithm.12.
      throw new AlgorithmException("Algorithm.12", e);  //$NON-NLS-1$
    }
  }

  /**
   * Verify the signature obtained via the <CODE>InputStream</CODE> over the input 
   * set via setInputStream method and using the verifying key set via
   * {@link #setVerifierKey method setVerifierKey} before.<P>
   *
   * @param signature the <CODE>InputStream</CODE> on the signature to
   * be verified.
   *
   * @return true if the signature is correct.
   *
   * <PRE>
   * @throws iaik.ixsil.exceptions.AlgorithmException
   * thrown if some error occurs.
   * </PRE>
   */
  public boolean verify(InputStream signature) throws AlgorithmException {

    // normal argument check
    Utils.checkArgForNull(signature, "signature");  //$NON-NLS-1$

    // check whether verifying key is set at all
    if (this.publicKey_ == null) {
      throw new AlgorithmException("Algorithm.13"); //$NON-NLS-1$
    }

    // check, whether input data is given
    if (this.input_ == null) {
      throw new AlgorithmException("Algorithm.11"); //$NON-NLS-1$
    }

    try {
      // read the signature octets (complete)
      byte[] xmlDsigSignature = Utils.readFromInputStream(signature);

      // Only the fixed 48-octet form produced by sign is accepted, otherwise Algorithm.37 is
      // thrown.
      if(xmlDsigSignature.length != 48){
    	  throw new AlgorithmException("Algorithm.37");
      }
      // convert XMLDSig in the ASN.1 / JCA format
      byte[] derDecoderR = new byte[25];
      byte[] derDecoderS = new byte[25];

      System.arraycopy(xmlDsigSignature, 0, derDecoderR, 1, 24);
      System.arraycopy(xmlDsigSignature, 24, derDecoderS, 1, 24);

      // The octets are taken as big-endian magnitudes. Leading zero octets do not change the
      // value.
      BigInteger integerR = new BigInteger(derDecoderR);
      BigInteger integerS = new BigInteger(derDecoderS);

      // The JCA verifier expects the DER form SEQUENCE (INTEGER r, INTEGER s), so it is rebuilt
      // here from the plain octets.
      final SEQUENCE derSequence = new SEQUENCE();

      final INTEGER componentInteger0 = new INTEGER(integerR);
      derSequence.addComponent(componentInteger0);
      final INTEGER componentInteger1 = new INTEGER(integerS);
      derSequence.addComponent(componentInteger1);

      ASN1 asn1 = new ASN1(derSequence);
      byte[] derEncodedSequence = asn1.toByteArray();

      // get the ECDSA with SHA1 implementation
      Signature verifier = Signature.getInstance(ECDSA_JCA_ALGID_);
      
      // set the key
      verifier.initVerify(publicKey_);

      // Input data is read only after initVerify has succeeded with the public key.
      verifier.update(Utils.readFromInputStream(this.input_));

      // eventually verify the signature
      boolean verified = verifier.verify(derEncodedSequence);
     
      return verified;
    }
    catch (Exception e)
    {
      // AlgorithmException is rethrown unchanged, so Algorithm.37 keeps its own code. Any other
      // failure becomes Algorithm.14.
      if (e instanceof AlgorithmException) {
        throw (AlgorithmException)e;
      }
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
    Utils.checkArgForNull(signerKey, "signerKey"); //$NON-NLS-1$
    // additional check of the curve order length
    Utils.checkArgForCondition("signerKey", //$NON-NLS-1$
                         signerKey.getParameter().getR().toByteArray().length != 25);
    // The key is stored only after the null check and the curve-order length check.
    this.privateKey_ = signerKey;
  }

  /**
   * Set the key to be used for signature verification.<P>
   *
   * @param verifierKey the verifying key to be used.<P>
   *
   * <PRE>
   * @throws iaik.ixsil.exceptions.AlgorithmException
   * thrown if the given key is not an <CODE>ECDSAPublicKey</CODE>.
   * </PRE>
   */
  public void setVerifierKey(Key verifierKey) throws AlgorithmException {
    // normal argument check
    Utils.checkArgForNull(verifierKey, "verifierKey");  //$NON-NLS-1$
   
    if (verifierKey instanceof ECDSAPublicKey == false) {
      throw new AlgorithmException("Algorithm.36");
    }

    // The curve order is checked by the length of its two's-complement encoding. A 192-bit order
    // with its top bit set encodes as 24 bytes plus a sign byte, giving 25.
    Utils.checkArgForCondition("signerKey",
                     ((ECDSAPublicKey)verifierKey).getParameter().getR().toByteArray().length != 25);  //$NON-NLS-1$

    // A previously set verifying key is overwritten.
    publicKey_ = (ECDSAPublicKey)verifierKey;
  }

  /**
   * Returns <CODE>true</CODE> when no verifying key has been set
   * or if it has been reset.<P>
   */
  public boolean verifierKeyUnknown() {
    return(publicKey_ == null);
  }

  // PROTECTED METHODS -----------------------------------------------------------

  /**
   * Removes the signum byte and creates a numeric Interval of 0...p-1<P>
   * @param input the input byte array<P>
   * @return the resulting byte array<P>
   */
  protected byte[] removeSignumAndAlign24(byte[] input){
    // The result starts as 24 zero bytes, so a shorter input is left-padded with zeros when it is
    // copied to the right end.
    byte[] result = new byte[24];
    Arrays.fill(result, (byte)0);

    // A 25-byte input carries a leading sign byte that is dropped. Values below the 192-bit curve
    // order never need more than 25 bytes.
    if(input.length == 25){
      // remove signum and align to 24 byte
      System.arraycopy(input, 1, result, 0, 24);
    } else {
      // align to 24 byte
      System.arraycopy(input, 0, result, 24 - input.length, input.length);
    }

    return result;
  }
}

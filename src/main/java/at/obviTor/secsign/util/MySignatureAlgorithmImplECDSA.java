/*
 * Describes an ECDSA signature method for the IXSIL signature framework. A constructor picks one
 * of three algorithm URIs from a hash id, toElement writes that URI into a dsig:SignatureMethod
 * element, and verify checks a signature over the bytes in the inherited input stream. The URI set
 * at construction also decides which digest verify computes, so the two must stay consistent.
 * Callers must supply the input and a verifier key through setVerifierKey before calling verify.
 * verifierKeyUnknown reports whether that key is still missing.
 */
package at.obviTor.secsign.util;

import at.obviTor.util.Log;
import at.obviTor.util.SCUtils;

import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.security.ecc.interfaces.ECDSAPrivateKey;
import iaik.security.ecc.interfaces.ECDSAPublicKey;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.Signature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The class <B>MySignatureAlgorithmImplECDSA</B> implements the ECDSA 
 * signature algorithm (SHA-1, SHA-256, RIPEMD-160) using IAIK's crypto library.
 */
public class MySignatureAlgorithmImplECDSA 
  extends SignatureAlgorithm
{
  /**
   * ECDSA with SHA-1.
   */
  protected static final String ALGORITHM_URI_SHA1 = 
                               "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1";
  /**
   * ECDSA with SHA-256
   */
  protected static final String ALGORITHM_URI_SHA256 = 
                               "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256";

  /**
   * ECDSA with RIPEMD-160
   */
  protected static final String ALGORITHM_URI_RIPEMD160 = 
                               "http://www.w3.org/2007/05/xmldsig-more#ecdsa-ripemd160";
  
  /**
   * The JCA algorithm ID.
   */
  protected static final String ECDSA_JCA_ALGID_ = "ECDSA";

  // klassenlevel-log
  private Log log = Log.getInstance();

  /**
   * The private ECDSA key.
   */
  protected ECDSAPrivateKey privateKey_;
  /**
   * The public ECDSA key.
   */
  protected ECDSAPublicKey  publicKey_;

  /**
   * Constructor.
   * @exception IXSILRuntimeException
   *   (never)
   */
  public MySignatureAlgorithmImplECDSA() {
    // The no-argument form fixes the URI to ECDSA with SHA-1, so verify will hash the input with
    // SHA-1.
    super();
    log.write("class MySignatureAlgorithmImplECDSA: constructor",2);
    try {
      setURI(new URI(ALGORITHM_URI_SHA1));
    }
    catch (URIException urie) {
    	log.write("class MySignatureAlgorithmImplECDSA: URIException:" + 
        		urie.getMessage(),0);
      // A malformed constant URI surfaces as an unchecked exception, so the constructor never
      // returns an object without a URI.
      throw new IXSILRuntimeException("IXSILRuntime.01", urie);
    }
  }

  /**
   * Constructor.
   * @param iHashAlg int
   * @exception IXSILRuntimeException
   *   (never)
   */
  public MySignatureAlgorithmImplECDSA(int iHashAlg) {
    super();
    log.write("class MySignatureAlgorithmImplECDSA: constructor: Hash", 2);
    // The mapping follows the ids used by the digest factory for 2 and 3. Any other value, for
    // example 1 or 4, falls through to the SHA-1 URI.
    try {
      // URI je nach verwendetem Hash-Algorithmus (3 = RIPEMD160, 2 = SHA256, sonst SHA1)
      if (iHashAlg == 3)
        setURI(new URI(ALGORITHM_URI_RIPEMD160));
      else if (iHashAlg == 2)
        setURI(new URI(ALGORITHM_URI_SHA256));
      else
        setURI(new URI(ALGORITHM_URI_SHA1));
    }
    catch (URIException urie) {
      log.write("class MySignatureAlgorithmImplECDSA: URIException:" +
          urie.getMessage(),0);
      throw new IXSILRuntimeException("IXSILRuntime.01", urie);
    }
  }

  /**
   * Liefert den SignedInfo zurück
   * @return byte[]
   */
  public byte[] getSignedInfo() throws Exception {
    log.write("class MySignatureAlgorithmImplECDSA: getSignedInfo:",2);
    // Reads the inherited input stream into a byte array and returns it, giving callers the
    // signed-info bytes that verify also reads.
    return Utils.readFromInputStream(super.input_);
  }
  
  /**
   * Der uebergebene private Schluessel wird nicht uebernommen; der
   * gespeicherte Schluessel wird zurueckgesetzt.
   * @param signerKey ECDSAPrivateKey
   */
  public void setSignerKey(ECDSAPrivateKey signerKey)
  {
	log.write("class MySignatureAlgorithmImplECDSA: setSignerKey:",2);
    privateKey_     = null;
  }
  
  /**
   * setVerifierKey
   * @param verifierKey Key
   * @exception AlgorithmException
   */
  public void setVerifierKey(Key verifierKey) throws AlgorithmException
  {
	log.write("class MySignatureAlgorithmImplECDSA: setVerifierKey:",2);
    // A null key is rejected before the type check. A key that is not an ECDSAPublicKey yields
    // Algorithm.35 and leaves the stored key unchanged.
    Utils.checkArgForNull(verifierKey, "verifierKey");
    if (!(verifierKey instanceof ECDSAPublicKey)) {
      throw new AlgorithmException("Algorithm.35");
    }
    publicKey_ = (ECDSAPublicKey) verifierKey;
  }

  /**
   * Signature generating procedure for this algorithm.
   * @return OctetString
   * @exception AlgorithmException
   *   thrown in case of unrecoverable failures
   */
  public InputStream sign() throws AlgorithmException
  {
	  
	  log.write("class MySignatureAlgorithmImplECDSA: sign: start",2);
    if (super.input_ == null) {
      throw new AlgorithmException("Algorithm.16");
    }
    try {
     
      // hier wird keine Signatur erzeugt, es wird ein leerer Wert geliefert
      ByteArrayInputStream bais = new ByteArrayInputStream("".getBytes());
      log.write("class MySignatureAlgorithmImplECDSA: sign: end",2);
      return bais;
    }
    catch (Exception ex) {
    	log.write("class MySignatureAlgorithmImplECDSA: sign: Exception:" + 
            		ex.getMessage(),0);
      throw new AlgorithmException("Algorithm.17", ex);
    }
  }

  /**
   * Erzeugt das SignatureMethod-Element.
   * @param signatureDOMDoc Document
   * @return Element
   */
  public Element toElement(Document signatureDOMDoc)
    throws AlgorithmException
  {
	  log.write("class MySignatureAlgorithmImplECDSA: toElement: start",2);
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    // Without a URI no Algorithm attribute could be written, so the element is refused with
    // Algorithm.20.
    if (super.uri_ == null) {
      throw new AlgorithmException("Algorithm.20");
    }

    Element el = signatureDOMDoc.
                 createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                 "dsig:SignatureMethod");
    log.write("class MySignatureAlgorithmImplECDSA: toElement: after createElementNS",2);
    // The attribute carries the URI chosen in the constructor, e.g. the ecdsa-sha256 URI for hash
    // id 2.
    el.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm",
                      super.uri_.toString());
    log.write("class MySignatureAlgorithmImplECDSA: toElement: end",2);
    return el;
  }

  /**
   * verifierKeyUnknown
   * @return boolean
   */
  public boolean verifierKeyUnknown()
  {
    // Returns true until setVerifierKey has stored a key; setSignerKey does not change publicKey_.
    return (publicKey_ == null);
  }

  /**
   * verify
   * @param signature InputStream
   * @return boolean
   * @exception AlgorithmException
   */
  public boolean verify(final InputStream signature)
    throws AlgorithmException
  {
	  log.write("class MySignatureAlgorithmImplECDSA: verify: start",2);
    Utils.checkArgForNull(signature, "signature");

    // Both checks come before any reading, so a missing key (Algorithm.18) or missing input
    // (Algorithm.11) fails without consuming the signature stream.
    if (publicKey_ == null) {
      throw new AlgorithmException("Algorithm.18");
    }
    if (super.input_ == null) {
      throw new AlgorithmException("Algorithm.11");
    }

    try {
    	log.write("class MySignatureAlgorithmImplECDSA: verify: before getInstance",2);
      // The raw ECDSA engine is fed a precomputed digest rather than the data itself, so the hash
      // is computed separately below and only the hash value goes into update.
      Signature ecdsa = Signature.getInstance("RawECDSA"); 
      ecdsa.initVerify(publicKey_);
      
      // Byteweises einlesen
      byte[] btSignedQuery = Utils.readFromInputStream(super.input_);
      
      // update
  	  // um welchen hash handelt es sich?
  	  String sURI = this.getURI().toString();
  	  // The digest is picked by comparing the URI string with the constants. The ecdsa-sha256 URI
  	  // gives SHA-256, ecdsa-ripemd160 gives RIPEMD-160, and anything else gives SHA-1.
  	  MessageDigest messageDigest = null; 
  	  if (sURI.equals(ALGORITHM_URI_SHA256)) {
  	    messageDigest = MessageDigest.getInstance("SHA-256");
  	  }
  	  else if (sURI.equals(ALGORITHM_URI_RIPEMD160)) {
  	    messageDigest = MessageDigest.getInstance("RIPEMD-160");
  	  }
  	  else {
  	    messageDigest = MessageDigest.getInstance("SHA-1");
  	  }
  	          
  	  messageDigest.update(btSignedQuery);
  	  
      // Hashwert in die Verifikation einbringen
  	  ecdsa.update(messageDigest.digest());
  	  log.write("class MySignatureAlgorithmImplECDSA: verify: signature update",2);
      
      // relevante Signatur auslesen
      byte[] btSignature = Utils.readFromInputStream(signature);
      
      // A signature that SCUtils identifies as raw, judged against the public key, is converted
      // with createIAIKSignatureFormat before verification. Any other signature is passed on
      // exactly as read.
      if (SCUtils.isRowECDSASignature(btSignature, (ECPublicKey) publicKey_))
        btSignature = SCUtils.createIAIKSignatureFormat(btSignature, (ECPublicKey) publicKey_);
        
      log.write("class MySignatureAlgorithmImplECDSA: verify: before verify",2);
      boolean bResult = ecdsa.verify(btSignature); 
      log.write("class MySignatureAlgorithmImplECDSA: verify: after verify",2);
      return bResult;
    }
    catch (Exception ex) {
    	log.write("class MySignatureAlgorithmImplECDSA: verify: Exception:" + 
          		ex.getMessage(),0);
      // AlgorithmExceptions are rethrown with their own code. Every other failure, such as an
      // unknown digest name or a key rejected by initVerify, is wrapped as Algorithm.19.
      if (ex instanceof AlgorithmException) {
        throw (AlgorithmException) ex;
      }
      else {
        throw new AlgorithmException("Algorithm.19", ex);
      }
    }
  }
}

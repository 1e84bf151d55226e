package at.obviTor.secsign.util;

import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.exceptions.SigClientException;
import at.obviTor.util.Log;
import at.obviTor.util.jni.CardAdminException;
import at.obviTor.util.jni.Hash;

import iaik.ixsil.algorithms.DigestAlgorithm;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The class <B>MyDigestAlgorithmImpl</B> is the parent class for the digest 
 * algorithm families.
 */

public abstract class MyDigestAlgorithmImpl
  extends DigestAlgorithm
{
  // klassenlevel-log
  private Log log = Log.getInstance();
  
  // transformierte Daten
  private byte[] btTransformedData;

  /**
   * Generate the concrete hash from hash-alg.
   */
  private int iHashAlg;

  /**
   * The getInstance() factory method; returns an instance of a digest algorithm
   * according to the hash algorithm id (2 = SHA256, 3 = RIPEMD160, 4 = SHA512,
   * otherwise SHA1)
   */
  public static MyDigestAlgorithmImpl getInstance(int iHash) {

	// Ids 2, 3 and 4 select dedicated subclasses. Every other value, including 1, 0 and negatives,
	// falls back to SHA1. Each subclass passes its own id to the constructor, so iHashAlg always
	// matches the URI the subclass sets.
	if (iHash == 2)
		return new MyDigestAlgorithmImplSHA256();
	else if (iHash == 3)
		return new MyDigestAlgorithmImplRipeMD160();
	else if (iHash == 4)
	      return new MyDigestAlgorithmImplSHA512();

	// sonst
    return new MyDigestAlgorithmImplSHA1();
  }

  /**
   * Constructor
   */
  protected MyDigestAlgorithmImpl(int iHash) {
	  super();
	  log.write("class MyDigestAlgorithmImpl: constructor:",2);

	  // iHashAlg selects the path in digest(): 4 is hashed in software, and any other id is passed
	  // unchanged to Hash.hash.
	  this.iHashAlg = iHash;
  }

  /**
   * Digests the ByteArray of data
   * @return HashValue
   * @exception AlgorithmException
   *   thrown in case of unrecoverable failures
   */
  public InputStream digest()
    throws AlgorithmException
  {
	  log.write("class MyDigestAlgorithmImpl: digest: start",2);

    if (super.input_ == null) {
      throw new AlgorithmException("Algorithm.01");
    }
    try {
      // daten einlesen
      byte[] btInputData = Utils.readFromInputStream(super.input_);
      // daten werden gespeichert und danach gehasht
      this.btTransformedData = btInputData;
      
      log.write("class MyDigestAlgorithmImpl: digest: before card.hash",2);
      byte[] btHash;
      if (this.iHashAlg == 4) {
        // SHA-512 wird in Software berechnet
        MessageDigest oDigest = MessageDigest.getInstance("SHA-512");
        btHash = oDigest.digest(btInputData);
      } else {
        // Hash mit SC
        try {
          btHash = Hash.hash(btInputData, this.iHashAlg);
          
        } catch (CardAdminException cae) {
            // The card error code is mapped into a SigClientException and attached as the cause,
            // so callers can unwrap the card code and message.
            int n = cae.getErrorCode();
            log.write("class MyDigestAlgorithmImpl: digest: card.hash - error:" + n,0);
            SigClientException ieex = new SigClientException(ErrorCodes
                    .getCardErrorCode(n, 0), ErrorCodes.getCardErrorMsg(n),
                    "Bei der Hash - Berechnung ist ein unerwarteter Fehler aufgetreten. Die Verarbeitung wurde abgebrochen.");
            throw new AlgorithmException("Algorithm.card_hash", ieex);
        }
      }
        
      ByteArrayInputStream bais = new ByteArrayInputStream(btHash);
      log.write("class MyDigestAlgorithmImpl: digest: end",2);
      return bais;
    } catch (AlgorithmException algex) {
    	log.write("class MyDigestAlgorithmImpl: digest: AlgorithmException:" +
        		algex.getMessage(), 2);
	      // This is rethrown as is so the card-hash cause is not rewrapped as Algorithm.02 by the
	      // generic handler below.
	      throw algex;
    } catch (Exception ex) {
    	log.write("class MyDigestAlgorithmImpl: digest: Exception:" +
        		ex.getMessage(), 2);
      // Remaining failures, such as reading the stream or a missing SHA-512 provider, become
      // Algorithm.02.
      throw new AlgorithmException("Algorithm.02", ex);
    }
  }

  /**
   * Liefert die transformierten Daten zurück
   * @return byte[]
   */
  public byte[] getTransformedData() {
    // Returns null before the first digest call. Otherwise it returns the array held by this
    // instance, not a copy.
    return btTransformedData;
  }

  /**
   * Generate a digest method elment
   * @param document DOM document to create from
   * @return Element
   */
  public Element toElement(Document document)
    throws AlgorithmException
  {
	  log.write("class MyDigestAlgorithmImpl: toElement:",2);
    Utils.checkArgForNull(document, "signatureDOMDoc");
    if (super.uri_ == null) {
      throw new AlgorithmException("Algorithm.20");
    }
    Element el = document.
                 createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                 "dsig:DigestMethod");
    log.write("class MyDigestAlgorithmImpl: toElement: after createElementNS",2);
    el.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm",
                      super.uri_.toString());
    log.write("class MyDigestAlgorithmImpl: toElement: end",2);
    return el;
  }

}

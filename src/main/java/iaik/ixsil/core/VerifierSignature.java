package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.keyinfo.VerifierKeyManager;

/**
 *
 * This interface gives a signature verifier access to the
 * signature object model.
 */
public
interface VerifierSignature {
  
  /**
   * Returns the value of the Id attribute from the Signature element.
   * Id may be <strong>null</strong>.
   *
   * @return the value of the <em>Id</em> attribute of the signature.
   */
  public String getId();
  
  /**
   * Returns the model for the SignedInfo element of this Signature.
   *
   * @return the SignedInfo of this signature.
   */
  public VerifierSignedInfo getVerifierSignedInfo();
  
  /**
   * Returns an array with all Object elements contained
   * in the input signature in document order.
   *
   * @return the object elements of the signature.
   */
  public Object[] getObjects();
  
  /**
   * Sets the key manager used for verification.
   */
  public void setKeyManager(VerifierKeyManager keyManager);
  
  /**
   * Returns the key manager used for verification.
   */
  public VerifierKeyManager getKeyManager()
  throws SignatureException;
  
  /**
   * Computes the digest inputs of the signature's references.
   *   
   * @throws iaik.ixsil.exceptions.SignatureException
   */
  public void computeDigestInputs( ) 
  throws SignatureException;
  
  
  /**
   * Perform all verification steps.
   *
   */
  public void verify() throws SignatureException;
  
}

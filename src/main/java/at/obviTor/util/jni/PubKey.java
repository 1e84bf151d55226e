/*
 * RSA public key held as raw modulus and exponent byte arrays, both null until assigned.
 */
package at.obviTor.util.jni;

/**
* RSAPublicKey
*/
public class PubKey
{
  public PubKey() 
  {
    modulus = exponent = null;
  }

  /** 
  * RSAPublicKey.modulus 
  */
  public byte [] modulus;
  
  /** 
  * RSAPublicKey.exponent 
  */
  public byte [] exponent;

}

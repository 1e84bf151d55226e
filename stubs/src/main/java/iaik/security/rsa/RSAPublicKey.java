// Stand-in for IAIK's iaik.security.rsa.RSAPublicKey: an RSA SubjectPublicKeyInfo read with BouncyCastle.
package iaik.security.rsa;

import iaik.asn1.ASN1Object;
import iaik.x509.PublicKeyInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;

public class RSAPublicKey extends PublicKeyInfo implements java.security.interfaces.RSAPublicKey {

  private BigInteger modulus;
  private BigInteger publicExponent;

  public RSAPublicKey(ASN1Object subjectPublicKeyInfo) throws InvalidKeyException {
    super(subjectPublicKeyInfo);
  }

  protected void decode(byte[] publicKey) throws InvalidKeyException {
    try {
      org.bouncycastle.asn1.pkcs.RSAPublicKey k = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(publicKey);
      modulus = k.getModulus();
      publicExponent = k.getPublicExponent();
    } catch (RuntimeException e) {
      throw new InvalidKeyException("No RSA public key: " + e);
    }
  }

  protected byte[] encode() {
    try {
      return new org.bouncycastle.asn1.pkcs.RSAPublicKey(modulus, publicExponent).getEncoded();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public BigInteger getModulus() {
    return modulus;
  }

  public BigInteger getPublicExponent() {
    return publicExponent;
  }

  public String getAlgorithm() {
    return "RSA";
  }
}

// Stand-in for IAIK's iaik.security.ecc.ecdh.ECDH: EC Diffie-Hellman key agreement (provider "IAIK_ECC"); the
// shared secret is the x coordinate of s*W, computed with the library's curve arithmetic.
package iaik.security.ecc.ecdh;

import iaik.security.ecc.ecdsa.ECPrivateKey;
import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.security.ecc.math.ecgroup.ECPoint;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class ECDH extends KeyAgreementSpi {

  protected ECPrivateKey privateKey_;
  private byte[] secret_;

  protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
    if (!(key instanceof ECPrivateKey)) throw new InvalidKeyException("Wrong key type (an instance of ECPrivateKey required!)");
    privateKey_ = (ECPrivateKey) key;
    secret_ = null;
  }

  protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (params != null) throw new InvalidAlgorithmParameterException("No parameters supported");
    engineInit(key, random);
  }

  protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
    if (privateKey_ == null) throw new IllegalStateException("Not initialized");
    if (!lastPhase) throw new IllegalStateException("ECDH has only one phase");
    if (!(key instanceof ECPublicKey)) throw new InvalidKeyException("Wrong key type (an instance of ECPublicKey required!)");
    ECPoint p = ((ECPublicKey) key).getW();
    multiply(p);
    if (p.isInfinity()) throw new InvalidKeyException("Shared point is the point at infinity");
    secret_ = p.getCoordinates().toAffine().getX().toByteArray();
    return null;
  }

  /** p = s * p */
  protected void multiply(ECPoint p) {
    p.multiply(privateKey_.getS());
  }

  protected byte[] engineGenerateSecret() {
    if (secret_ == null) throw new IllegalStateException("Key agreement not completed");
    byte[] s = secret_;
    secret_ = null;
    return s;
  }

  protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws ShortBufferException {
    if (secret_ != null && sharedSecret.length - offset < secret_.length) throw new ShortBufferException();
    byte[] s = engineGenerateSecret();
    System.arraycopy(s, 0, sharedSecret, offset, s.length);
    return s.length;
  }

  protected SecretKey engineGenerateSecret(String algorithm) {
    return new SecretKeySpec(engineGenerateSecret(), algorithm);
  }
}

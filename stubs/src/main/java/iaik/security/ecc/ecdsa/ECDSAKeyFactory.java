// Stand-in for IAIK's iaik.security.ecc.ecdsa.ECDSAKeyFactory: KeyFactory "ECDSA" of provider "IAIK_ECC"; turns
// X.509 / PKCS#8 encodings and ECDSA key specs into ECPublicKey / ECPrivateKey.
package iaik.security.ecc.ecdsa;

import iaik.security.ecc.spec.ECDSAPrivateKeySpec;
import iaik.security.ecc.spec.ECDSAPublicKeySpec;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class ECDSAKeyFactory extends KeyFactorySpi {

  protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    try {
      if (keySpec instanceof ECDSAPublicKeySpec) return new ECPublicKey((ECDSAPublicKeySpec) keySpec);
      if (keySpec instanceof X509EncodedKeySpec) return new ECPublicKey(((X509EncodedKeySpec) keySpec).getEncoded());
    } catch (InvalidKeyException e) {
      throw new InvalidKeySpecException(e.getMessage());
    }
    throw new InvalidKeySpecException("Unsupported key spec: " + keySpec);
  }

  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    try {
      if (keySpec instanceof ECDSAPrivateKeySpec) return new ECPrivateKey((ECDSAPrivateKeySpec) keySpec);
      if (keySpec instanceof PKCS8EncodedKeySpec) return new ECPrivateKey(((PKCS8EncodedKeySpec) keySpec).getEncoded());
    } catch (InvalidKeyException e) {
      throw new InvalidKeySpecException(e.getMessage());
    }
    throw new InvalidKeySpecException("Unsupported key spec: " + keySpec);
  }

  protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
    if (key instanceof ECPublicKey && keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
      return keySpec.cast(new X509EncodedKeySpec(key.getEncoded()));
    }
    if (key instanceof ECPrivateKey && keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class)) {
      return keySpec.cast(new PKCS8EncodedKeySpec(key.getEncoded()));
    }
    throw new InvalidKeySpecException("Unsupported key spec: " + keySpec.getName());
  }

  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    if (key instanceof ECPublicKey || key instanceof ECPrivateKey) return key;
    if (key instanceof PublicKey && "X.509".equals(key.getFormat())) return new ECPublicKey(key.getEncoded());
    if (key instanceof PrivateKey && "PKCS#8".equals(key.getFormat())) return new ECPrivateKey(key.getEncoded());
    throw new InvalidKeyException("Cannot translate key " + key.getClass().getName());
  }
}

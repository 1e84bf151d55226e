// Stand-in for IAIK's iaik.security.cipher.SecretKey: raw key bytes with an algorithm name, as the JDK's SecretKeySpec.
package iaik.security.cipher;

import javax.crypto.spec.SecretKeySpec;

public class SecretKey extends SecretKeySpec {

  public SecretKey(byte[] key, String algorithm) {
    super(key, algorithm);
  }
}

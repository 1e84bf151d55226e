// Stand-in for IAIK's iaik.security.cipher.RC2WrapParameterSpec: RC2 key wrap parameters (effective key bits), as the JDK's RC2ParameterSpec.
package iaik.security.cipher;

import javax.crypto.spec.RC2ParameterSpec;

public class RC2WrapParameterSpec extends RC2ParameterSpec {

  public RC2WrapParameterSpec(int effectiveKeyBits) {
    super(effectiveKeyBits);
  }
}

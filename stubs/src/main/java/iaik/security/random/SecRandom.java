// Stand-in for IAIK's iaik.security.random.SecRandom: the default random source is the JDK's SecureRandom.
package iaik.security.random;

import java.security.SecureRandom;

public class SecRandom {

  public static SecureRandom getDefault() {
    return new SecureRandom();
  }
}

// Stand-in for IAIK's iaik.security.provider.IAIK: registers BouncyCastle, taught the IAIK-era algorithm names this program asks the JCA for.
package iaik.security.provider;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class IAIK {

  private static final String[][] ALIASES = {
    {"Signature", "SHA/RSA", "SHA1WITHRSA"},
    {"Signature", "RIPEMD-160/RSA", "RIPEMD160WITHRSA"},
    {"MessageDigest", "RIPEMD-160", "RIPEMD160"},
    {"Cipher", "3DES", "DESEDE"},
  };

  public static synchronized void addAsProvider(boolean first) {
    Provider p = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
    BouncyCastleProvider bc = p instanceof BouncyCastleProvider ? (BouncyCastleProvider) p : new BouncyCastleProvider();
    for (String[] a : ALIASES)
      if (!bc.hasAlgorithm(a[0], a[1]))
        bc.addAlgorithm("Alg.Alias." + a[0] + "." + a[1], a[2]);
    // Installs BouncyCastle, not IAIK's own provider; one already registered keeps its place even
    // when first is true.
    if (p == null) {
      if (first)
        Security.insertProviderAt(bc, 1);
      else
        Security.addProvider(bc);
    }
  }
}

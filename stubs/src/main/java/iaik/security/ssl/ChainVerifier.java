// Stand-in for iSaSiLk's iaik.security.ssl.ChainVerifier: decides on the peer's certificate chain (the
// SSLContext's JSSE trust manager asks it). This default accepts a chain in which every certificate is valid
// now and signed by the next one; trust in the chain is decided by the program afterwards.
package iaik.security.ssl;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

public class ChainVerifier {

  public boolean verifyChain(X509Certificate[] chain, SSLTransport transport) {
    try {
      for (int i = 0; i < chain.length; i++) {
        chain[i].checkValidity();
        if (i + 1 < chain.length) {
          chain[i].verify(chain[i + 1].getPublicKey());
        }
      }
      return chain.length > 0;
    } catch (GeneralSecurityException e) {
      return false;
    }
  }
}

// Stand-in for iSaSiLk's iaik.security.ssl.KeyAndCert: a server's private key with its certificate chain.
package iaik.security.ssl;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class KeyAndCert {

  final X509Certificate[] chain;
  final PrivateKey key;

  public KeyAndCert(X509Certificate[] chain, PrivateKey key) {
    this.chain = chain;
    this.key = key;
  }
}

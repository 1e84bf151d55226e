// Stand-in for iSaSiLk's iaik.security.ssl.CipherSuite: a TLS cipher suite by its standard name, which is also
// the JSSE name (suites the JSSE lacks are left out when a socket is set up).
package iaik.security.ssl;

public class CipherSuite {

  public static final CipherSuite TLS_RSA_WITH_AES_128_CBC_SHA = new CipherSuite("TLS_RSA_WITH_AES_128_CBC_SHA");
  public static final CipherSuite TLS_RSA_WITH_AES_256_CBC_SHA = new CipherSuite("TLS_RSA_WITH_AES_256_CBC_SHA");
  public static final CipherSuite TLS_DH_DSS_WITH_AES_128_CBC_SHA = new CipherSuite("TLS_DH_DSS_WITH_AES_128_CBC_SHA");
  public static final CipherSuite TLS_DH_DSS_WITH_AES_256_CBC_SHA = new CipherSuite("TLS_DH_DSS_WITH_AES_256_CBC_SHA");
  public static final CipherSuite TLS_DH_RSA_WITH_AES_128_CBC_SHA = new CipherSuite("TLS_DH_RSA_WITH_AES_128_CBC_SHA");
  public static final CipherSuite TLS_DH_RSA_WITH_AES_256_CBC_SHA = new CipherSuite("TLS_DH_RSA_WITH_AES_256_CBC_SHA");
  public static final CipherSuite TLS_DHE_DSS_WITH_AES_128_CBC_SHA = new CipherSuite("TLS_DHE_DSS_WITH_AES_128_CBC_SHA");
  public static final CipherSuite TLS_DHE_DSS_WITH_AES_256_CBC_SHA = new CipherSuite("TLS_DHE_DSS_WITH_AES_256_CBC_SHA");
  public static final CipherSuite TLS_DHE_RSA_WITH_AES_128_CBC_SHA = new CipherSuite("TLS_DHE_RSA_WITH_AES_128_CBC_SHA");
  public static final CipherSuite TLS_DHE_RSA_WITH_AES_256_CBC_SHA = new CipherSuite("TLS_DHE_RSA_WITH_AES_256_CBC_SHA");

  final String name;

  private CipherSuite(String name) {
    this.name = name;
  }
}

// Stand-in for iSaSiLk's iaik.security.ssl.SSLContext: TLS settings turned into a JSSE SSLContext (whose trust
// manager asks the ChainVerifier) and applied to each JSSE socket.
package iaik.security.ssl;

import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public abstract class SSLContext {

  /** The JSSE names of protocol versions 769 (0x0301) to 771 (0x0303). */
  private static final String[] VERSIONS = {"TLSv1", "TLSv1.1", "TLSv1.2"};

  private String[] protocols;
  private CipherSuite[] suites;
  private ChainVerifier chainVerifier = new ChainVerifier();
  private PrintStream debug;

  public void setAllowedProtocolVersions(int min, int max) {
    protocols = Arrays.copyOfRange(VERSIONS, min - 769, max - 768);
  }

  public void setEnabledCipherSuites(CipherSuite[] suites) {
    this.suites = suites.clone();
  }

  public ChainVerifier getChainVerifier() {
    return chainVerifier;
  }

  public void setChainVerifier(ChainVerifier chainVerifier) {
    this.chainVerifier = chainVerifier;
  }

  /** Each completed handshake is reported on this stream. */
  public void setDebugStream(PrintStream debug) {
    this.debug = debug;
  }

  KeyManager[] keyManagers() throws GeneralSecurityException {
    return null;
  }

  /** A JSSE context with this context's keys and a trust manager that asks the ChainVerifier. */
  public javax.net.ssl.SSLContext jsse() throws GeneralSecurityException {
    javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
    context.init(keyManagers(), new TrustManager[] {new X509TrustManager() {
      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain);
      }

      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain);
      }

      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    }}, null);
    return context;
  }

  private void check(X509Certificate[] chain) throws CertificateException {
    if (!chainVerifier.verifyChain(SSLSocket.certificates(chain), new SSLTransport())) {
      throw new CertificateException("certificate chain rejected by the chain verifier");
    }
  }

  /** Sets the allowed versions and those of the enabled suites that the JSSE supports. */
  void apply(SSLParameters parameters, String[] supportedSuites) {
    if (protocols != null) {
      parameters.setProtocols(protocols);
    }
    if (suites != null) {
      List<String> supported = Arrays.asList(supportedSuites);
      parameters.setCipherSuites(Arrays.stream(suites).map(s -> s.name).filter(supported::contains).toArray(String[]::new));
    }
  }

  /** Applies this context's settings to a client socket (before its handshake). */
  public void configure(javax.net.ssl.SSLSocket socket) {
    SSLParameters parameters = socket.getSSLParameters();
    apply(parameters, socket.getSupportedCipherSuites());
    socket.setSSLParameters(parameters);
    report(socket);
  }

  void report(javax.net.ssl.SSLSocket socket) {
    if (debug != null) {
      socket.addHandshakeCompletedListener(e -> debug.println("TLS handshake with " + e.getSocket().getInetAddress()
          + ": " + e.getSession().getProtocol() + ", " + e.getCipherSuite()));
    }
  }
}

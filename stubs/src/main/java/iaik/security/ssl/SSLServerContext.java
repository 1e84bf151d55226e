// Stand-in for iSaSiLk's iaik.security.ssl.SSLServerContext: the settings of a TLS server, its keys held in
// an in-memory PKCS#12 key store for the JSSE key manager.
package iaik.security.ssl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLParameters;

public class SSLServerContext extends SSLContext {

  private static final char[] PASSWORD = "in-memory".toCharArray();

  private final KeyStore keys = KeyStore.getInstance("PKCS12");
  private boolean requestClientCertificate;

  public SSLServerContext() throws GeneralSecurityException, IOException {
    keys.load(null, null);
  }

  public void addServerCredentials(KeyAndCert keyAndCert) throws GeneralSecurityException {
    keys.setKeyEntry("key" + keys.size(), keyAndCert.key, PASSWORD, keyAndCert.chain);
  }

  public void setRequestClientCertificate(boolean request) {
    requestClientCertificate = request;
  }

  /** The suites that a server socket of this context enables. */
  public List<String> getEnabledCipherSuiteList() throws GeneralSecurityException {
    javax.net.ssl.SSLContext context = jsse();
    SSLParameters parameters = context.getDefaultSSLParameters();
    apply(parameters, context.getSupportedSSLParameters().getCipherSuites());
    return Arrays.asList(parameters.getCipherSuites());
  }

  KeyManager[] keyManagers() throws GeneralSecurityException {
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, PASSWORD);
    return factory.getKeyManagers();
  }

  void apply(SSLParameters parameters, String[] supportedSuites) {
    super.apply(parameters, supportedSuites);
    parameters.setWantClientAuth(requestClientCertificate);
  }
}

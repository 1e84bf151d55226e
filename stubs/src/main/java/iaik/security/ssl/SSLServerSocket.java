// Stand-in for iSaSiLk's iaik.security.ssl.SSLServerSocket: a JSSE server socket set up from an SSLServerContext.
package iaik.security.ssl;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLParameters;

/**
 * Inherited methods such as getLocalPort see the unbound base ServerSocket here and give -1.
 */
public class SSLServerSocket extends java.net.ServerSocket {

  private final SSLServerContext context;
  private final javax.net.ssl.SSLServerSocket socket;

  public SSLServerSocket(int port, SSLServerContext context) throws IOException, GeneralSecurityException {
    super();
    this.context = context;
    socket = (javax.net.ssl.SSLServerSocket) context.jsse().getServerSocketFactory().createServerSocket(port);
    SSLParameters parameters = socket.getSSLParameters();
    context.apply(parameters, socket.getSupportedCipherSuites());
    socket.setSSLParameters(parameters);
  }

  public SSLSocket accept() throws IOException {
    javax.net.ssl.SSLSocket accepted = (javax.net.ssl.SSLSocket) socket.accept();
    context.report(accepted);
    return new SSLSocket(accepted);
  }

  public void close() throws IOException {
    socket.close();
  }
}

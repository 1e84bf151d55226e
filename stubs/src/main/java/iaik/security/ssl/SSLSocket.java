// Stand-in for iSaSiLk's iaik.security.ssl.SSLSocket: a java.net.Socket that hands its work to a JSSE socket.
package iaik.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Inherited Socket methods such as getInetAddress act on the unconnected base socket in this stub
 * and give null, not the JSSE peer.
 */
public class SSLSocket extends Socket {

  private final javax.net.ssl.SSLSocket socket;

  public SSLSocket(javax.net.ssl.SSLSocket socket) {
    this.socket = socket;
  }

  /** The JDK certificates as iaik.x509 certificates. */
  static X509Certificate[] certificates(Certificate[] certs) throws CertificateException {
    X509Certificate[] chain = new X509Certificate[certs.length];
    for (int i = 0; i < certs.length; i++) {
      chain[i] = new iaik.x509.X509Certificate(certs[i].getEncoded());
    }
    return chain;
  }

  /** The peer's certificate chain, its own certificate first. */
  public X509Certificate[] getPeerCertificateChain() throws IOException {
    try {
      return certificates(socket.getSession().getPeerCertificates());
    } catch (CertificateException e) {
      throw new IOException("cannot read the peer's certificates: " + e, e);
    }
  }

  public InputStream getInputStream() throws IOException {
    return socket.getInputStream();
  }

  public OutputStream getOutputStream() throws IOException {
    return socket.getOutputStream();
  }

  public void setSoTimeout(int timeout) throws SocketException {
    socket.setSoTimeout(timeout);
  }

  public void setTcpNoDelay(boolean on) throws SocketException {
    socket.setTcpNoDelay(on);
  }

  public void close() throws IOException {
    socket.close();
  }
}

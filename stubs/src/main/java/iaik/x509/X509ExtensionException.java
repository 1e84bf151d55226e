// Stand-in for IAIK's iaik.x509.X509ExtensionException: a certificate extension cannot be handled.
package iaik.x509;

public class X509ExtensionException extends Exception {

  public X509ExtensionException(String msg) {
    super(msg);
  }
}

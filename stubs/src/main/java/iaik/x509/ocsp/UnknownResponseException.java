// Stand-in for IAIK's iaik.x509.ocsp.UnknownResponseException: an OCSP response of a type other than basic.
package iaik.x509.ocsp;

public class UnknownResponseException extends Exception {

  public UnknownResponseException(String message) {
    super(message);
  }
}

// Stand-in for IAIK's iaik.asn1.CodingException: thrown when ASN.1 data cannot be encoded or decoded.
package iaik.asn1;

public class CodingException extends Exception {

  public CodingException(String message) {
    super(message);
  }
}

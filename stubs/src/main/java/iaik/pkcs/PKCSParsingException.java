// Stand-in for IAIK's iaik.pkcs.PKCSParsingException: a PKCS structure cannot be parsed.
package iaik.pkcs;

public class PKCSParsingException extends Exception {

  public PKCSParsingException(String msg) {
    super(msg);
  }
}

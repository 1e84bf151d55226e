// Stand-in for IAIK's iaik.security.ecc.ECCException: the checked exception of the ECC library.
package iaik.security.ecc;

public class ECCException extends Exception {

  public ECCException(String message) {
    super(message);
  }
}

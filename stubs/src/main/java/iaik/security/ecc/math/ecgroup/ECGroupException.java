// Stand-in for IAIK's iaik.security.ecc.math.ecgroup.ECGroupException: thrown by the curve factories.
package iaik.security.ecc.math.ecgroup;

public class ECGroupException extends Exception {

  public ECGroupException(String message) {
    super(message);
  }
}

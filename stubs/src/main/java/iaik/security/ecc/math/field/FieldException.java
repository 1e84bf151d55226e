// Stand-in for IAIK's iaik.security.ecc.math.field.FieldException: thrown by the finite-field classes.
package iaik.security.ecc.math.field;

public class FieldException extends Exception {

  public FieldException(String message) {
    super(message);
  }
}

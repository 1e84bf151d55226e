// Stand-in for IAIK's iaik.security.ecc.math.algorithms.AlgorithmException: thrown by SquareRoot.
package iaik.security.ecc.math.algorithms;

public class AlgorithmException extends Exception {

  public AlgorithmException(String message) {
    super(message);
  }
}

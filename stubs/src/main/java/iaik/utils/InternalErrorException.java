// Stand-in for IAIK's iaik.utils.InternalErrorException: an unchecked wrapper for a failure that should not occur.
package iaik.utils;

public class InternalErrorException extends RuntimeException {

  public InternalErrorException(Exception cause) {
    super(cause);
  }
}

// Stand-in for IAIK's iaik.ixsil.exceptions.UtilsException: message id (+ parameters, cause) as in IXSILException.
package iaik.ixsil.exceptions;

public class UtilsException extends IXSILException {
  public UtilsException(String messageId, Throwable cause) { super(messageId, cause); }
  public UtilsException(String messageId, Object[] parameters) { super(messageId, parameters); }
}

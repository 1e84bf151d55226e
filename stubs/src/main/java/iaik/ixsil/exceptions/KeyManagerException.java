// Stand-in for IAIK's iaik.ixsil.exceptions.KeyManagerException: message id (+ parameters, cause) as in IXSILException.
package iaik.ixsil.exceptions;

public class KeyManagerException extends IXSILException {
  public KeyManagerException(String messageId) { super(messageId); }
  public KeyManagerException(String messageId, Throwable cause) { super(messageId, cause); }
  public KeyManagerException(String messageId, Object[] parameters) { super(messageId, parameters); }
  public KeyManagerException(String messageId, Object[] parameters, Throwable cause) { super(messageId, parameters, cause); }
}

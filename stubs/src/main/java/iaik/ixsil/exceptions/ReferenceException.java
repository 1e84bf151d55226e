// Stand-in for IAIK's iaik.ixsil.exceptions.ReferenceException: message id (+ parameters, cause) as in IXSILException.
package iaik.ixsil.exceptions;

public class ReferenceException extends IXSILException {
  public ReferenceException(String messageId) { super(messageId); }
  public ReferenceException(String messageId, Throwable cause) { super(messageId, cause); }
  public ReferenceException(String messageId, Object[] parameters) { super(messageId, parameters); }
  public ReferenceException(String messageId, Object[] parameters, Throwable cause) { super(messageId, parameters, cause); }
}

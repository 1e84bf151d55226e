// Stand-in for IAIK's iaik.ixsil.exceptions.InitException: message id (+ parameters, cause) as in IXSILException.
package iaik.ixsil.exceptions;

public class InitException extends IXSILException {
  public InitException(String messageId) { super(messageId); }
  public InitException(String messageId, Throwable cause) { super(messageId, cause); }
  public InitException(String messageId, Object[] parameters) { super(messageId, parameters); }
}

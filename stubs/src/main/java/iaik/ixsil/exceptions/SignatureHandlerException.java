// Stand-in for IAIK's iaik.ixsil.exceptions.SignatureHandlerException: message id (+ parameters, cause) as in IXSILException.
package iaik.ixsil.exceptions;

public class SignatureHandlerException extends IXSILException {
  public SignatureHandlerException(String messageId, Throwable cause) { super(messageId, cause); }
  public SignatureHandlerException(String messageId, Object[] parameters) { super(messageId, parameters); }
}

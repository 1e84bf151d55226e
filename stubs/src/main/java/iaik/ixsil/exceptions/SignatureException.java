// Stand-in for IAIK's iaik.ixsil.exceptions.SignatureException: message id (+ parameters, cause) as in IXSILException.
package iaik.ixsil.exceptions;

public class SignatureException extends IXSILException {
  public SignatureException(String messageId) { super(messageId); }
  public SignatureException(String messageId, Throwable cause) { super(messageId, cause); }
  public SignatureException(String messageId, Object[] parameters) { super(messageId, parameters); }
  public SignatureException(String messageId, Object[] parameters, Throwable cause) { super(messageId, parameters, cause); }
}

// Stand-in for IAIK's iaik.ixsil.exceptions.SignerException: message id (+ parameters, cause) as in IXSILException.
package iaik.ixsil.exceptions;

public class SignerException extends SignatureHandlerException {
  public SignerException(String messageId, Throwable cause) { super(messageId, cause); }
  public SignerException(String messageId, Object[] parameters) { super(messageId, parameters); }
}

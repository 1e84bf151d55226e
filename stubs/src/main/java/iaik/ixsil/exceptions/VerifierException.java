// Stand-in for IAIK's iaik.ixsil.exceptions.VerifierException: message id (+ parameters, cause) as in IXSILException.
package iaik.ixsil.exceptions;

public class VerifierException extends SignatureHandlerException {
  public VerifierException(String messageId, Throwable cause) { super(messageId, cause); }
  public VerifierException(String messageId, Object[] parameters) { super(messageId, parameters); }
}

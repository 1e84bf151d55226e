// Stand-in for IAIK's iaik.ixsil.exceptions.ExternalReferenceResolverException: message id (+ parameters, cause) as in IXSILException.
package iaik.ixsil.exceptions;

public class ExternalReferenceResolverException extends IXSILException {
  public ExternalReferenceResolverException(String messageId) { super(messageId); }
  public ExternalReferenceResolverException(String messageId, Object[] parameters) { super(messageId, parameters); }
  public ExternalReferenceResolverException(String messageId, Object[] parameters, Throwable cause) { super(messageId, parameters, cause); }
}

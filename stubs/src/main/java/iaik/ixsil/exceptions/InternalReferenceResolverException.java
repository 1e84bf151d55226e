// Stand-in for IAIK's iaik.ixsil.exceptions.InternalReferenceResolverException: message id (+ parameters, cause) as in IXSILException.
package iaik.ixsil.exceptions;

public class InternalReferenceResolverException extends IXSILException {
  public InternalReferenceResolverException(String messageId) { super(messageId); }
  public InternalReferenceResolverException(String messageId, Object[] parameters) { super(messageId, parameters); }
  public InternalReferenceResolverException(String messageId, Object[] parameters, Throwable cause) { super(messageId, parameters, cause); }
}

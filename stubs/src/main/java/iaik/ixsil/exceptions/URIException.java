// Stand-in for IAIK's iaik.ixsil.exceptions.URIException: message id (+ parameters, cause) as in IXSILException.
package iaik.ixsil.exceptions;

public class URIException extends IXSILException {
  public URIException(String messageId, Throwable cause) { super(messageId, cause); }
  public URIException(String messageId, Object[] parameters) { super(messageId, parameters); }
}

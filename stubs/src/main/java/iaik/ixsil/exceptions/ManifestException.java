// Stand-in for IAIK's iaik.ixsil.exceptions.ManifestException: message id (+ parameters, cause) as in IXSILException.
package iaik.ixsil.exceptions;

public class ManifestException extends IXSILException {
  public ManifestException(String messageId) { super(messageId); }
  public ManifestException(String messageId, Throwable cause) { super(messageId, cause); }
  public ManifestException(String messageId, Object[] parameters, Throwable cause) { super(messageId, parameters, cause); }
}

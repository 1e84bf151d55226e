// Stand-in for IAIK's iaik.ixsil.exceptions.KeyProviderException: message id (+ parameters, cause) as in IXSILException.
package iaik.ixsil.exceptions;

public class KeyProviderException extends IXSILException {
  public KeyProviderException(String messageId) { super(messageId); }
  public KeyProviderException(String messageId, Throwable cause) { super(messageId, cause); }
  public KeyProviderException(String messageId, Object[] parameters) { super(messageId, parameters); }
}

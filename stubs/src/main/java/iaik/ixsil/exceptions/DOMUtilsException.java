// Stand-in for IAIK's iaik.ixsil.exceptions.DOMUtilsException: message id (+ parameters, cause) as in IXSILException.
package iaik.ixsil.exceptions;

public class DOMUtilsException extends IXSILException {
  public DOMUtilsException(String messageId) { super(messageId); }
  public DOMUtilsException(String messageId, Throwable cause) { super(messageId, cause); }
}

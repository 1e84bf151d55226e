// Stand-in for IAIK's iaik.ixsil.exceptions.XPathUtilsException: message id (+ parameters, cause) as in IXSILException.
package iaik.ixsil.exceptions;

public class XPathUtilsException extends IXSILException {
  public XPathUtilsException(String messageId) { super(messageId); }
  public XPathUtilsException(String messageId, Throwable cause) { super(messageId, cause); }
  public XPathUtilsException(String messageId, Object[] parameters) { super(messageId, parameters); }
}

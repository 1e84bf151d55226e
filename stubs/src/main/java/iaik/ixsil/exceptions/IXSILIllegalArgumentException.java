// Stand-in for IAIK's iaik.ixsil.exceptions.IXSILIllegalArgumentException: unchecked, message id (+ parameters).
package iaik.ixsil.exceptions;

public class IXSILIllegalArgumentException extends IXSILRuntimeException {
  public IXSILIllegalArgumentException(String messageId) { super(messageId); }
  public IXSILIllegalArgumentException(String messageId, Object[] parameters) { super(messageId, parameters); }
}

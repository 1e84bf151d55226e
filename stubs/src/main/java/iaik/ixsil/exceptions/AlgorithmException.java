// Stand-in for IAIK's iaik.ixsil.exceptions.AlgorithmException: message id (+ parameters, cause) as in IXSILException.
package iaik.ixsil.exceptions;

public class AlgorithmException extends IXSILException {
  public AlgorithmException(String messageId) { super(messageId); }
  public AlgorithmException(String messageId, Throwable cause) { super(messageId, cause); }
  public AlgorithmException(String messageId, Object[] parameters) { super(messageId, parameters); }
  public AlgorithmException(String messageId, Object[] parameters, Throwable cause) { super(messageId, parameters, cause); }
}

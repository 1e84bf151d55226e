// Stand-in for IAIK's iaik.ixsil.exceptions.AlgorithmFactoryException: message id (+ parameters, cause) as in IXSILException.
package iaik.ixsil.exceptions;

public class AlgorithmFactoryException extends IXSILException {
  public AlgorithmFactoryException(String messageId, Object[] parameters, Throwable cause) { super(messageId, parameters, cause); }
}

// Stand-in for IAIK's iaik.ixsil.exceptions.TransformInstructionException: message id (+ parameters, cause) as in IXSILException.
package iaik.ixsil.exceptions;

public class TransformInstructionException extends IXSILException {
  public TransformInstructionException(String messageId) { super(messageId); }
  public TransformInstructionException(String messageId, Throwable cause) { super(messageId, cause); }
}

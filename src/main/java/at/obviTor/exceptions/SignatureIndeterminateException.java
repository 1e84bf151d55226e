package at.obviTor.exceptions;

/**
 * This exception is thrown if the state of a signature cannot be determined.
 */
public class SignatureIndeterminateException extends Exception
{   
  /**
   * Leaves the message null; no cause can be attached.
   */
  public SignatureIndeterminateException()
  {
    super();
  } 

  public SignatureIndeterminateException(String sMsg)
  {
    super(sMsg);
  } 

} // class SignatureIndeterminateException

package at.obviTor.exceptions;

/**
 * This exception is thrown if an invalid Base64 coded content is detected.
 */
public class Base64InvalidException extends Exception
{   
  //-------------------------------------------------------------------------
  /**
   * Constructor for a Base64 exception.
   */
  public Base64InvalidException()
  {
    // Leaves the message null; there is no constructor taking a cause.
    super();
  } 

  //-------------------------------------------------------------------------
  /**
   * Constructor for a Base64 exception.
   * @param sMsg    Exception message
   */
  public Base64InvalidException(String sMsg)
  {
    // The message is passed straight to Exception.
    super(sMsg);
  } 

} // class Base64InvalidException

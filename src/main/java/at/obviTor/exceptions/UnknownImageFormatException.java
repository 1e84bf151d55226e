package at.obviTor.exceptions;

/**
 * This exception is thrown if an unknown image format is detected.
 */
public class UnknownImageFormatException extends Exception
{   
  /**
   * Leaves the message null; no cause can be attached.
   */
  public UnknownImageFormatException()
  {
    super();
  } 

  public UnknownImageFormatException(String sMsg)
  {
    super(sMsg);
  } 

} // class UnknownImageFormatException

/*
 * Exception that carries a byte array back to the catcher through getContent; the no-argument
 * constructor leaves that array null.
 */
package at.obviTor.exceptions;

/**
 * This exception carries streamed content.
 */
public class StreamingException extends Exception
{   
  private byte[] btContent;

  public StreamingException()
  {
    super();
  } 

  public StreamingException(byte[] btContent)
  {
    super();
    this.btContent=btContent;
  } 

  public byte[] getContent()
  {
    return this.btContent;
  } 

} // class StreamingException

/*
 * Checked exception that carries an int error code; the no-argument constructor leaves that code
 * at 0.
 */
package at.obviTor.util.jni;

public class CardAdminException extends Exception 

{

  private int iErrorCode = 0;
  
  public CardAdminException()
  {
    super();
  }

  public CardAdminException(int iError, String s) 
  {
    super(s);
    iErrorCode = iError;
  }
  
  public int getErrorCode()
  {
    return iErrorCode;
  }
  
}

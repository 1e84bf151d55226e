/*
 * Static native hashing only; the private constructor prevents instances, and failures raise
 * CardAdminException.
 */
package at.obviTor.util.jni;

public class Hash 
{
  private Hash() 
  {
    
  }
  public native static byte [] hash(byte[] text, int algo)throws CardAdminException;
}

package at.obviTor.util.jni;

import java.awt.Window;

public class Perimeter
{
  private Perimeter() {}
  /**
   * Instances come only from this native method; the private constructor blocks new from Java.
   * Windows can be given as an int handle or as a Window.
   */
  public native static Perimeter getInstance();
  /**
   * @param handle handle to window
   * @return   status code
   */
  public native int registrate(int handle);
  /**
   * @param handle handle to window
   * @return   status code
   */
  public native int  remove(int handle);
  /**
   * @param window window
   * @return   status code
   */
  public native int  remove(Window window);
  /**
   * @param window window
   * @return   status code
   */
  public native int  registrate(Window window);
  /**
  * plausibility check, if the connection to the smart cards is allowed
  * @return  false, if the connection shall be forbidden
  */

  public native boolean checkPerimeter();
}

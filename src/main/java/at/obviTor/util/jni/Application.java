package at.obviTor.util.jni;

/**
 * Every accessor is native and returns a String; nothing is cached on the Java side, so each call
 * goes into native code.
 */
public class Application
{
  public Application() {}
  /**
   * @return      application title
   */
  public native String getAppTitle();
  /**
   * @return      installation directory
   */
  public native String getInstallDir();
  /**
   * @return      path
   */
  public native String getPath();
  /**
   * @return      access data
   */
  public native String getAccessData();
}

/*
 * Groups static native window and shell helpers; the private constructor prevents instances, so
 * callers use every method statically.
 */
package at.obviTor.util.jni;

/**
 * java native methods
 */
public class JUtil 
{
  private JUtil() 
  {
    
    
  }
  public native static int    getHwnd(String sTitle);
  public native static void   setWindowAlwaysOnTop(int hWnd,boolean b);
  public native static int    findWindowPart(String part);
  public native static int    shellExecute(String s);
  public native static int    getHWNDfromTitle(String title);
 
}

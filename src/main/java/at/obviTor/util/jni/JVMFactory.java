/*
 * Lazily created singleton that exposes native calls to register or remove an AWT Dialog.
 */
package at.obviTor.util.jni;

import java.awt.Dialog;

/**
 * java native methods
 */
public class JVMFactory
{
  private static JVMFactory jvmFactory = null;
  private JVMFactory() {}
  public static JVMFactory getInstance()
  {
    // The first call creates the instance, and every later call returns that same object.
    if (jvmFactory == null)
    {
      jvmFactory = new JVMFactory();
    }
    return jvmFactory;
  }
  public native int registrate(Dialog dialog);
  public native int remove(Dialog dialog);
}

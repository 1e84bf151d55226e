// Stand-in for IAIK's iaik.DebugCMS: the debug switch of the CMS/S-MIME code, read from a system property.
package iaik;

public class DebugCMS {

  public static boolean getDebugMode() {
    return Boolean.getBoolean("iaik.DebugCMS");
  }
}

// Stand-in for IAIK's iaik.ixsil.util.InlineSchemas: the XMLDSig schema text, taken from the program's own
// at.obviTor.secsign.request.InlineSchemas (package-private there, hence reflection).
package iaik.ixsil.util;

import java.lang.reflect.Method;

public class InlineSchemas {
  public static String getSchema() throws Exception {
    Method m = Class.forName("at.obviTor.secsign.request.InlineSchemas").getMethod("getXMLDSIGSchema");
    m.setAccessible(true);
    return (String) m.invoke(null);
  }
}

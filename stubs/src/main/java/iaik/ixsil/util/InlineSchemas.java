// Stand-in for IAIK's iaik.ixsil.util.InlineSchemas: the XMLDSig schema text, which the program already holds
// as at.obviTor.secsign.request.InlineSchemas.getXMLDSIGSchema().
package iaik.ixsil.util;

public class InlineSchemas {
  public static String getSchema() {
    return at.obviTor.secsign.request.InlineSchemas.getXMLDSIGSchema();
  }
}

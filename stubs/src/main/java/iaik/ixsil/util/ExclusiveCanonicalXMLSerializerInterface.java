// Stand-in for IAIK's iaik.ixsil.util.ExclusiveCanonicalXMLSerializerInterface: serializes a node set as
// exclusive canonical XML.
package iaik.ixsil.util;

import java.io.InputStream;

public interface ExclusiveCanonicalXMLSerializerInterface {
  InputStream serialize() throws Exception;
}

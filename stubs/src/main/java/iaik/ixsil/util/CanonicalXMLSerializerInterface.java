// Stand-in for IAIK's iaik.ixsil.util.CanonicalXMLSerializerInterface: serializes a node set as canonical XML.
package iaik.ixsil.util;

import java.io.InputStream;

public interface CanonicalXMLSerializerInterface {
  InputStream serialize() throws Exception;
}

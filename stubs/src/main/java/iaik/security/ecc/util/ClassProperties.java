// Stand-in for IAIK's iaik.security.ecc.util.ClassProperties: names the factory classes that FieldFactory and
// ECGroupFactory load.
package iaik.security.ecc.util;

import java.util.Map;

public class ClassProperties {

  private static final Map<String, String> CLASSES = Map.of(
      "FieldFactory", "iaik.security.ecc.math.field.SimpleFieldFactory",
      "ECGroupFactory", "iaik.security.ecc.math.ecgroup.SimpleECGroupFactory");

  public static String getClassName(String classKey) {
    return CLASSES.get(classKey);
  }
}

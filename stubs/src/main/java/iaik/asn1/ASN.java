// Stand-in for IAIK's iaik.asn1.ASN: an ASN.1 tag (number, name, class) and the registry of own tags
// whose classes DerCoder instantiates when it decodes them.
package iaik.asn1;

import java.util.HashMap;
import java.util.Map;

public class ASN {

  static final int UNIVERSAL = 0, CONTEXT_SPECIFIC = 128;

  public static final ASN INTEGER = new ASN(2, "INTEGER", UNIVERSAL);
  public static final ASN OCTET_STRING = new ASN(4, "OCTET STRING", UNIVERSAL);
  public static final ASN NULL = new ASN(5, "NULL", UNIVERSAL);
  public static final ASN ObjectID = new ASN(6, "OBJECT IDENTIFIER", UNIVERSAL);
  public static final ASN UTF8String = new ASN(12, "UTF8String", UNIVERSAL);
  public static final ASN GeneralizedTime = new ASN(24, "GeneralizedTime", UNIVERSAL);
  /**
   * These tags are package-private here, whereas IAIK's ASN.SEQUENCE, ASN.SET and the other
   * universal tags are public, so code outside iaik.asn1 cannot name them through this class.
   */
  static final ASN BIT_STRING = new ASN(3, "BIT STRING", UNIVERSAL);
  static final ASN SEQUENCE = new ASN(16, "SEQUENCE", UNIVERSAL);
  static final ASN SET = new ASN(17, "SET", UNIVERSAL);
  static final ASN NumericString = new ASN(18, "NumericString", UNIVERSAL);
  static final ASN PrintableString = new ASN(19, "PrintableString", UNIVERSAL);
  static final ASN UTCTime = new ASN(23, "UTCTime", UNIVERSAL);

  static final Map<ASN, Class<?>> registered = new HashMap<>();

  private final int tag;
  private final String name;
  private final int tagClass;

  public ASN(int tag, String name, int tagClass) {
    this.tag = tag;
    this.name = name;
    this.tagClass = tagClass;
  }

  public static void register(ASN asn, Class cls) {
    synchronized (registered) {
      registered.put(asn, cls);
    }
  }

  static Class<?> lookup(int tagClass, int tag) {
    synchronized (registered) {
      return registered.get(new ASN(tag, null, tagClass));
    }
  }

  /** A SET OF the given objects; the DER encoding always orders them by their encodings. */
  public static ASN1Object createSetOf(ASN1Type[] array, boolean sort) throws CodingException {
    ConstructedType set = new ConstructedType(SET) { };
    for (ASN1Type t : array) {
      set.addComponent(t.toASN1Object());
    }
    return set;
  }

  public int getTag() {
    return tag;
  }

  int getTagClass() {
    return tagClass;
  }

  public boolean equals(Object o) {
    return o instanceof ASN && ((ASN) o).tag == tag && ((ASN) o).tagClass == tagClass;
  }

  public int hashCode() {
    return tag * 31 + tagClass;
  }

  public String toString() {
    return name;
  }
}

// Stand-in for IAIK's iaik.asn1.ObjectID: an object identifier (dotted string) with a table of names;
// BouncyCastle's ASN1ObjectIdentifier encodes it.
package iaik.asn1;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

public class ObjectID extends ASN1Object {

  private static final Map<String, String> names = new HashMap<>();

  /**
   * Only these seven identifiers are predefined here, unlike IAIK's ObjectID, which predefines
   * many more; any other OID prints as its dotted form unless a name was recorded for it.
   */
  public static final ObjectID commonName = new ObjectID("2.5.4.3", "commonName", "CN");
  public static final ObjectID emailAddress = new ObjectID("1.2.840.113549.1.9.1", "emailAddress", "EMAIL");
  public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3", "contentType", "contentType");
  public static final ObjectID messageDigest = new ObjectID("1.2.840.113549.1.9.4", "messageDigest", "messageDigest");
  public static final ObjectID pkcs7_data = new ObjectID("1.2.840.113549.1.7.1", "PKCS#7 data", "data");
  public static final ObjectID pkcs7_signedData = new ObjectID("1.2.840.113549.1.7.2", "PKCS#7 signedData", "signedData");
  public static final ObjectID signingCertificate = new ObjectID("1.2.840.113549.1.9.16.2.12", "signingCertificate", "signingCertificate");

  private final String id;

  public ObjectID(String id) {
    asnType = ASN.ObjectID;
    this.id = id;
  }

  /** Also records name for the identifier (shortName is not kept). */
  public ObjectID(String id, String name, String shortName) {
    this(id);
    synchronized (names) {
      names.put(id, name);
    }
  }

  public static ObjectID getObjectID(String id) {
    return new ObjectID(id);
  }

  public String getID() {
    return id;
  }

  /** The recorded name, or the dotted identifier. */
  public String getName() {
    synchronized (names) {
      return names.getOrDefault(id, id);
    }
  }

  public Object getValue() {
    return id;
  }

  public boolean equals(Object o) {
    return o instanceof ObjectID && ((ObjectID) o).id.equals(id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    String name = getName();
    return name.equals(id) ? id : name + " (" + id + ")";
  }

  ASN1Primitive toBC() {
    return new ASN1ObjectIdentifier(id);
  }
}

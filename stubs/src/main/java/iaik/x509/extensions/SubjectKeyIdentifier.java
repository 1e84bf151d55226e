// Stand-in for IAIK's iaik.x509.extensions.SubjectKeyIdentifier: the extension read with BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;

public class SubjectKeyIdentifier extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.14");

  private byte[] keyIdentifier;

  protected void init(ASN1Primitive value) {
    keyIdentifier = org.bouncycastle.asn1.x509.SubjectKeyIdentifier.getInstance(value).getKeyIdentifier();
  }

  public byte[] get() {
    return keyIdentifier;
  }
}

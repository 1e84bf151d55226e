// Stand-in for IAIK's iaik.x509.extensions.AuthorityKeyIdentifier: the extension read with BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;

public class AuthorityKeyIdentifier extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.35");

  private byte[] keyIdentifier;

  protected void init(ASN1Primitive value) {
    keyIdentifier = org.bouncycastle.asn1.x509.AuthorityKeyIdentifier.getInstance(value).getKeyIdentifier();
  }

  public byte[] getKeyIdentifier() {
    return keyIdentifier;
  }
}

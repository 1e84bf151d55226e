// Stand-in for IAIK's iaik.x509.extensions.BasicConstraints: the extension read with BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;

public class BasicConstraints extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.19");

  private boolean ca;

  /**
   * Only the CA flag is read. Unlike IAIK's class, this stub gives no path length constraint.
   */
  protected void init(ASN1Primitive value) {
    ca = org.bouncycastle.asn1.x509.BasicConstraints.getInstance(value).isCA();
  }

  public boolean ca() {
    return ca;
  }
}

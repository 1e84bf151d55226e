// Stand-in for IAIK's iaik.x509.extensions.KeyUsage: the extension read with BouncyCastle; get() has bit i
// (value 1 << i) set for the i-th usage of RFC 5280 (digitalSignature = 1 ... decipherOnly = 0x100).
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;

public class KeyUsage extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.15");

  private int usages;

  protected void init(ASN1Primitive value) {
    byte[] bits = ASN1BitString.getInstance(value).getBytes();
    usages = 0;
    for (int i = 0; i < 9 && i / 8 < bits.length; i++)
      if ((bits[i / 8] & (0x80 >> (i % 8))) != 0)
        usages |= 1 << i;
  }

  public int get() {
    return usages;
  }
}

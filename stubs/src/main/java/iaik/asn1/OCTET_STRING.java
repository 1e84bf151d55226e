// Stand-in for IAIK's iaik.asn1.OCTET_STRING: value is a byte[]; BouncyCastle's DEROctetString encodes it.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

public class OCTET_STRING extends ASN1Object {

  private final byte[] value;

  public OCTET_STRING(byte[] value) {
    asnType = ASN.OCTET_STRING;
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  /** The whole contents (a segmented BER string is joined when it is decoded). */
  public byte[] getWholeValue() {
    return value;
  }

  ASN1Primitive toBC() {
    return new DEROctetString(value);
  }
}

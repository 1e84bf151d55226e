// Stand-in for IAIK's iaik.asn1.BIT_STRING: value is a byte[]; BouncyCastle's DERBitString encodes it.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;

public class BIT_STRING extends ASN1Object {

  private final byte[] value;
  private final int padBits;

  public BIT_STRING(byte[] value) {
    this(value, 0);
  }

  BIT_STRING(byte[] value, int padBits) {
    asnType = ASN.BIT_STRING;
    this.value = value;
    this.padBits = padBits;
  }

  public Object getValue() {
    return value;
  }

  ASN1Primitive toBC() {
    return new DERBitString(value, padBits);
  }
}

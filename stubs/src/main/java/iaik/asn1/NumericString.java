// Stand-in for IAIK's iaik.asn1.NumericString: value is a String; BouncyCastle encodes it.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNumericString;

public class NumericString extends ASN1Object {

  private final String value;

  NumericString(String value) {
    asnType = ASN.NumericString;
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  ASN1Primitive toBC() {
    return new DERNumericString(value);
  }
}

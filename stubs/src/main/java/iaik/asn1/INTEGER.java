// Stand-in for IAIK's iaik.asn1.INTEGER: value is a BigInteger; BouncyCastle's ASN1Integer encodes it.
package iaik.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

public class INTEGER extends ASN1Object {

  private final BigInteger value;

  public INTEGER(int value) {
    this(BigInteger.valueOf(value));
  }

  public INTEGER(BigInteger value) {
    asnType = ASN.INTEGER;
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  ASN1Primitive toBC() {
    return new ASN1Integer(value);
  }
}

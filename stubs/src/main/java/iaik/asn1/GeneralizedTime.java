// Stand-in for IAIK's iaik.asn1.GeneralizedTime: value is the time string; BouncyCastle encodes it.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERGeneralizedTime;

public class GeneralizedTime extends ASN1Object {

  private final String value;

  GeneralizedTime(String value) {
    asnType = ASN.GeneralizedTime;
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  ASN1Primitive toBC() {
    return new DERGeneralizedTime(value);
  }
}

// Stand-in for IAIK's iaik.asn1.PrintableString: value is a String; BouncyCastle encodes it.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERPrintableString;

public class PrintableString extends ASN1Object {

  private final String value;

  PrintableString(String value) {
    asnType = ASN.PrintableString;
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  ASN1Primitive toBC() {
    return new DERPrintableString(value);
  }
}

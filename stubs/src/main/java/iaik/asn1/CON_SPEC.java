// Stand-in for IAIK's iaik.asn1.CON_SPEC: a context-specific tag [n], explicit unless decoded as implicit.
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERTaggedObject;

public class CON_SPEC extends ConstructedType {

  private final boolean implicit;

  public CON_SPEC(int tag, ASN1Object value) {
    this(tag, value, false);
  }

  /** implicit: value's own tag is replaced by [tag] (decoded primitive contents are an OCTET_STRING). */
  CON_SPEC(int tag, ASN1Object value, boolean implicit) {
    super(new ASN(tag, "CONTEXT SPECIFIC", ASN.CONTEXT_SPECIFIC));
    this.implicit = implicit;
    addComponent(value);
  }

  public Object getValue() {
    return components.get(0);
  }

  ASN1Primitive toBC() throws IOException {
    return new DERTaggedObject(!implicit, asnType.getTag(), components.get(0).toBC());
  }
}

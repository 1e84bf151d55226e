// Stand-in for IAIK's iaik.asn1.structures.Attribute: Attribute ::= SEQUENCE { type OID, values SET OF ANY },
// encoded through BouncyCastle's cms.Attribute.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;

public class Attribute implements ASN1Type {

  private ObjectID type;
  private ASN1Object[] values;

  public Attribute(ObjectID type, ASN1Object[] values) {
    this.type = type;
    this.values = values;
  }

  /** From the ASN.1 form, e.g. a signed attribute of a SignerInfo. */
  public Attribute(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    type = (ObjectID) obj.getComponentAt(0);
    ASN1Object set = obj.getComponentAt(1);
    values = new ASN1Object[set.countComponents()];
    for (int i = 0; i < values.length; i++) {
      values[i] = set.getComponentAt(i);
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    ASN1Encodable[] bc = new ASN1Encodable[values.length];
    for (int i = 0; i < bc.length; i++) {
      bc[i] = Name.bc(values[i]);
    }
    return Name.own(new org.bouncycastle.asn1.cms.Attribute(new ASN1ObjectIdentifier(type.getID()), new DERSet(bc)));
  }

  public ObjectID getType() {
    return type;
  }

  public ASN1Object[] getValue() {
    return values;
  }
}

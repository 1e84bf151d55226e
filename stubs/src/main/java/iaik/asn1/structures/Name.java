// Stand-in for IAIK's iaik.asn1.structures.Name: an X.500 distinguished name held as BouncyCastle's
// X500Name; its string form is RFC 2253 style (most specific RDN first, BCStyle keywords, RFC escaping).
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.security.Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class Name implements Principal {

  private final X500Name name;

  /** From the ASN.1 form (a SEQUENCE of RDN SETs), e.g. a certificate's issuer or subject. */
  public Name(ASN1Object obj) throws CodingException {
    name = X500Name.getInstance(bc(obj));
  }

  public ASN1Object toASN1Object() throws CodingException {
    return own(name);
  }

  public String getName() {
    return getRFC2253String();
  }

  public String toString() {
    return getRFC2253String();
  }

  public String getRFC2253String() {
    StringBuilder s = new StringBuilder();
    RDN[] rdns = name.getRDNs();
    for (int i = rdns.length - 1; i >= 0; i--) {
      AttributeTypeAndValue[] avas = rdns[i].getTypesAndValues();
      for (int j = 0; j < avas.length; j++) {
        String key = BCStyle.INSTANCE.oidToDisplayName(avas[j].getType());
        s.append(i < rdns.length - 1 && j == 0 ? "," : j > 0 ? "+" : "")
            .append(key != null ? key : avas[j].getType().getId()).append('=')
            .append(IETFUtils.valueToString(avas[j].getValue()));
      }
    }
    return s.toString();
  }

  /** The value of the first attribute of the given type (in encoding order), or null. */
  public String getRDN(ObjectID type) {
    for (RDN rdn : name.getRDNs()) {
      for (AttributeTypeAndValue ava : rdn.getTypesAndValues()) {
        if (ava.getType().getId().equals(type.getID())) {
          return ava.getValue() instanceof ASN1String ? ((ASN1String) ava.getValue()).getString()
              : IETFUtils.valueToString(ava.getValue());
        }
      }
    }
    return null;
  }

  public Object getRDNValue(ObjectID type) {
    return getRDN(type);
  }

  public boolean equals(Object o) {
    return o instanceof Name && ((Name) o).name.equals(name);
  }

  public int hashCode() {
    return name.hashCode();
  }

  static ASN1Primitive bc(ASN1Object obj) throws CodingException {
    try {
      return ASN1Primitive.fromByteArray(DerCoder.encode(obj));
    } catch (IOException e) {
      throw new CodingException(e.toString());
    }
  }

  static ASN1Object own(ASN1Encodable obj) throws CodingException {
    try {
      return DerCoder.decode(obj.toASN1Primitive().getEncoded("DER"));
    } catch (IOException e) {
      throw new CodingException(e.toString());
    }
  }
}

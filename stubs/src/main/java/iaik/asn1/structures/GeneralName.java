// Stand-in for IAIK's iaik.asn1.structures.GeneralName: one GeneralName (RFC 5280), coded by BouncyCastle.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.X500Name;

public class GeneralName {

  public static final int directoryName = 4;

  private final int type;
  private final Object name;

  /** name: a Name for directoryName, a String for the string types, else the ASN1Object of the value. */
  public GeneralName(int type, Object name) {
    this.type = type;
    this.name = name;
  }

  /** From the ASN.1 form, e.g. an element of a certificate's subjectAltName. */
  public GeneralName(ASN1Object obj) throws CodingException {
    this(org.bouncycastle.asn1.x509.GeneralName.getInstance(Name.bc(obj)));
  }

  GeneralName(org.bouncycastle.asn1.x509.GeneralName gn) throws CodingException {
    type = gn.getTagNo();
    ASN1Encodable value = gn.getName();
    name = type == directoryName ? new Name(Name.own(X500Name.getInstance(value)))
        : value instanceof ASN1String ? ((ASN1String) value).getString() : Name.own(value);
  }

  public int getType() {
    return type;
  }

  public Object getName() {
    return name;
  }

  public ASN1Object toASN1Object() throws CodingException {
    return Name.own(toBC());
  }

  org.bouncycastle.asn1.x509.GeneralName toBC() throws CodingException {
    if (name instanceof Name) {
      return new org.bouncycastle.asn1.x509.GeneralName(type, Name.bc(((Name) name).toASN1Object()));
    }
    return name instanceof String ? new org.bouncycastle.asn1.x509.GeneralName(type, (String) name)
        : new org.bouncycastle.asn1.x509.GeneralName(type, Name.bc((ASN1Object) name));
  }
}

// Stand-in for IAIK's iaik.asn1.structures.GeneralNames: a SEQUENCE OF GeneralName, coded by BouncyCastle.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

import java.util.Enumeration;
import java.util.Vector;

public class GeneralNames {

  private final Vector<GeneralName> names = new Vector<>();

  public GeneralNames(GeneralName name) {
    names.add(name);
  }

  /** From the ASN.1 form, e.g. a certificate's subjectAltName extension value. */
  public GeneralNames(ASN1Object obj) throws CodingException {
    this(org.bouncycastle.asn1.x509.GeneralNames.getInstance(Name.bc(obj)));
  }

  GeneralNames(org.bouncycastle.asn1.x509.GeneralNames gns) throws CodingException {
    for (org.bouncycastle.asn1.x509.GeneralName gn : gns.getNames()) {
      names.add(new GeneralName(gn));
    }
  }

  public Enumeration getNames() {
    return names.elements();
  }

  public ASN1Object toASN1Object() throws CodingException {
    org.bouncycastle.asn1.x509.GeneralName[] bc = new org.bouncycastle.asn1.x509.GeneralName[names.size()];
    for (int i = 0; i < bc.length; i++) {
      bc[i] = names.get(i).toBC();
    }
    return Name.own(new org.bouncycastle.asn1.x509.GeneralNames(bc));
  }
}

// Stand-in for IAIK's iaik.x509.extensions.SubjectAltName: the extension read with BouncyCastle; toString() lists
// the names one per line.
package iaik.x509.extensions;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.GeneralName;

public class SubjectAltName extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.17");

  private static final String[] TYPES = {"otherName", "rfc822Name", "dNSName", "x400Address", "directoryName",
      "ediPartyName", "uniformResourceIdentifier", "iPAddress", "registeredID"};

  private GeneralNames generalNames;
  private GeneralName[] names;

  protected void init(ASN1Primitive value) throws Exception {
    names = org.bouncycastle.asn1.x509.GeneralNames.getInstance(value).getNames();
    generalNames = new GeneralNames(DerCoder.decode(value.getEncoded()));
  }

  public GeneralNames getGeneralNames() {
    return generalNames;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (GeneralName n : names)
      sb.append(sb.length() > 0 ? "\n" : "").append(TYPES[n.getTagNo()]).append(": ").append(n.getName());
    return sb.toString();
  }
}

// Stand-in for IAIK's iaik.asn1.structures.AccessDescription: one entry of an authorityInfoAccess
// extension (access method OID, access location GeneralName), parsed by BouncyCastle.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

public class AccessDescription {

  private final ObjectID accessMethod;
  private final GeneralName accessLocation;

  /** From the ASN.1 form: SEQUENCE { accessMethod OID, accessLocation GeneralName }. */
  public AccessDescription(ASN1Object obj) throws CodingException {
    org.bouncycastle.asn1.x509.AccessDescription ad =
        org.bouncycastle.asn1.x509.AccessDescription.getInstance(Name.bc(obj));
    accessMethod = new ObjectID(ad.getAccessMethod().getId());
    accessLocation = new GeneralName(ad.getAccessLocation());
  }

  public ObjectID getAccessMethod() {
    return accessMethod;
  }

  public GeneralName getAccessLocation() {
    return accessLocation;
  }
}

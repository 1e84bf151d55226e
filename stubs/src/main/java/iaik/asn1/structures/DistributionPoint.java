// Stand-in for IAIK's iaik.asn1.structures.DistributionPoint: one entry of a cRLDistributionPoints
// extension, parsed by BouncyCastle.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

import org.bouncycastle.asn1.x509.DistributionPointName;

public class DistributionPoint {

  private final Object distributionPointName;

  /** From the ASN.1 form (RFC 5280 DistributionPoint). */
  public DistributionPoint(ASN1Object obj) throws CodingException {
    DistributionPointName dpn =
        org.bouncycastle.asn1.x509.DistributionPoint.getInstance(Name.bc(obj)).getDistributionPoint();
    distributionPointName = dpn == null ? null : dpn.getType() == DistributionPointName.FULL_NAME
        ? new GeneralNames(org.bouncycastle.asn1.x509.GeneralNames.getInstance(dpn.getName()))
        : Name.own(dpn.getName());
  }

  /** GeneralNames for a fullName, the ASN.1 RDN for a nameRelativeToCRLIssuer, or null if absent. */
  public Object getDistributionPointName() {
    return distributionPointName;
  }
}

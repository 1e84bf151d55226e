// Stand-in for IAIK's iaik.x509.extensions.CRLDistributionPoints: the extension read with BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.V3Extension;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.CRLDistPoint;

public class CRLDistributionPoints extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.31");

  private final Vector<DistributionPoint> points = new Vector<>();

  protected void init(ASN1Primitive value) throws Exception {
    for (org.bouncycastle.asn1.x509.DistributionPoint p : CRLDistPoint.getInstance(value).getDistributionPoints())
      points.add(new DistributionPoint(DerCoder.decode(p.getEncoded())));
  }

  public Enumeration getDistributionPoints() {
    return points.elements();
  }
}

// Stand-in for IAIK's iaik.x509.V3Extension: common base of the certificate extension classes; an extension of
// no known class stays a plain V3Extension. The subclasses read their value with BouncyCastle.
package iaik.x509;

import org.bouncycastle.asn1.ASN1Primitive;

public class V3Extension {

  protected void init(ASN1Primitive value) throws Exception {
  }
}

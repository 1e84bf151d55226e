// Stand-in for IAIK's iaik.cms.CertificateIdentifier: names one certificate (as CMS signer and recipient
// identifiers do).
package iaik.cms;

import iaik.asn1.ASN1Object;

public abstract class CertificateIdentifier {

  public abstract ASN1Object toASN1Object();
}

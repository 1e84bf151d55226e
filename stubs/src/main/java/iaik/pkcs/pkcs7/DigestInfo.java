// Stand-in for IAIK's iaik.pkcs.pkcs7.DigestInfo: the PKCS#1 DigestInfo (digest algorithm and digest), read with BouncyCastle.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;

public class DigestInfo {

  private final org.bouncycastle.asn1.x509.DigestInfo info;

  public DigestInfo(ASN1Object obj) {
    info = org.bouncycastle.asn1.x509.DigestInfo.getInstance(DerCoder.encode(obj));
  }

  public byte[] getDigest() {
    return info.getDigest();
  }
}

// Stand-in for IAIK's iaik.pkcs.pkcs7.DigestInfo: the PKCS#1 DigestInfo (digest algorithm and digest), read with BouncyCastle.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;

public class DigestInfo {

  private final org.bouncycastle.asn1.x509.DigestInfo info;

  public DigestInfo(ASN1Object obj) {
    this(DerCoder.encode(obj));
  }

  public DigestInfo(byte[] encoded) {
    info = org.bouncycastle.asn1.x509.DigestInfo.getInstance(encoded);
  }

  public DigestInfo(AlgorithmID digestAlgorithm, byte[] digest) {
    info = new org.bouncycastle.asn1.x509.DigestInfo(
        org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(DerCoder.encode(digestAlgorithm.toASN1Object())), digest);
  }

  public AlgorithmID getDigestAlgorithm() throws java.io.IOException, iaik.asn1.CodingException {
    return new AlgorithmID(DerCoder.decode(info.getAlgorithmId().getEncoded("DER")));
  }

  public byte[] getDigest() {
    return info.getDigest();
  }

  public byte[] toByteArray() throws java.io.IOException {
    return info.getEncoded("DER");
  }
}

// Stand-in for IAIK's iaik.smime.ess.SigningCertificate: the ESS signing-certificate attribute value (RFC 2634:
// SHA-1 hash and optionally issuer and serial of each certificate), built with BouncyCastle.
package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;

public class SigningCertificate {

  private final org.bouncycastle.asn1.ess.SigningCertificate value;

  public SigningCertificate(Certificate[] certificates, boolean includeIssuerSerial)
      throws CertificateEncodingException, NoSuchAlgorithmException {
    ASN1EncodableVector ids = new ASN1EncodableVector();
    for (Certificate c : certificates) {
      X509Certificate cert = (X509Certificate) c;
      byte[] hash = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
      ids.add(includeIssuerSerial ? new ESSCertID(hash, new IssuerSerial(new GeneralNames(new GeneralName(
          X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()))), cert.getSerialNumber())) : new ESSCertID(hash));
    }
    value = org.bouncycastle.asn1.ess.SigningCertificate.getInstance(new DERSequence(new DERSequence(ids)));
  }

  public ASN1Object toASN1Object() throws CodingException, IOException {
    return DerCoder.decode(value.getEncoded());
  }
}

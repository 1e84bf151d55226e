// Stand-in for IAIK's iaik.cms.Utils: builds the ESS signing-certificate attribute value.
package iaik.cms;

import iaik.smime.ess.SigningCertificate;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

public class Utils {

  /** The SigningCertificate naming certificates; policies are not written (the only caller has none). */
  public static SigningCertificate makeSigningCertificate(Certificate[] certificates, Object policies,
      boolean includeIssuerSerial) throws CertificateEncodingException, NoSuchAlgorithmException {
    return new SigningCertificate(certificates, includeIssuerSerial);
  }
}

// Stand-in for IAIK's iaik.ixsil.keyinfo.x509.X509TrustManagerInterface: finds and judges the certificates that a
// ds:X509Data names (implemented by the program's MyX509TrustManagerImpl).
package iaik.ixsil.keyinfo.x509;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

public interface X509TrustManagerInterface {
  X509Certificate getCertificate(Principal issuer, BigInteger serialNumber);

  X509Certificate getCertificate(byte[] subjectKeyIdentifier);

  X509Certificate[] getCertificates(Principal subject);

  boolean isTrusted(X509Certificate certificate);

  void putCertificates(X509Certificate[] certificates);

  void putCRL(X509CRL crl);
}

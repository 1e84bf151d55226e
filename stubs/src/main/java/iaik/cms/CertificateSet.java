// Stand-in for IAIK's iaik.cms.CertificateSet: the certificates to put into a SignedData.
package iaik.cms;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

public class CertificateSet {

  final List<Certificate> certificates = new ArrayList<>();

  public void addCertificate(Certificate certificate) {
    certificates.add(certificate);
  }
}

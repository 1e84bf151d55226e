// Stand-in for IAIK's iaik.x509.ocsp.ReqCert: names the certificate an OCSP request asks about; only the
// CertID form (type 0) is used.
package iaik.x509.ocsp;

public class ReqCert {

  final CertID certID;

  public ReqCert(int type, CertID certID) {
    this.certID = certID;
  }
}

// Stand-in for IAIK's iaik.x509.ocsp.CertStatus: good (0), revoked (1) or unknown (2), from BouncyCastle's
// CertificateStatus.
package iaik.x509.ocsp;

import iaik.asn1.CodingException;

import java.io.IOException;

import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;

public class CertStatus {

  private static final String[] NAMES = {"good", "revoked", "unknown"};

  private final int status;
  private final RevokedInfo revokedInfo;

  CertStatus(CertificateStatus status) throws CodingException, IOException {
    this.status = status == CertificateStatus.GOOD ? 0 : status instanceof RevokedStatus ? 1 : 2;
    revokedInfo = this.status == 1 ? new RevokedInfo((RevokedStatus) status) : null;
  }

  public int getCertStatus() {
    return status;
  }

  public String getCertStatusName() {
    return NAMES[status];
  }

  /** The revocation time and reason, or null unless revoked. */
  public RevokedInfo getRevokedInfo() {
    return revokedInfo;
  }
}

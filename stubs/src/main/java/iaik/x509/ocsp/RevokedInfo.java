// Stand-in for IAIK's iaik.x509.ocsp.RevokedInfo: revocation time and optional reason, from BouncyCastle's
// RevokedStatus.
package iaik.x509.ocsp;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.x509.extensions.ReasonCode;

import java.io.IOException;
import java.util.Date;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.ocsp.RevokedStatus;

public class RevokedInfo {

  private final Date revocationTime;
  private final ReasonCode revocationReason;

  RevokedInfo(RevokedStatus status) throws CodingException, IOException {
    revocationTime = status.getRevocationTime();
    if (status.hasRevocationReason()) {
      revocationReason = new ReasonCode();
      revocationReason.init(DerCoder.decode(CRLReason.lookup(status.getRevocationReason()).getEncoded()));
    } else {
      revocationReason = null;
    }
  }

  public Date getRevocationTime() {
    return revocationTime;
  }

  /** The reason, or null when the response gives none. */
  public ReasonCode getRevocationReason() {
    return revocationReason;
  }
}

// Stand-in for IAIK's iaik.x509.ocsp.SingleResponse: the status of one certificate, from BouncyCastle's SingleResp.
package iaik.x509.ocsp;

import iaik.asn1.CodingException;

import java.io.IOException;
import java.util.Date;

import org.bouncycastle.cert.ocsp.SingleResp;

public class SingleResponse {

  private final SingleResp response;

  SingleResponse(SingleResp response) {
    this.response = response;
  }

  public CertStatus getCertStatus() throws CodingException, IOException {
    return new CertStatus(response.getCertStatus());
  }

  public Date getNextUpdate() {
    return response.getNextUpdate();
  }
}

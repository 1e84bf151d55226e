// Stand-in for IAIK's iaik.x509.ocsp.OCSPRequest: an unsigned OCSP request, encoded by BouncyCastle's
// OCSPReqBuilder.
package iaik.x509.ocsp;

import iaik.asn1.CodingException;

import java.io.IOException;

import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;

public class OCSPRequest {

  private Request[] requests = new Request[0];

  public void setRequestList(Request[] requests) {
    this.requests = requests;
  }

  /**
   * Only CertIDs are encoded: unlike IAIK's, this stub cannot sign or add extensions.
   */
  public byte[] getEncoded() throws CodingException {
    OCSPReqBuilder builder = new OCSPReqBuilder();
    for (Request request : requests) {
      builder.addRequest(request.reqCert.certID.id);
    }
    try {
      return builder.build().getEncoded();
    } catch (OCSPException | IOException e) {
      throw new CodingException("cannot encode the OCSP request: " + e);
    }
  }
}

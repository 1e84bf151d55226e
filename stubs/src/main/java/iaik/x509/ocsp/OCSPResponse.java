// Stand-in for IAIK's iaik.x509.ocsp.OCSPResponse: an OCSP response read by BouncyCastle's OCSPResp.
package iaik.x509.ocsp;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;

public class OCSPResponse {

  private final OCSPResp response;
  private final BasicOCSPResponse basicResponse;

  public OCSPResponse(InputStream in) throws IOException, UnknownResponseException {
    response = new OCSPResp(in);
    Object content;
    try {
      content = response.getResponseObject();
    } catch (OCSPException e) {
      throw new IOException("cannot read the OCSP response: " + e, e);
    }
    if (content != null && !(content instanceof BasicOCSPResp)) {
      throw new UnknownResponseException("OCSP response of an unknown type");
    }
    basicResponse = content == null ? null : new BasicOCSPResponse((BasicOCSPResp) content);
  }

  /** 0 successful, 1 malformedRequest, 2 internalError, 3 tryLater, 5 sigRequired, 6 unauthorized. */
  public int getResponseStatus() {
    return response.getStatus();
  }

  /** The BasicOCSPResponse, or null when the status is not successful. */
  public Object getResponse() {
    return basicResponse;
  }
}

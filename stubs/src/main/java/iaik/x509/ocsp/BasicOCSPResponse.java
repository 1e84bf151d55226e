// Stand-in for IAIK's iaik.x509.ocsp.BasicOCSPResponse: the signed response data, checked and read by
// BouncyCastle's BasicOCSPResp.
package iaik.x509.ocsp;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

public class BasicOCSPResponse {

  private final BasicOCSPResp response;

  BasicOCSPResponse(BasicOCSPResp response) {
    this.response = response;
  }

  public boolean containsCertificates() {
    return response.getCerts().length > 0;
  }

  /** Returns the certificate in the response whose key verifies the response's signature. */
  public X509Certificate verify() throws SignatureException, CertificateException, IOException {
    for (X509CertificateHolder cert : response.getCerts()) {
      try {
        if (response.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(CertID.BC).build(cert))) {
          return new X509Certificate(cert.getEncoded());
        }
      } catch (OCSPException | OperatorCreationException e) {
        // a key of another type than the signature's: not the signer
      }
    }
    throw new SignatureException("no certificate in the OCSP response verifies its signature");
  }

  public SingleResponse getSingleResponse(ReqCert reqCert) throws OCSPException {
    for (SingleResp single : response.getResponses()) {
      if (reqCert.certID.matches(single.getCertID())) {
        return new SingleResponse(single);
      }
    }
    throw new OCSPException("the OCSP response holds no status for the requested certificate");
  }
}

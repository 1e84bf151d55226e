// Stand-in for IAIK's iaik.pkcs.pkcs10.CertificateRequest: a PKCS#10 request read and written with BouncyCastle.
package iaik.pkcs.pkcs10;

import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.pkcs.CertificationRequest;

public class CertificateRequest {

  private CertificationRequest request;

  public CertificateRequest(InputStream in) throws IOException, PKCSParsingException {
    try {
      request = CertificationRequest.getInstance(new ASN1InputStream(in).readObject());
    } catch (RuntimeException e) {
      throw new PKCSParsingException("No PKCS#10 certificate request: " + e);
    }
    if (request == null)
      throw new PKCSParsingException("No PKCS#10 certificate request");
  }

  public void writeTo(OutputStream out) throws IOException {
    out.write(request.getEncoded(ASN1Encoding.DER));
  }
}

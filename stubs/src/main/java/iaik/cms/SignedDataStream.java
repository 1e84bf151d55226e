// Stand-in for IAIK's iaik.cms.SignedDataStream: a SignedData whose content is read from a stream. The content is
// kept in memory (a reader of getInputStream sees it as it comes); written in BER with the included content in
// segments of the block size.
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.BEROctetString;

public class SignedDataStream extends SignedData {

  protected int blockSize_ = 2048;
  private InputStream input;
  private ByteArrayOutputStream consumed;

  SignedDataStream() {
  }

  /** data: the content (mode 1: included, 2: detached). */
  public SignedDataStream(InputStream data, int mode) {
    super(null, mode);
    input = data;
  }

  /** For a detached signature: the content, then decode the SignedData. */
  public SignedDataStream(InputStream data, AlgorithmID[] digestAlgorithms) {
    this(data, EXPLICIT);
    this.digestAlgorithms.addAll(Arrays.asList(digestAlgorithms));
  }

  public SignedDataStream(InputStream encodedSignedData) throws IOException {
    decode(encodedSignedData);
  }

  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }

  public void setInputStream(InputStream is) {
    input = is;
    consumed = null;
    content = null;
  }

  /** The content; what is read from it is also kept for digesting. */
  public InputStream getInputStream() {
    if (input == null) {
      return new ByteArrayInputStream(content == null ? new byte[0] : content);
    }
    consumed = new ByteArrayOutputStream();
    return new FilterInputStream(input) {
      public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
          consumed.write(b);
        }
        return b;
      }

      public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
          consumed.write(b, off, n);
        }
        return n;
      }
    };
  }

  byte[] content() throws IOException {
    if (input != null) {
      ByteArrayOutputStream all = consumed != null ? consumed : new ByteArrayOutputStream();
      input.transferTo(all);
      content = all.toByteArray();
      input = null;
      consumed = null;
    }
    return content;
  }

  ASN1OctetString contentOctets() throws IOException {
    return new BEROctetString(content(), blockSize_);
  }

  public Certificate[] getCertificates() {
    return certificates.toArray(new Certificate[0]);
  }

  public void setCRLs(X509CRL[] crls) {
    this.crls.clear();
    this.crls.addAll(Arrays.asList(crls));
  }

  public X509CRL[] getCRLs() {
    return crls.toArray(new X509CRL[0]);
  }

  /** Checks the signer of certificate and returns its SignerInfo. */
  public SignerInfo verify(X509Certificate certificate) throws SignatureException {
    IssuerAndSerialNumber signer = new IssuerAndSerialNumber(certificate);
    for (SignerInfo s : signerInfos) {
      if (s.signerIdentifier.equals(signer)) {
        s.verify(certificate.getPublicKey(), digest(s.digestAlgorithm));
        return s;
      }
    }
    throw new SignatureException("No signer with certificate " + signer);
  }

  public void verify(PublicKey key, int index) throws SignatureException {
    SignerInfo signerInfo = signerInfos.get(index);
    signerInfo.verify(key, digest(signerInfo.digestAlgorithm));
  }

  public void writeTo(OutputStream os) throws IOException {
    os.write(toBC().getEncoded(ASN1Encoding.BER));
  }
}

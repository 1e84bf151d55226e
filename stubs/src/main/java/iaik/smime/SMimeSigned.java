// Stand-in for IAIK's iaik.smime.SMimeSigned: the SignedData of an S/MIME message, written as a ContentInfo;
// signers are added with their private keys and sign when it is written.
package iaik.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.ContentInfoStream;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import org.bouncycastle.asn1.smime.SMIMEEncryptionKeyPreferenceAttribute;

public class SMimeSigned extends SignedDataStream {

  public SMimeSigned(InputStream in, int mode) {
    super(in, mode);
  }

  public SMimeSigned(InputStream in) throws IOException {
    super(in);
  }

  /** in: the content of a detached signature that is decoded next. */
  public SMimeSigned(InputStream in, AlgorithmID[] digestAlgorithms) {
    super(in, digestAlgorithms);
  }

  /**
   * Unlike IAIK's SMimeSigned, where this overload also adds default signed attributes such as
   * content type and signing time, the stub's signer gets SHA-1 and no signed attributes.
   */
  public void addSigner(PrivateKey key, IssuerAndSerialNumber signer) throws NoSuchAlgorithmException {
    addSignerInfo(new SignerInfo(signer, AlgorithmID.sha1, key));
  }

  public void addSigner(PrivateKey key, IssuerAndSerialNumber signer, IssuerAndSerialNumber encryptionCertificate,
      boolean includeEncryptionCertificate) throws NoSuchAlgorithmException {
    SignerInfo signerInfo = new SignerInfo(signer, AlgorithmID.sha1, key);
    if (includeEncryptionCertificate) {
      setSignedAttributes(signerInfo, new Attribute[] {encryptionKeyPreference(encryptionCertificate)});
    }
    addSignerInfo(signerInfo);
  }

  public void addSigner(PrivateKey key, IssuerAndSerialNumber signer, AlgorithmID digestAlgorithm,
      AlgorithmID signatureAlgorithm) throws NoSuchAlgorithmException {
    addSigner(key, signer, digestAlgorithm, signatureAlgorithm, (Attribute[]) null);
  }

  public void addSigner(PrivateKey key, IssuerAndSerialNumber signer, AlgorithmID digestAlgorithm,
      AlgorithmID signatureAlgorithm, Attribute[] signedAttributes) throws NoSuchAlgorithmException {
    SignerInfo signerInfo = new SignerInfo(signer, digestAlgorithm, signatureAlgorithm, key);
    if (signedAttributes != null) {
      setSignedAttributes(signerInfo, signedAttributes);
    }
    addSignerInfo(signerInfo);
  }

  public void addSigner(PrivateKey key, IssuerAndSerialNumber signer, AlgorithmID digestAlgorithm,
      AlgorithmID signatureAlgorithm, IssuerAndSerialNumber encryptionCertificate, boolean includeEncryptionCertificate)
      throws NoSuchAlgorithmException {
    addSigner(key, signer, digestAlgorithm, signatureAlgorithm,
        includeEncryptionCertificate ? new Attribute[] {encryptionKeyPreference(encryptionCertificate)} : null);
  }

  private static void setSignedAttributes(SignerInfo signerInfo, Attribute[] attributes) {
    try {
      signerInfo.setSignedAttributes(attributes);
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot encode the signed attributes: " + e, e);
    }
  }

  /** The SMIMEEncryptionKeyPreference attribute naming the encryption certificate. */
  private static Attribute encryptionKeyPreference(IssuerAndSerialNumber certificate) {
    try {
      ASN1Object attribute = DerCoder.decode(new SMIMEEncryptionKeyPreferenceAttribute(
          org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(DerCoder.encode(certificate.toASN1Object())))
          .getEncoded());
      return new Attribute(attribute);
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot encode the encryption key preference: " + e, e);
    }
  }

  public void writeTo(OutputStream out) throws IOException {
    new ContentInfoStream(this).writeTo(out);
  }

  public void writeTo(OutputStream out, int blockSize) throws IOException {
    blockSize_ = blockSize;
    new ContentInfoStream(this).writeTo(out);
  }
}

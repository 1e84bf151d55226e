// Stand-in for IAIK's iaik.cms.SignedData: CMS SignedData (RFC 5652) with the content included (mode 1) or
// detached (mode 2), encoded and parsed with BouncyCastle's ASN.1 CMS classes; digests and signature checks go
// through SecurityProvider.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class SignedData {

  static final int IMPLICIT = 1, EXPLICIT = 2;

  byte[] content;
  int mode;
  final List<AlgorithmID> digestAlgorithms = new ArrayList<>();
  final List<Certificate> certificates = new ArrayList<>();
  final List<X509CRL> crls = new ArrayList<>();
  final List<SignerInfo> signerInfos = new ArrayList<>();

  SignedData() {
  }

  public SignedData(byte[] content, int mode) {
    this.content = content;
    this.mode = mode;
  }

  /** For a detached signature: the content, then decode the SignedData. */
  public SignedData(byte[] content, AlgorithmID[] digestAlgorithms) {
    this(content, EXPLICIT);
    this.digestAlgorithms.addAll(Arrays.asList(digestAlgorithms));
  }

  public SignedData(InputStream is) throws IOException {
    decode(is);
  }

  /** Reads a SignedData (or a ContentInfo holding one); detached content stays the one given before. */
  public void decode(InputStream is) throws IOException {
    decode(read(is));
  }

  void decode(ASN1Primitive obj) throws IOException {
    try {
      ASN1Sequence seq = ASN1Sequence.getInstance(obj);
      if (seq.getObjectAt(0) instanceof ASN1ObjectIdentifier) {
        seq = ASN1Sequence.getInstance(org.bouncycastle.asn1.cms.ContentInfo.getInstance(seq).getContent());
      }
      org.bouncycastle.asn1.cms.SignedData sd = org.bouncycastle.asn1.cms.SignedData.getInstance(seq);
      digestAlgorithms.clear();
      for (ASN1Encodable e : sd.getDigestAlgorithms()) {
        digestAlgorithms.add(algorithm(AlgorithmIdentifier.getInstance(e)));
      }
      ASN1Encodable eContent = sd.getEncapContentInfo().getContent();
      mode = eContent == null ? EXPLICIT : IMPLICIT;
      if (eContent != null) {
        content = ASN1OctetString.getInstance(eContent).getOctets();
      }
      certificates.clear();
      for (ASN1Encodable e : elements(sd.getCertificates())) {
        if (e.toASN1Primitive() instanceof ASN1Sequence) {
          certificates.add(new X509Certificate(e.toASN1Primitive().getEncoded()));
        }
      }
      crls.clear();
      for (ASN1Encodable e : elements(sd.getCRLs())) {
        if (e.toASN1Primitive() instanceof ASN1Sequence) {
          crls.add(new X509CRL(e.toASN1Primitive().getEncoded()));
        }
      }
      signerInfos.clear();
      for (ASN1Encodable e : sd.getSignerInfos()) {
        signerInfos.add(new SignerInfo(org.bouncycastle.asn1.cms.SignerInfo.getInstance(e)));
      }
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Cannot read SignedData: " + e, e);
    }
  }

  private static ASN1Encodable[] elements(ASN1Set set) {
    return set == null ? new ASN1Encodable[0] : set.toArray();
  }

  public void setCertificates(Certificate[] certificates) {
    this.certificates.clear();
    this.certificates.addAll(Arrays.asList(certificates));
  }

  public void setCertificateSet(CertificateSet certificateSet) {
    certificates.clear();
    certificates.addAll(certificateSet.certificates);
  }

  public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException {
    signerInfos.add(signerInfo);
    if (!digestAlgorithms.contains(signerInfo.digestAlgorithm)) {
      digestAlgorithms.add(signerInfo.digestAlgorithm);
    }
  }

  public SignerInfo[] getSignerInfos() {
    return signerInfos.toArray(new SignerInfo[0]);
  }

  /** The content: the included one, or the one given for a detached signature (else null). */
  public byte[] getContent() {
    return content;
  }

  public AlgorithmID[] getDigestAlgorithms() {
    return digestAlgorithms.toArray(new AlgorithmID[0]);
  }

  /** Checks signer index against the content and returns its certificate (taken from this SignedData). */
  public X509Certificate verify(int index) throws SignatureException {
    SignerInfo signerInfo = signerInfos.get(index);
    X509Certificate certificate = certificate(signerInfo.signerIdentifier);
    signerInfo.verify(certificate.getPublicKey(), digest(signerInfo.digestAlgorithm));
    return certificate;
  }

  /** The certificate of this signer, taken from this SignedData. */
  public X509Certificate getCertificate(CertificateIdentifier signer) throws SignatureException {
    // Only an IssuerAndSerialNumber signer works in this stub; any other CertificateIdentifier,
    // such as a subject key identifier, fails here with ClassCastException, while IAIK's
    // SignedData also finds the certificate of a signer named by subject key identifier.
    return certificate((IssuerAndSerialNumber) signer);
  }

  X509Certificate certificate(IssuerAndSerialNumber signer) throws SignatureException {
    for (Certificate c : certificates) {
      if (signer.equals(new IssuerAndSerialNumber((java.security.cert.X509Certificate) c))) {
        try {
          return c instanceof X509Certificate ? (X509Certificate) c : new X509Certificate(c.getEncoded());
        } catch (Exception e) {
          throw new SignatureException(e.toString(), e);
        }
      }
    }
    throw new SignatureException("Certificate of signer (" + signer + ") not included");
  }

  /** The digest of the content with algorithm, through SecurityProvider. */
  byte[] digest(AlgorithmID algorithm) throws SignatureException {
    try {
      byte[] data = content();
      if (data == null) {
        throw new SignatureException("No content to verify the signature against");
      }
      return SecurityProvider.getSecurityProvider().getMessageDigest(algorithm).digest(data);
    } catch (IOException | NoSuchAlgorithmException e) {
      throw new SignatureException(e.toString(), e);
    }
  }

  byte[] content() throws IOException {
    return content;
  }

  ASN1OctetString contentOctets() throws IOException {
    return new DEROctetString(content);
  }

  /** The BouncyCastle form; signers holding a private key sign now. */
  org.bouncycastle.asn1.cms.SignedData toBC() throws IOException {
    ASN1EncodableVector algorithms = new ASN1EncodableVector();
    ASN1EncodableVector certs = new ASN1EncodableVector();
    ASN1EncodableVector revocations = new ASN1EncodableVector();
    ASN1EncodableVector infos = new ASN1EncodableVector();
    for (AlgorithmID a : digestAlgorithms) {
      algorithms.add(bc(a));
    }
    try {
      for (Certificate c : certificates) {
        certs.add(ASN1Primitive.fromByteArray(c.getEncoded()));
      }
      for (X509CRL c : crls) {
        revocations.add(ASN1Primitive.fromByteArray(c.getEncoded()));
      }
      for (SignerInfo s : signerInfos) {
        if (s.privateKey != null && s.encryptedDigest == null) {
          s.sign(digest(s.digestAlgorithm));
        }
        infos.add(s.toBC());
      }
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Cannot encode SignedData: " + e, e);
    }
    return new org.bouncycastle.asn1.cms.SignedData(new DERSet(algorithms),
        new org.bouncycastle.asn1.cms.ContentInfo(CMSObjectIdentifiers.data, mode == IMPLICIT ? contentOctets() : null),
        certs.size() == 0 ? null : new DERSet(certs), revocations.size() == 0 ? null : new DERSet(revocations),
        new DERSet(infos));
  }

  /** One ASN.1 object read from is (what follows it is left unread). */
  static ASN1Primitive read(InputStream is) throws IOException {
    ASN1Primitive obj = new ASN1InputStream(is).readObject();
    if (obj == null) {
      throw new IOException("No ASN.1 object to read");
    }
    return obj;
  }

  static ASN1Primitive bc(ASN1Object obj) {
    try {
      return ASN1Primitive.fromByteArray(DerCoder.encode(obj));
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
  }

  static ASN1Object own(ASN1Encodable obj) {
    try {
      return DerCoder.decode(obj.toASN1Primitive().getEncoded());
    } catch (IOException | CodingException e) {
      throw new IllegalArgumentException(e);
    }
  }

  static AlgorithmIdentifier bc(AlgorithmID algorithm) {
    return AlgorithmIdentifier.getInstance(bc(algorithm.toASN1Object()));
  }

  static AlgorithmID algorithm(AlgorithmIdentifier algorithm) throws CodingException {
    return new AlgorithmID(own(algorithm));
  }
}

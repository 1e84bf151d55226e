// Stand-in for IAIK's iaik.pkcs.pkcs7.SignedData: verification of a PKCS#7 signature with attached or detached
// content, handed to BouncyCastle's CMS.
package iaik.pkcs.pkcs7;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;

public class SignedData {

  private static final Provider BC = new BouncyCastleProvider();

  private byte[] content;
  private CMSSignedData signedData;

  /** Reads a SignedData structure. */
  public SignedData(InputStream in) throws IOException, PKCSParsingException {
    decode(in);
  }

  /** For a signature over detached content, to be read with decode. */
  public SignedData(byte[] content, AlgorithmID[] digestAlgorithms) {
    // digestAlgorithms is ignored here, unlike IAIK, where the given algorithms are the ones the
    // detached content is hashed with. In this stub each digest is computed only when verify runs,
    // with the digest algorithm that the SignerInfo names.
    this.content = content;
  }

  SignedData(org.bouncycastle.asn1.cms.ContentInfo info) throws PKCSParsingException {
    read(info);
  }

  /** Reads a SignedData structure; its signature covers the content given to the constructor when it holds none itself. */
  public void decode(InputStream in) throws IOException, PKCSParsingException {
    read(new org.bouncycastle.asn1.cms.ContentInfo(CMSObjectIdentifiers.signedData, new ASN1InputStream(in).readObject()));
  }

  private void read(org.bouncycastle.asn1.cms.ContentInfo info) throws PKCSParsingException {
    try {
      ASN1OctetString attached = (ASN1OctetString) org.bouncycastle.asn1.cms.SignedData.getInstance(info.getContent())
          .getEncapContentInfo().getContent();
      if (attached != null)
        content = attached.getOctets();
      signedData = attached == null && content != null ? new CMSSignedData(new CMSProcessableByteArray(content), info)
          : new CMSSignedData(info);
    } catch (CMSException | RuntimeException e) {
      throw new PKCSParsingException("No PKCS#7 SignedData: " + e);
    }
  }

  public Object getContent() {
    return content;
  }

  public AlgorithmID[] getDigestAlgorithms() throws PKCSParsingException {
    Collection<AlgorithmIdentifier> ids = signedData.getDigestAlgorithmIDs();
    AlgorithmID[] algorithms = new AlgorithmID[ids.size()];
    int i = 0;
    try {
      for (AlgorithmIdentifier id : ids)
        algorithms[i++] = new AlgorithmID(DerCoder.decode(id.getEncoded()));
    } catch (Exception e) {
      throw new PKCSParsingException("Bad digest algorithm: " + e);
    }
    return algorithms;
  }

  public SignerInfo[] getSignerInfos() {
    return signedData.getSignerInfos().getSigners().stream().map(SignerInfo::new).toArray(SignerInfo[]::new);
  }

  /** Checks the signature of signer index and returns the signer's certificate (which the SignedData must hold). */
  public X509Certificate verify(int index) throws SignatureException {
    SignerInformation signer = getSignerInfos()[index].signer;
    Iterator<X509CertificateHolder> certs = signedData.getCertificates().getMatches(signer.getSID()).iterator();
    if (!certs.hasNext())
      throw new SignatureException("Signer certificate not included");
    X509CertificateHolder cert = certs.next();
    try {
      if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert)))
        throw new SignatureException("Signature verification failed");
      return new X509Certificate(cert.getEncoded());
    } catch (CMSException | OperatorCreationException | CertificateException | IOException e) {
      throw new SignatureException("Signature verification failed: " + e.getMessage());
    }
  }
}

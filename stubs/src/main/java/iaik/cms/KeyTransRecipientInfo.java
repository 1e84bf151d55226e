// Stand-in for IAIK's iaik.cms.KeyTransRecipientInfo: a key transport (RSA) recipient of an EnvelopedData, written
// by BouncyCastle's JceKeyTransRecipientInfoGenerator.
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateEncodingException;

import org.bouncycastle.cms.RecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

public class KeyTransRecipientInfo extends RecipientInfo {

  private final X509Certificate recipientCertificate;
  private final AlgorithmID keyEncryptionAlgorithm;

  public KeyTransRecipientInfo(X509Certificate recipientCertificate, AlgorithmID keyEncryptionAlgorithm) {
    this.recipientCertificate = recipientCertificate;
    this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
  }

  public int getRecipientInfoType() {
    return KEY_TRANSPORT_RECIPIENT_INFO;
  }

  public RecipientInfoGenerator getGenerator() throws CertificateEncodingException {
    return new JceKeyTransRecipientInfoGenerator(recipientCertificate, SignedData.bc(keyEncryptionAlgorithm));
  }
}

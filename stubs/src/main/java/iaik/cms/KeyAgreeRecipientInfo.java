// Stand-in for IAIK's iaik.cms.KeyAgreeRecipientInfo: key agreement recipients of an EnvelopedData sharing one
// originator key pair (made by SecurityProvider from the first recipient's key); written by BouncyCastle's
// JceKeyAgreeRecipientInfoGenerator, which names each recipient by issuer and serial number.
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.RecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;

public class KeyAgreeRecipientInfo extends RecipientInfo {

  private final AlgorithmID keyEncryptionAlgorithm;
  private final AlgorithmID keyWrapAlgorithm;
  private final List<X509Certificate> recipients = new ArrayList<>();
  private KeyPair originator;

  /** keyWrapKeyLength: not needed, BouncyCastle takes it from the key wrap algorithm. */
  public KeyAgreeRecipientInfo(AlgorithmID keyEncryptionAlgorithm, AlgorithmID keyWrapAlgorithm, int keyWrapKeyLength) {
    this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
    this.keyWrapAlgorithm = keyWrapAlgorithm;
  }

  /** Adds a recipient (named by issuer and serial number) and returns the originator key pair. */
  public KeyPair addRecipient(X509Certificate recipientCertificate, int keyIdentifierType)
      throws InvalidKeyException, X509ExtensionException {
    if (originator == null) {
      try {
        originator = SecurityProvider.getSecurityProvider().generateKeyAgreementKeyPair(keyEncryptionAlgorithm,
            recipientCertificate.getPublicKey());
      } catch (Exception e) {
        throw new InvalidKeyException("Cannot create the originator key pair: " + e.getMessage(), e);
      }
    }
    recipients.add(recipientCertificate);
    return originator;
  }

  public AlgorithmID getKeyEncryptionAlgorithm() {
    return keyEncryptionAlgorithm;
  }

  public AlgorithmID getKeyWrapAlgorithm() {
    return keyWrapAlgorithm;
  }

  public int getRecipientInfoType() {
    return KEY_AGREE_RECIPIENT_INFO;
  }

  public RecipientInfoGenerator getGenerator() throws GeneralSecurityException {
    JceKeyAgreeRecipientInfoGenerator generator = new JceKeyAgreeRecipientInfoGenerator(
        new ASN1ObjectIdentifier(keyEncryptionAlgorithm.getAlgorithm().getID()), originator.getPrivate(),
        originator.getPublic(), new ASN1ObjectIdentifier(keyWrapAlgorithm.getAlgorithm().getID()));
    for (X509Certificate r : recipients) {
      generator.addRecipient(r);
    }
    return generator;
  }
}

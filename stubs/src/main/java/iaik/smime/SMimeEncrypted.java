// Stand-in for IAIK's iaik.smime.SMimeEncrypted: the EnvelopedData of an S/MIME message, written with
// BouncyCastle's CMSEnvelopedDataStreamGenerator and read with its CMSEnvelopedData.
package iaik.smime;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyIdentifier;
import iaik.cms.RecipientInfo;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;

public class SMimeEncrypted {

  private InputStream content;
  private AlgorithmID encryptionAlgorithm;
  private int keyLength;
  private RecipientInfo[] recipientInfos;

  /** keyLength: of the content encryption key, 0 for the algorithm's default. */
  public SMimeEncrypted(InputStream content, AlgorithmID contentEncryptionAlgorithm, int keyLength) {
    this.content = content;
    encryptionAlgorithm = contentEncryptionAlgorithm;
    this.keyLength = keyLength;
  }

  public SMimeEncrypted(InputStream encrypted) throws IOException {
    try {
      // Unlike IAIK's stream-based class, BouncyCastle's CMSEnvelopedData reads the whole
      // EnvelopedData into memory here.
      CMSEnvelopedData enveloped = new CMSEnvelopedData(encrypted);
      encryptionAlgorithm = new AlgorithmID(DerCoder.decode(enveloped.getContentEncryptionAlgorithm().getEncoded()));
      recipientInfos = enveloped.getRecipientInfos().getRecipients().stream().map(RecipientInfo::of)
          .toArray(RecipientInfo[]::new);
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Cannot read EnvelopedData: " + e, e);
    }
  }

  public void setRecipientInfos(RecipientInfo[] recipientInfos) {
    this.recipientInfos = recipientInfos;
  }

  public RecipientInfo[] getRecipientInfos() {
    return recipientInfos;
  }

  /** The index of the (read) recipient info of recipientCertificate, or -1. */
  public int getRecipientInfoIndex(X509Certificate recipientCertificate) {
    return indexOf(new IssuerAndSerialNumber(recipientCertificate));
  }

  private int indexOf(KeyIdentifier recipient) {
    for (int i = 0; i < recipientInfos.length; i++) {
      if (recipientInfos[i].isRecipient(recipient)) {
        return i;
      }
    }
    return -1;
  }

  public void decryptSymmetricKey(Key key, X509Certificate recipientCertificate) throws InvalidKeyException, SMimeException {
    decryptSymmetricKey(key, getRecipientInfoIndex(recipientCertificate));
  }

  public void decryptSymmetricKey(Key key, KeyIdentifier recipient) throws InvalidKeyException, SMimeException {
    decryptSymmetricKey(key, indexOf(recipient));
  }

  /** Recovers the content encryption key of recipient index with its private key; getInputStream then decrypts. */
  public void decryptSymmetricKey(Key key, int index) throws InvalidKeyException, SMimeException {
    if (index < 0 || index >= recipientInfos.length) {
      throw new SMimeException("No such recipient: " + index);
    }
    try {
      content = recipientInfos[index].decrypt(key);
    } catch (Exception e) {
      throw new InvalidKeyException("Cannot decrypt the content encryption key: " + e, e);
    }
  }

  public AlgorithmID getEncryptionAlgorithm() {
    return encryptionAlgorithm;
  }

  /** The decrypted content (after decryptSymmetricKey). */
  public InputStream getInputStream() {
    return content;
  }

  /** Encrypts the content for the recipient infos and writes the EnvelopedData (a ContentInfo). */
  public void writeTo(OutputStream out) throws IOException {
    try {
      CMSEnvelopedDataStreamGenerator generator = new CMSEnvelopedDataStreamGenerator();
      for (RecipientInfo r : recipientInfos) {
        generator.addRecipientInfoGenerator(r.getGenerator());
      }
      ASN1ObjectIdentifier algorithm = new ASN1ObjectIdentifier(encryptionAlgorithm.getAlgorithm().getID());
      OutputStream os = generator.open(out, (keyLength > 0 ? new JceCMSContentEncryptorBuilder(algorithm, keyLength)
          : new JceCMSContentEncryptorBuilder(algorithm)).build());
      content.transferTo(os);
      os.close();
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Cannot write EnvelopedData: " + e, e);
    }
  }
}

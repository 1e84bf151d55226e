// Stand-in for IAIK's iaik.cms.RecipientInfo: one recipient of an EnvelopedData. For writing it gives
// BouncyCastle's RecipientInfoGenerator; one read from an EnvelopedData decrypts the content with the recipient's key.
package iaik.cms;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;

import org.bouncycastle.cms.KeyAgreeRecipientInformation;
import org.bouncycastle.cms.PKIXRecipientId;
import org.bouncycastle.cms.RecipientInfoGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;

public abstract class RecipientInfo {

  public static final int KEY_TRANSPORT_RECIPIENT_INFO = 0;
  public static final int KEY_AGREE_RECIPIENT_INFO = 1;

  /** Set when read from an EnvelopedData. */
  RecipientInformation information;

  public abstract int getRecipientInfoType();

  /** BouncyCastle's generator writing this recipient into an EnvelopedData. */
  public abstract RecipientInfoGenerator getGenerator() throws GeneralSecurityException;

  /** The recipient of a read EnvelopedData. */
  public static RecipientInfo of(RecipientInformation information) {
    RecipientInfo r = information instanceof KeyAgreeRecipientInformation
        ? new KeyAgreeRecipientInfo(null, null, 0) : new KeyTransRecipientInfo(null, null);
    r.information = information;
    return r;
  }

  /** True if identifier names this (read) recipient. */
  public boolean isRecipient(KeyIdentifier identifier) {
    PKIXRecipientId id = (PKIXRecipientId) information.getRID();
    org.bouncycastle.asn1.cms.IssuerAndSerialNumber ias = ((IssuerAndSerialNumber) identifier).value;
    return ias.getName().equals(id.getIssuer()) && ias.getSerialNumber().getValue().equals(id.getSerialNumber());
  }

  /** The content of the read EnvelopedData, decrypted with this recipient's private key. */
  public InputStream decrypt(Key key) throws Exception {
    return information.getContentStream(information instanceof KeyAgreeRecipientInformation
        ? new JceKeyAgreeEnvelopedRecipient((PrivateKey) key) : new JceKeyTransEnvelopedRecipient((PrivateKey) key))
        .getContentStream();
  }
}

// Stand-in for IAIK's iaik.x509.extensions.ExtendedKeyUsage: the extension read with BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.KeyPurposeId;

public class ExtendedKeyUsage extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.37");

  private ObjectID[] keyPurposeIDs;

  protected void init(ASN1Primitive value) {
    KeyPurposeId[] usages = org.bouncycastle.asn1.x509.ExtendedKeyUsage.getInstance(value).getUsages();
    keyPurposeIDs = new ObjectID[usages.length];
    for (int i = 0; i < usages.length; i++)
      keyPurposeIDs[i] = new ObjectID(usages[i].getId());
  }

  public ObjectID[] getKeyPurposeIDs() {
    return keyPurposeIDs;
  }
}

// Stand-in for IAIK's iaik.x509.extensions.AuthorityInfoAccess: the extension read with BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.x509.V3Extension;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;

public class AuthorityInfoAccess extends V3Extension {

  public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.1");

  private final Vector<AccessDescription> descriptions = new Vector<>();

  protected void init(ASN1Primitive value) throws Exception {
    for (org.bouncycastle.asn1.x509.AccessDescription d : AuthorityInformationAccess.getInstance(value).getAccessDescriptions())
      descriptions.add(new AccessDescription(DerCoder.decode(d.getEncoded())));
  }

  public Enumeration getAccessDescriptions() {
    return descriptions.elements();
  }
}

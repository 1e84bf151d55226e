// Stand-in for IAIK's iaik.x509.extensions.CertificatePolicies: the extension read with BouncyCastle; toString()
// lists each policy OID with its CPS URIs and user notice texts.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.UserNotice;

public class CertificatePolicies extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.32");

  private PolicyInformation[] policies;

  /**
   * The stub can only read this extension, whereas IAIK's extension classes can also build and
   * encode their value through toASN1Object.
   */
  protected void init(ASN1Primitive value) {
    policies = org.bouncycastle.asn1.x509.CertificatePolicies.getInstance(value).getPolicyInformation();
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (PolicyInformation policy : policies) {
      if (sb.length() > 0)
        sb.append('\n');
      sb.append("Policy: ").append(policy.getPolicyIdentifier().getId());
      ASN1Sequence qualifiers = policy.getPolicyQualifiers();
      if (qualifiers == null)
        continue;
      for (ASN1Encodable q : qualifiers) {
        PolicyQualifierInfo info = PolicyQualifierInfo.getInstance(q);
        if (info.getPolicyQualifierId().equals(PolicyQualifierId.id_qt_cps))
          sb.append("\n  CPS: ").append(((ASN1String) info.getQualifier()).getString());
        else if (info.getPolicyQualifierId().equals(PolicyQualifierId.id_qt_unotice)
            && UserNotice.getInstance(info.getQualifier()).getExplicitText() != null)
          sb.append("\n  User notice: ").append(UserNotice.getInstance(info.getQualifier()).getExplicitText().getString());
      }
    }
    return sb.toString();
  }
}

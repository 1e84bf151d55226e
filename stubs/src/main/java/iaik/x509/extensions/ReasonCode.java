// Stand-in for IAIK's iaik.x509.extensions.ReasonCode: the CRL reason code (RFC 5280 CRLReason), read with BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.x509.V3Extension;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.CRLReason;

public class ReasonCode extends V3Extension {

  private static final String[] NAMES = {"unspecified", "keyCompromise", "cACompromise", "affiliationChanged",
      "superseded", "cessationOfOperation", "certificateHold", "", "removeFromCRL", "privilegeWithdrawn", "aACompromise"};

  private int reasonCode;

  public ReasonCode() {
  }

  public void init(ASN1Object value) throws IOException {
    init(ASN1Primitive.fromByteArray(DerCoder.encode(value)));
  }

  protected void init(ASN1Primitive value) {
    reasonCode = CRLReason.getInstance(value).getValue().intValue();
  }

  public int getReasonCode() {
    return reasonCode;
  }

  public String getReasonCodeName() {
    return reasonCode >= 0 && reasonCode < NAMES.length && !NAMES[reasonCode].isEmpty() ? NAMES[reasonCode] : "unknown (" + reasonCode + ")";
  }
}

// Stand-in for IAIK's iaik.cms.KeyAgreeRecipientIdentifier (used by RecipientEncryptedKey): the
// KeyAgreeRecipientIdentifier CHOICE of a RecipientEncryptedKey; only the issuerAndSerialNumber choice is read.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

class KeyAgreeRecipientIdentifier {

  private final CertificateIdentifier identifier;

  KeyAgreeRecipientIdentifier(ASN1Object obj) throws CodingException {
    if (!(obj instanceof SEQUENCE)) {
      throw new CodingException("Only issuerAndSerialNumber recipient identifiers are supported");
    }
    identifier = new IssuerAndSerialNumber(obj);
  }

  KeyAgreeRecipientIdentifier(CertificateIdentifier identifier) {
    this.identifier = identifier;
  }

  CertificateIdentifier getCertificateIdentifier() {
    return identifier;
  }

  ASN1Object toASN1Object() {
    return identifier.toASN1Object();
  }
}

// Stand-in for IAIK's iaik.cms.f (name left by an obfuscator in RecipientEncryptedKey): the
// KeyAgreeRecipientIdentifier CHOICE of a RecipientEncryptedKey; only the issuerAndSerialNumber choice is read.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

class f {

  private final CertificateIdentifier identifier;

  f(ASN1Object obj) throws CodingException {
    if (!(obj instanceof SEQUENCE)) {
      throw new CodingException("Only issuerAndSerialNumber recipient identifiers are supported");
    }
    identifier = new IssuerAndSerialNumber(obj);
  }

  f(CertificateIdentifier identifier) {
    this.identifier = identifier;
  }

  CertificateIdentifier getCertificateIdentifier() {
    return identifier;
  }

  ASN1Object toASN1Object() {
    return identifier.toASN1Object();
  }
}

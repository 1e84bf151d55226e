// Stand-in for IAIK's iaik.cms.IssuerAndSerialNumber: issuer name and serial number of a certificate, held as
// BouncyCastle's cms.IssuerAndSerialNumber; equal by value (callers use it as a Hashtable key).
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;

public class IssuerAndSerialNumber extends KeyIdentifier {

  final org.bouncycastle.asn1.cms.IssuerAndSerialNumber value;

  public IssuerAndSerialNumber(X509Certificate certificate) {
    this(new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(
        X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()), certificate.getSerialNumber()));
  }

  public IssuerAndSerialNumber(ASN1Object obj) throws CodingException {
    this(read(obj));
  }

  private static org.bouncycastle.asn1.cms.IssuerAndSerialNumber read(ASN1Object obj) throws CodingException {
    try {
      return org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(SignedData.bc(obj));
    } catch (IllegalArgumentException e) {
      throw new CodingException("Not an IssuerAndSerialNumber: " + e.getMessage());
    }
  }

  IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber value) {
    this.value = value;
  }

  public ASN1Object toASN1Object() {
    return SignedData.own(value);
  }

  public boolean equals(Object o) {
    return o instanceof IssuerAndSerialNumber && value.equals(((IssuerAndSerialNumber) o).value);
  }

  public int hashCode() {
    return value.hashCode();
  }

  public String toString() {
    return "issuer: " + value.getName() + ", serial number: " + value.getSerialNumber().getValue();
  }
}

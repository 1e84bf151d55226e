/*
 * Holds the issuer name and decimal serial number of the signing certificate; its package-private
 * constructor is called by ETSIElements with both values already trimmed.
 */
package at.obviTor.util;

/**
 * Aussteller und Seriennummer (dezimal) des Signaturzertifikats aus etsi:SigningCertificate
 */
public class ETSISigningCertificate {

  private final String sIssuerName;
  private final String sSerialNumber;

  ETSISigningCertificate(String sIssuerName, String sSerialNumber) {
    this.sIssuerName = sIssuerName;
    this.sSerialNumber = sSerialNumber;
  }

  public String getIssuerName() {
    return sIssuerName;
  }

  public String getSerialNumber() {
    return sSerialNumber;
  }
}

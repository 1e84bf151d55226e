// Stand-in for IAIK's iaik.x509.X509CRL: a JDK CRL underneath, with an IAIK issuer name on top.
package iaik.x509;

import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

public class X509CRL extends java.security.cert.X509CRL {

  private final java.security.cert.X509CRL crl;

  public X509CRL(byte[] der) throws CertificateException, CRLException {
    crl = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
  }

  public Name getIssuerDN() {
    return X509Certificate.name(crl.getIssuerX500Principal());
  }

  public byte[] getEncoded() throws CRLException {
    return crl.getEncoded();
  }

  public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    // The check always runs on the BouncyCastle provider object held by X509Certificate, and IAIK
    // key objects are first turned into BouncyCastle keys. The JDK's verify(PublicKey) instead
    // picks an implementation from the installed providers.
    crl.verify(X509Certificate.bcKey(key), X509Certificate.BC);
  }

  public void verify(PublicKey key, String provider) throws CRLException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    crl.verify(key, provider);
  }

  public int getVersion() {
    return crl.getVersion();
  }

  public Date getThisUpdate() {
    return crl.getThisUpdate();
  }

  public Date getNextUpdate() {
    return crl.getNextUpdate();
  }

  public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
    return crl.getRevokedCertificate(serialNumber);
  }

  public Set<? extends X509CRLEntry> getRevokedCertificates() {
    return crl.getRevokedCertificates();
  }

  public byte[] getTBSCertList() throws CRLException {
    return crl.getTBSCertList();
  }

  public byte[] getSignature() {
    return crl.getSignature();
  }

  public String getSigAlgName() {
    return crl.getSigAlgName();
  }

  public String getSigAlgOID() {
    return crl.getSigAlgOID();
  }

  public byte[] getSigAlgParams() {
    return crl.getSigAlgParams();
  }

  public boolean isRevoked(Certificate certificate) {
    return crl.isRevoked(certificate);
  }

  public boolean hasUnsupportedCriticalExtension() {
    return crl.hasUnsupportedCriticalExtension();
  }

  public Set<String> getCriticalExtensionOIDs() {
    return crl.getCriticalExtensionOIDs();
  }

  public Set<String> getNonCriticalExtensionOIDs() {
    return crl.getNonCriticalExtensionOIDs();
  }

  public byte[] getExtensionValue(String oid) {
    return crl.getExtensionValue(oid);
  }

  public String toString() {
    return crl.toString();
  }
}

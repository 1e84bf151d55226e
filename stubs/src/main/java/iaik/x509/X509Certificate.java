// Stand-in for IAIK's iaik.x509.X509Certificate: a JDK certificate underneath, with IAIK names, keys and
// extension objects on top.
package iaik.x509;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.extensions.qualified.QCStatements;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class X509Certificate extends java.security.cert.X509Certificate {

  static final Provider BC = new BouncyCastleProvider();

  private static final Map<String, Supplier<V3Extension>> EXTENSIONS = Map.of(
      "1.3.6.1.5.5.7.1.1", AuthorityInfoAccess::new,
      "2.5.29.35", AuthorityKeyIdentifier::new,
      "2.5.29.19", BasicConstraints::new,
      "2.5.29.31", CRLDistributionPoints::new,
      "2.5.29.32", CertificatePolicies::new,
      "2.5.29.37", ExtendedKeyUsage::new,
      "2.5.29.15", KeyUsage::new,
      "2.5.29.17", SubjectAltName::new,
      "2.5.29.14", SubjectKeyIdentifier::new,
      "1.3.6.1.5.5.7.1.3", QCStatements::new);

  private final java.security.cert.X509Certificate cert;
  private final byte[] encoded;

  public X509Certificate(byte[] der) throws CertificateException { // DER, PEM or bare Base64 (SL_VXSR)
    this(new ByteArrayInputStream(der.length > 0 && der[0] != 0x30 && der[0] != '-' ? java.util.Base64.getMimeDecoder().decode(der) : der));
  }

  public X509Certificate(InputStream in) throws CertificateException {
    cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    encoded = cert.getEncoded();
  }

  static Name name(X500Principal principal) {
    try {
      return new Name(DerCoder.decode(principal.getEncoded()));
    } catch (Exception e) {
      throw new IllegalStateException("Cannot read name " + principal + ": " + e, e);
    }
  }

  public Name getSubjectDN() {
    return name(cert.getSubjectX500Principal());
  }

  public Name getIssuerDN() {
    return name(cert.getIssuerX500Principal());
  }

  /** EC keys come back as the in-tree ECC key class, RSA keys as IAIK's RSA key class, others as the JDK's keys. */
  public PublicKey getPublicKey() {
    PublicKey key = cert.getPublicKey();
    try {
      if ("EC".equals(key.getAlgorithm()))
        return new ECPublicKey(key.getEncoded());
      if ("RSA".equals(key.getAlgorithm()))
        return new RSAPublicKey(DerCoder.decode(key.getEncoded()));
    } catch (InvalidKeyException | CodingException e) {
      // not a key the IAIK classes read: the JDK's key
    }
    return key;
  }

  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    String id = oid.getID();
    byte[] value = cert.getExtensionValue(id);
    if (value == null)
      return null;
    // An OID with no entry in EXTENSIONS yields a bare V3Extension, whose init in this stub does
    // nothing, so the value is dropped. IAIK instead keeps the value of an extension it does not
    // know.
    V3Extension extension = EXTENSIONS.getOrDefault(id, V3Extension::new).get();
    try {
      extension.init(ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(value).getOctets()));
    } catch (Exception e) {
      throw new X509ExtensionInitException("Cannot read extension " + id + ": " + e);
    }
    return extension;
  }

  public byte[] getFingerprint(String algorithm) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance(algorithm).digest(encoded);
  }

  public byte[] getFingerprintSHA() throws NoSuchAlgorithmException {
    return getFingerprint("SHA-1");
  }

  public byte[] toByteArray() {
    return encoded.clone();
  }

  public byte[] getEncoded() {
    return encoded.clone();
  }

  /** Checks the signature with the certificate's own key (self-signed certificates). */
  public void verify() throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    verify(cert.getPublicKey());
  }

  /** Checks the signature with BouncyCastle (the JDK lacks curves such as prime192v1). */
  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    cert.verify(bcKey(key), BC);
  }

  static PublicKey bcKey(PublicKey key) throws InvalidKeyException {
    if (!(key instanceof PublicKeyInfo))
      return key;
    try {
      return BouncyCastleProvider.getPublicKey(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
    } catch (IOException e) {
      throw new InvalidKeyException(e.toString());
    }
  }

  public void verify(PublicKey key, String provider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    cert.verify(key, provider);
  }

  public void checkValidity() throws java.security.cert.CertificateExpiredException, java.security.cert.CertificateNotYetValidException {
    cert.checkValidity();
  }

  public void checkValidity(Date date) throws java.security.cert.CertificateExpiredException, java.security.cert.CertificateNotYetValidException {
    cert.checkValidity(date);
  }

  public int getVersion() {
    return cert.getVersion();
  }

  public BigInteger getSerialNumber() {
    return cert.getSerialNumber();
  }

  public Date getNotBefore() {
    return cert.getNotBefore();
  }

  public Date getNotAfter() {
    return cert.getNotAfter();
  }

  public byte[] getTBSCertificate() throws java.security.cert.CertificateEncodingException {
    return cert.getTBSCertificate();
  }

  public byte[] getSignature() {
    return cert.getSignature();
  }

  public String getSigAlgName() {
    return cert.getSigAlgName();
  }

  public String getSigAlgOID() {
    return cert.getSigAlgOID();
  }

  public byte[] getSigAlgParams() {
    return cert.getSigAlgParams();
  }

  public boolean[] getIssuerUniqueID() {
    return cert.getIssuerUniqueID();
  }

  public boolean[] getSubjectUniqueID() {
    return cert.getSubjectUniqueID();
  }

  public boolean[] getKeyUsage() {
    return cert.getKeyUsage();
  }

  public int getBasicConstraints() {
    return cert.getBasicConstraints();
  }

  public boolean hasUnsupportedCriticalExtension() {
    return cert.hasUnsupportedCriticalExtension();
  }

  public Set<String> getCriticalExtensionOIDs() {
    return cert.getCriticalExtensionOIDs();
  }

  public Set<String> getNonCriticalExtensionOIDs() {
    return cert.getNonCriticalExtensionOIDs();
  }

  public byte[] getExtensionValue(String oid) {
    return cert.getExtensionValue(oid);
  }

  public String toString() {
    return cert.toString();
  }
}

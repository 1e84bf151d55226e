// Stand-in for IAIK's iaik.cms.SignerInfo: one signer of a SignedData (RFC 5652), built on BouncyCastle's
// cms.SignerInfo. The signature may come from elsewhere (a card signs the DER SET OF the signed attributes)
// and be set with setEncryptedDigest; signing with a private key and verifying go through SecurityProvider.
package iaik.cms;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.SignerIdentifier;

public class SignerInfo {

  /** The signature algorithm of the three-argument constructor (used for RSA signers). */
  private static final AlgorithmID RSA_ENCRYPTION = new AlgorithmID("1.2.840.113549.1.1.1", "rsaEncryption", "RSA");

  final IssuerAndSerialNumber signerIdentifier;
  final AlgorithmID digestAlgorithm;
  private final AlgorithmID signatureAlgorithm;
  final PrivateKey privateKey;
  private ASN1Set signedAttributes;
  private ASN1Set unsignedAttributes;
  byte[] encryptedDigest;

  public SignerInfo(IssuerAndSerialNumber signerIdentifier, AlgorithmID digestAlgorithm, PrivateKey privateKey) {
    this(signerIdentifier, digestAlgorithm, RSA_ENCRYPTION, privateKey);
  }

  public SignerInfo(IssuerAndSerialNumber signerIdentifier, AlgorithmID digestAlgorithm,
      AlgorithmID signatureAlgorithm, PrivateKey privateKey) {
    this.signerIdentifier = signerIdentifier;
    this.digestAlgorithm = digestAlgorithm;
    this.signatureAlgorithm = signatureAlgorithm;
    this.privateKey = privateKey;
  }

  SignerInfo(org.bouncycastle.asn1.cms.SignerInfo info) throws CodingException {
    signerIdentifier = new IssuerAndSerialNumber(
        org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(info.getSID().getId()));
    digestAlgorithm = SignedData.algorithm(info.getDigestAlgorithm());
    signatureAlgorithm = SignedData.algorithm(info.getDigestEncryptionAlgorithm());
    signedAttributes = info.getAuthenticatedAttributes();
    unsignedAttributes = info.getUnauthenticatedAttributes();
    encryptedDigest = info.getEncryptedDigest().getOctets();
    privateKey = null;
  }

  public CertificateIdentifier getSignerIdentifier() {
    return signerIdentifier;
  }

  public void setSignedAttributes(Attribute[] attributes) throws CodingException {
    ASN1EncodableVector v = new ASN1EncodableVector();
    for (Attribute a : attributes) {
      v.add(SignedData.bc(a.toASN1Object()));
    }
    signedAttributes = new DERSet(v);
  }

  public Attribute[] getSignedAttributes() throws CodingException {
    if (signedAttributes == null) {
      return null;
    }
    Attribute[] attributes = new Attribute[signedAttributes.size()];
    for (int i = 0; i < attributes.length; i++) {
      attributes[i] = new Attribute(SignedData.own(signedAttributes.getObjectAt(i)));
    }
    return attributes;
  }

  public void setEncryptedDigest(byte[] signatureValue) {
    encryptedDigest = signatureValue;
  }

  org.bouncycastle.asn1.cms.SignerInfo toBC() {
    return new org.bouncycastle.asn1.cms.SignerInfo(new SignerIdentifier(signerIdentifier.value),
        SignedData.bc(digestAlgorithm), signedAttributes, SignedData.bc(signatureAlgorithm),
        new DEROctetString(encryptedDigest), unsignedAttributes);
  }

  private ASN1Encodable signedAttribute(ASN1ObjectIdentifier type) {
    org.bouncycastle.asn1.cms.Attribute a = new AttributeTable(signedAttributes).get(type);
    return a == null ? null : a.getAttrValues().getObjectAt(0);
  }

  /** Adds contentType (data) and messageDigest to the signed attributes and signs them with the private key. */
  void sign(byte[] digest) throws Exception {
    ASN1EncodableVector v = new ASN1EncodableVector();
    if (signedAttributes != null) {
      v.addAll(signedAttributes.toArray());
    }
    if (signedAttributes == null || signedAttribute(CMSAttributes.contentType) == null) {
      v.add(new org.bouncycastle.asn1.cms.Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
    }
    v.add(new org.bouncycastle.asn1.cms.Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest))));
    signedAttributes = new DERSet(v);
    encryptedDigest = SecurityProvider.getSecurityProvider().calculateSignatureFromSignedAttributes(
        signatureAlgorithm, digestAlgorithm, privateKey, signedAttributes.getEncoded(ASN1Encoding.DER));
  }

  /**
   * Checks the signature with key: over the DER SET OF the signed attributes, whose messageDigest must equal
   * digest (the digest of the content), or, without signed attributes, over digest itself.
   */
  void verify(PublicKey key, byte[] digest) throws SignatureException {
    SecurityProvider provider = SecurityProvider.getSecurityProvider();
    boolean valid;
    try {
      if (signedAttributes == null) {
        valid = provider.verifySignatureFromHash(signatureAlgorithm, digestAlgorithm, key, digest, encryptedDigest);
      } else {
        ASN1Encodable messageDigest = signedAttribute(CMSAttributes.messageDigest);
        if (messageDigest == null || !MessageDigest.isEqual(digest, ASN1OctetString.getInstance(messageDigest).getOctets())) {
          throw new SignatureException("Signature verification error: message digest does not match the content");
        }
        valid = provider.verifySignatureFromSignedAttributes(signatureAlgorithm, digestAlgorithm, key,
            signedAttributes.getEncoded(ASN1Encoding.DER), encryptedDigest);
      }
    } catch (SignatureException e) {
      throw e;
    } catch (Exception e) {
      throw new SignatureException("Signature verification error: " + e, e);
    }
    if (!valid) {
      throw new SignatureException("Signature verification error: invalid signature");
    }
  }
}

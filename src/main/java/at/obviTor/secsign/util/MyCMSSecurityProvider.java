/*
 * Gives the IAIK CMS library digests and signature checks computed by Bouncy Castle. Algorithm
 * OIDs become Bouncy Castle names through name(), and each public key is first rebuilt from its
 * encoding as a Bouncy Castle key. The check over signed attributes lets Signature hash the data
 * itself. The check from a hash passes the finished digest to a NONEWITH algorithm, and ECDSA
 * values under the prefix tested below are reshaped before that check.
 */
package at.obviTor.secsign.util;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;
import iaik.security.ecc.util.SignatureFormater;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

/**
 * CMS-Kryptographie für die Prüfung der Signaturen der Bürgerkarte: SHA-1, SHA-256 und RIPEMD-160
 * mit RSA und ECDSA, auch ecdsa-with-RIPEMD160 (BSI, 0.4.0.127.0.7.1.1.4.1.6, Signaturwert r||s)
 */
public class MyCMSSecurityProvider extends SecurityProvider {

  /**
   * A single provider instance is passed straight to each getInstance call, so it never has to be
   * registered with the JCA.
   */
  private static final Provider BC = new BouncyCastleProvider();

  public MessageDigest getMessageDigest(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance(name(digestAlgorithm), BC);
  }

  protected boolean verifySignatureFromSignedAttributes(AlgorithmID keyAlgorithm, AlgorithmID digestAlgorithm,
      PublicKey verifier, byte[] data, byte[] signature) throws Exception {
    // Decoding the SubjectPublicKeyInfo yields a Bouncy Castle key whatever provider created
    // verifier.
    PublicKey key = BouncyCastleProvider.getPublicKey(SubjectPublicKeyInfo.getInstance(verifier.getEncoded()));
    Signature verify;
    try {
      // Signatur-OIDs (sha256WithRSAEncryption, ecdsa-with-SHA256, ...) kennt BC direkt,
      // bei reinen Schlüssel-OIDs (rsaEncryption, ecPublicKey) bestimmt der Hash den Namen.
      verify = Signature.getInstance(keyAlgorithm.getAlgorithm().getID(), BC);
    } catch (NoSuchAlgorithmException e) {
      // Fallback for key-only OIDs: the digest name, then WITH, then RSA for an RSA key and ECDSA
      // for any other key; for example, a SHA-256 digest with an RSA key selects the RSA signature
      // over SHA-256.
      verify = Signature.getInstance(name(digestAlgorithm) + "WITH" + ("RSA".equals(key.getAlgorithm()) ? "RSA" : "ECDSA"), BC);
    }
    verify.initVerify(key);
    verify.update(data);
    return verify.verify(signature);
  }

  protected boolean verifySignatureFromHash(AlgorithmID keyAlgorithm, AlgorithmID digestAlgorithm,
      PublicKey senderPublicKey, byte[] messageDigest, byte[] signature) throws Exception {
    PublicKey key = BouncyCastleProvider.getPublicKey(SubjectPublicKeyInfo.getInstance(senderPublicKey.getEncoded()));
    boolean rsa = "RSA".equals(key.getAlgorithm());
    Signature verify = Signature.getInstance(rsa ? "NONEWITHRSA" : "NONEWITHECDSA", BC);
    verify.initVerify(key);
    // PKCS#1 v1.5 RSA signs a DER DigestInfo, so the hash is wrapped with its digest OID and NULL
    // parameters; ECDSA signs the bare hash.
    verify.update(rsa ? new DigestInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(
        digestAlgorithm.getAlgorithm().getID()), DERNull.INSTANCE), messageDigest).getEncoded() : messageDigest);
    byte[] sig = signature;
    if (!rsa && keyAlgorithm.getAlgorithm().getID().startsWith("0.4.0.127.0.7.1.1.4.1.")) {
      // BSI-Format r||s in DER-Struktur umwandeln
      int half = signature.length / 2;
      // A 64-byte value gives r from bytes 0 to 31 and s from bytes 32 to 63, both read as
      // unsigned big-endian numbers; with an odd length, s gets the extra byte.
      sig = SignatureFormater.getSignature(new BigInteger(1, Arrays.copyOfRange(signature, 0, half)),
          new BigInteger(1, Arrays.copyOfRange(signature, half, signature.length)));
    }
    return verify.verify(sig);
  }

  /**
   * Maps an OID to a Bouncy Castle algorithm name, with a new finder built on each call.
   */
  private static String name(AlgorithmID algorithm) {
    return new DefaultAlgorithmNameFinder().getAlgorithmName(new ASN1ObjectIdentifier(algorithm.getAlgorithm().getID()));
  }
}

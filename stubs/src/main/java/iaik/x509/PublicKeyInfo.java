// Stand-in for IAIK's iaik.x509.PublicKeyInfo: the X.509 SubjectPublicKeyInfo base of key classes, which supply the
// key bits through the decode/encode hooks; BouncyCastle does the DER.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public abstract class PublicKeyInfo implements PublicKey {

  protected AlgorithmID public_key_algorithm;
  private byte[] encoded;

  protected PublicKeyInfo() {
  }

  protected PublicKeyInfo(byte[] der) throws InvalidKeyException {
    SubjectPublicKeyInfo spki;
    try {
      spki = SubjectPublicKeyInfo.getInstance(der);
      public_key_algorithm = new AlgorithmID(DerCoder.decode(spki.getAlgorithm().getEncoded()));
    } catch (Exception e) {
      throw new InvalidKeyException("No SubjectPublicKeyInfo: " + e);
    }
    encoded = der;
    decode(spki.getPublicKeyData().getBytes());
  }

  protected PublicKeyInfo(InputStream in) throws IOException, InvalidKeyException {
    this(new ASN1InputStream(in).readObject().getEncoded(ASN1Encoding.DER));
  }

  protected PublicKeyInfo(ASN1Object spki) throws InvalidKeyException {
    this(DerCoder.encode(spki));
  }

  protected abstract void decode(byte[] publicKey) throws InvalidKeyException;

  protected abstract byte[] encode();

  protected void createPublicKeyInfo() {
    try {
      AlgorithmIdentifier alg = AlgorithmIdentifier.getInstance(DerCoder.encode(public_key_algorithm.toASN1Object()));
      encoded = new SubjectPublicKeyInfo(alg, encode()).getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot encode key: " + e.getMessage(), e);
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    return DerCoder.decode(encoded);
  }

  public byte[] getEncoded() {
    return encoded.clone();
  }

  public String getFormat() {
    return "X.509";
  }
}

// Stand-in for IAIK's iaik.pkcs.pkcs8.PrivateKeyInfo: the PKCS#8 base of key classes, which supply the key
// through the decode/encode hooks; BouncyCastle does the DER.
package iaik.pkcs.pkcs8;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public abstract class PrivateKeyInfo implements PrivateKey {

  protected AlgorithmID private_key_algorithm;
  private byte[] encoded;

  protected PrivateKeyInfo() {
  }

  protected PrivateKeyInfo(byte[] der) throws InvalidKeyException {
    org.bouncycastle.asn1.pkcs.PrivateKeyInfo pki;
    try {
      pki = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(der);
      private_key_algorithm = new AlgorithmID(DerCoder.decode(pki.getPrivateKeyAlgorithm().getEncoded()));
    } catch (Exception e) {
      throw new InvalidKeyException("No PKCS#8 PrivateKeyInfo: " + e);
    }
    encoded = der;
    decode(pki.getPrivateKey().getOctets());
  }

  protected PrivateKeyInfo(InputStream in) throws IOException, InvalidKeyException {
    this(new ASN1InputStream(in).readObject().getEncoded(ASN1Encoding.DER));
  }

  protected abstract void decode(byte[] privateKey) throws InvalidKeyException;

  protected abstract byte[] encode();

  protected void createPrivateKeyInfo() {
    try {
      AlgorithmIdentifier alg = AlgorithmIdentifier.getInstance(DerCoder.encode(private_key_algorithm.toASN1Object()));
      encoded = new org.bouncycastle.asn1.pkcs.PrivateKeyInfo(alg, ASN1Primitive.fromByteArray(encode())).getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot encode key: " + e.getMessage(), e);
    }
  }

  public byte[] getEncoded() {
    return encoded.clone();
  }

  public String getFormat() {
    return "PKCS#8";
  }
}

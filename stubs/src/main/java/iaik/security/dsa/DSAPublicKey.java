// Stand-in for IAIK's iaik.security.dsa.DSAPublicKey: a DSA SubjectPublicKeyInfo read with BouncyCastle.
package iaik.security.dsa;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.x509.PublicKeyInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x509.DSAParameter;

public class DSAPublicKey extends PublicKeyInfo implements java.security.interfaces.DSAPublicKey {

  private BigInteger y;
  private DSAParams params;

  public DSAPublicKey(ASN1Object subjectPublicKeyInfo) throws InvalidKeyException {
    super(subjectPublicKeyInfo);
  }

  protected void decode(byte[] publicKey) throws InvalidKeyException {
    try {
      y = ASN1Integer.getInstance(publicKey).getValue();
      DSAParameter p = DSAParameter.getInstance(DerCoder.encode(public_key_algorithm.getParameter()));
      params = new DSAParameterSpec(p.getP(), p.getQ(), p.getG());
    } catch (Exception e) {
      throw new InvalidKeyException("No DSA public key: " + e);
    }
  }

  protected byte[] encode() {
    try {
      return new ASN1Integer(y).getEncoded();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public DSAParams getParams() {
    return params;
  }

  public BigInteger getY() {
    return y;
  }

  public String getAlgorithm() {
    return "DSA";
  }
}

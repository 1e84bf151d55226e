// Stand-in for IAIK's iaik.security.ecc.ecdsa.ECDSAKeyPairGeneratorImpl: KeyPairGenerator "ECDSA" of provider
// "IAIK_ECC"; key size n picks the NIST curve P-n, or an ECCParameterSpec names the curve.
package iaik.security.ecc.ecdsa;

import iaik.security.ecc.math.ecgroup.CoordinateTypes;
import iaik.security.ecc.math.ecgroup.ECGroupException;
import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.security.ecc.parameter.ECCParameterFactory;
import iaik.security.ecc.spec.ECCParameterSpec;
import iaik.security.random.SecRandom;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class ECDSAKeyPairGeneratorImpl extends KeyPairGeneratorSpi {

  private ECDSAParameter parameter_;
  private SecureRandom random_;

  public void initialize(int keysize, SecureRandom random) {
    ECCParameterSpec spec = ECCParameterFactory.getInstance().getParameterByName("P-" + keysize);
    if (spec == null) throw new InvalidParameterException("No curve for key size " + keysize);
    try {
      initialize(spec, random);
    } catch (InvalidAlgorithmParameterException e) {
      throw new InvalidParameterException(e.getMessage());
    }
  }

  public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
    if (!(params instanceof ECCParameterSpec)) throw new InvalidAlgorithmParameterException("ECCParameterSpec required");
    ECCParameterSpec spec = (ECCParameterSpec) params;
    try {
      parameter_ = new ECDSAParameter(spec, CoordinateTypes.getDefaultCoordinates(spec.getA().getField().getFieldId()));
    } catch (ECGroupException e) {
      throw new InvalidAlgorithmParameterException(e.toString());
    }
    random_ = random;
  }

  public KeyPair generateKeyPair() {
    if (parameter_ == null) initialize(256, null);
    SecureRandom random = random_ != null ? random_ : SecRandom.getDefault();
    BigInteger r = parameter_.getR(), s;
    do {
      s = new BigInteger(r.bitLength(), random);
    } while (s.signum() == 0 || s.compareTo(r) >= 0);
    ECPoint w = (ECPoint) parameter_.getG().clone();
    w.multiply(s);
    w = w.getCurve().newPoint(w.getCoordinates().toAffine()); // Z = 1, as in decoded keys, so equals() matches
    return new KeyPair(new ECPublicKey(parameter_, w), new ECPrivateKey(parameter_, s, w));
  }
}

package iaik.security.ecc.ecdsa;

import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.security.ecc.math.field.Constants;
import iaik.security.ecc.util.SignatureFormater;
import iaik.security.ecc.util.Transforms;
import iaik.security.random.SecRandom;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

/**
 * A signature service implementing a raw ECDSA algrithm.
 * The buffered input data is used directly as the message value,
 * without hashing it first.
 */
public class RawECDSA extends Signature
{
  /** The used secure random source for generating session keys */
  protected SecureRandom secureRandom_;

  /** The private key used for signatures */
  protected ECPrivateKey privateKey_;

  /** The public key for verification */
  protected ECPublicKey publicKey_;

  /** The buffer for stored data */
  protected ByteArrayOutputStream dataBuffer_ = new ByteArrayOutputStream(64);

  /**
   * Update a signature with some byte data
   *
   * @param data the data buffer
   * @param offset the offset
   * @param len the len
   * @exception SignatureException if an error occurs during signature generation.
   */
  protected void engineUpdate(byte[] data, int offset, int len)
    throws SignatureException
  {
    dataBuffer_.write(data, offset, len);
  }
  /**
   * Update a signature with one byte
   *
   * @param data the one byte of data
   * @exception SignatureException if an error occurs during signature generation.
   */
  protected void engineUpdate(byte data)
    throws SignatureException
  {
    dataBuffer_.write(data);
  }

  /**
   * Initalize the signature service for signature verification.
   *
   * @param key a public key for signature verification.
   */
  protected void engineInitVerify(PublicKey key)
    throws InvalidKeyException
  {
    if (key instanceof ECPublicKey)
    {
      ECPublicKey pub = (ECPublicKey)key;
      try
      {
        pub.validatePublicKey();
      } catch (IllegalArgumentException e)
      {
        throw new InvalidKeyException(e.getMessage());
      }
      publicKey_ = pub;
      dataBuffer_.reset();
    }
    else
      throw new InvalidKeyException("Wrong key type (an instance of ECPublicKey required!)");
  }

  /**
   * Initalize the signature service for signature generation.
   *
   * @param key a private key for signature generation.
   */
  protected void engineInitSign(PrivateKey key)
    throws InvalidKeyException
  {
    if (key instanceof ECPrivateKey)
    {
      privateKey_ = (ECPrivateKey)key;
      dataBuffer_.reset();
    }
    else
      throw new InvalidKeyException("Wrong key type (an instance of ECPrivateKey required!)");
  }

  /**
   * Unsupported. DO NOT USE!
   */
  protected Object engineGetParameter(String str)
    throws InvalidParameterException
  {
    throw new InvalidParameterException("Not Implemented");
  }

  /**
   * Unsupported. DO NOT USE!
   */
  protected void engineSetParameter(String str, Object param)
    throws InvalidParameterException
  {
    throw new InvalidParameterException("Not Implemented");
  }

  /**
   * Generate a signature for some given data.
   *
   * @return the formatted ECDSA signature of the buffered data.
   */
  protected byte[] engineSign()
    throws SignatureException
  {
    BigInteger r,s;

    if (privateKey_ == null)
      throw new SignatureException("No private key set");
    if (secureRandom_ == null)
      secureRandom_ = SecRandom.getDefault();

    byte[] data = dataBuffer_.toByteArray();
    dataBuffer_.reset();
    BigInteger z = new BigInteger(1, data);

    BigInteger q = privateKey_.getParameter().getR();
    BigInteger qm1 = q.subtract(Constants.BIG_ONE);
    BigInteger k;

    do
    {
      do
      {
        k = new BigInteger(q.bitLength(), secureRandom_);
        int k1 = k.compareTo(Constants.BIG_ONE);
        int k2 = k.compareTo(qm1);
        while (k1 == -1 || k2 == 1)
        {
          k = new BigInteger(q.bitLength(), secureRandom_);
          k1 = k.compareTo(Constants.BIG_ONE);
          k2 = k.compareTo(qm1);
        }

        ECPoint kPoint = (ECPoint)privateKey_.getParameter().getG().clone();
        kPoint.multiply(k);
        r = Transforms.xToBigInteger(kPoint).mod(q);
      }while (r.equals(Constants.BIG_ZERO));

      if (!r.equals(Constants.BIG_ZERO))
      {
        s = ((k.modInverse(q)).multiply(z.add((privateKey_.getS()).multiply(r)))).mod(q);
      } else
        s = Constants.BIG_ZERO;
    }while (s.equals(Constants.BIG_ZERO) || r.equals(Constants.BIG_ZERO));

    byte[] ret = SignatureFormater.getSignature(r, s);

    k = null;

    return ret;
  }


  /**
   * Verify a signature.
   *
   * @param signature the (formatted) signature of the buffered data.
   * @return true if the signature is correct.
   * @exception SignatureException if something is wrong with the signature
   */
  protected boolean engineVerify(byte[] signature)
    throws SignatureException
  {
    BigInteger r,s;

    byte[] data = dataBuffer_.toByteArray();
    dataBuffer_.reset();

    try
    {
      SignatureFormater sf = new SignatureFormater(signature);
      r = sf.getR();
      s = sf.getS();
    } catch (Exception e)
    {
      throw new SignatureException("Invalid signature format");
    }

    BigInteger q =  publicKey_.getParameter().getR();

    // check 1 <= r <= q - 1
    int r1 = r.compareTo(Constants.BIG_ONE);
    int r2 = r.compareTo(q.subtract(Constants.BIG_ONE));
    if (r1 == -1 || r2== 1)
      return false;

    // check 1 <= s <= q - 1
    int s1 = s.compareTo(Constants.BIG_ONE);
    int s2 = s.compareTo(q.subtract(Constants.BIG_ONE));
    if (s1 == -1 || s2 == 1)
      return false;

    BigInteger z = new BigInteger(1, data);

    BigInteger w = s.modInverse(q);
    BigInteger u1 = z.multiply(w).mod(q);
    BigInteger u2 = r.multiply(w).mod(q);

    ECPoint u1Point = (ECPoint)publicKey_.getParameter().getG().clone();
    u1Point.multiply(u1);
    ECPoint u2Point = publicKey_.getW();
    u2Point.multiply(u2);
    u2Point.addPoint(u1Point);
    if (u2Point.isInfinity())
      return false;

    BigInteger v = Transforms.xToBigInteger(u2Point).mod(q);

    if (v.equals(r))
      return true;
    else
      return false;
  }


  /**
   * Create an instance of RawDSA
   */
  public RawECDSA()
  {
    super("RawDSA");
  }
}

/*
 * Computes square roots of field elements by field id, returning null rather than throwing when no
 * root is found. Field id 1 goes to modular formulas chosen by the modulus residue, and field id 2
 * goes to a randomized binary-field iteration. Any other id throws AlgorithmException. The modulus
 * ≡ 1 (mod 8) branch calls lucasSeq with random P values until a root checks out.
 */
package iaik.security.ecc.math.algorithms;

import iaik.security.ecc.math.field.BinaryField;
import iaik.security.ecc.math.field.Constants;
import iaik.security.ecc.math.field.FieldElement;
import iaik.security.ecc.math.field.Value;

import java.math.BigInteger;
import java.util.Random;

public class SquareRoot
{
  /**
   * Walks the bits of k from the top, keeping U and V as consecutive sequence terms that start
   * from 2 and P, and doubles the index per bit. It returns the k-th term mod n together with
   * Q^floor(k/2) mod n, and k of 1 or less throws. Example k=3: after the first bit U=P and
   * V=P²−2Q; after the second U=P³−3PQ and Qk=Q.
   */
  public static BigInteger[] lucasSeq(BigInteger P_value, BigInteger Q_value, BigInteger k, BigInteger n)
    throws AlgorithmException
  {
    if (Constants.BIG_ONE.compareTo(k) != -1)
    {
      throw new AlgorithmException("SquareRoot.2");
    }
    BigInteger U = Constants.BIG_TWO;
    BigInteger V = P_value;
    BigInteger Qk = Constants.BIG_ONE;
    BigInteger Q1 = Constants.BIG_ONE;
    BigInteger k_bytes = k;

    byte[] b = k_bytes.toByteArray();
    int bits = k_bytes.bitLength();

    int idx1 = 0;
    // toByteArray adds a leading zero sign byte when k's top bit fills a byte, so skip it.
    if (b[idx1] == 0)
    {
      idx1++;
    }
    // Places mask on k's highest set bit within the first byte, e.g. k=5 (binary 101) gives bits=3
    // and mask=4.
    int mask = 1 << ((bits - 1) & 0x7);
    for (bits = bits; bits > 0; bits--)
    {
      Qk = Qk.multiply(Q1).mod(n);
      if ((b[idx1] & mask) != 0)
      {
        Q1 = Qk.multiply(Q_value).mod(n);
        U = U.multiply(V).subtract(P_value.multiply(Qk)).mod(n);

        V = V.pow(2).subtract(Q1.shiftLeft(1)).mod(n);
      }
      else
      {
        Q1 = Qk;
        V = U.multiply(V).subtract(P_value.multiply(Qk)).mod(n);

        U = U.pow(2).subtract(Qk.shiftLeft(1)).mod(n);
      }
      mask >>>= 1;
      if (mask == 0)
      {
        idx1++;
        mask = 128;
      }
    }
    BigInteger[] res = { U, Qk };
    return res;
  }

  public static FieldElement calcSQRT(FieldElement x)
    throws AlgorithmException
  {
    switch (x.getField().getFieldId())
    {
    case 1:
      return sqrtPrimeField(x);
    case 2:
      return sqrtBinaryField(x);
    }
    throw new AlgorithmException("SquareRoot.1");
  }

  private static FieldElement sqrtBinaryField(FieldElement element)
  {
    BinaryField field = (BinaryField)element.getField();

    int order = field.getOrder();
    int byteLength = order >>> 3;
    int extraBits = order & 0x7;
    if (extraBits != 0)
    {
      byteLength++;
    }
    byte[] zeroBytes = new byte[1];
    zeroBytes[0] = 0;

    Random random = new Random();
    FieldElement result = null;

    FieldElement check = null;
    if (element.isZero())
    {
      return (FieldElement)element.clone();
    }
    do
    {
      check = null;
      byte[] randomBytes = new byte[byteLength];
      random.nextBytes(randomBytes);

      // clear the bits above the field order
      int mask = 255;
      // Parses as (8 − extraBits) & 7. For order 163 (21 bytes, 3 extra bits) mask becomes 7,
      // keeping exactly 163 random bits; with no extra bits the shift is 0 and the whole byte
      // stays.
      mask >>>= 8 - extraBits & 0x7;
      randomBytes[0] &= mask;

      FieldElement randomElement = field.newElement(randomBytes);
      result = field.newElement(zeroBytes);

      FieldElement w = (FieldElement)element.clone();
      // Runs order − 1 rounds: square w, multiply it by the random element, add that product to
      // the square of result, then add the input back into w.
      for (int m = 1; m < order; m++)
      {
        w.square();

        FieldElement product = FieldElement.multiply(w, randomElement);

        FieldElement squared = result.square();
        squared.add(product);

        w.add(element);
      }
      // A nonzero w after the rounds returns null. Otherwise result² + result is tested, and a
      // zero there repeats the search with a fresh random element.
      if (w.isZero())
      {
        check = FieldElement.square(result);
        check.add(result);
      }
      else
      {
        return null;
      }
    }
    while (check.isZero());
    return result;
  }

  private static FieldElement sqrtPrimeField(FieldElement element)
  {
    BigInteger value = element.getValue().toBigInt();

    BigInteger root = sqrtMod(value, element.getField().getSize());
    if (root == null)
    {
      return null;
    }
    Value rootValue = element.getField().getFieldFactory().getPrimeFieldValue(root);

    return element.getField().newElement(rootValue);
  }

  private static BigInteger sqrtMod(BigInteger a, BigInteger m)
  {
    BigInteger[] quotRem = m.divideAndRemainder(Constants.BIG_FOUR);
    // m = 3 (mod 4)
    if (quotRem[1].equals(Constants.BIG_THREE))
    {
      // floor(m/4)+1 equals (m+1)/4; e.g. m=7, a=2 gives 2² mod 7 = 4, and 4² mod 7 = 2 passes the
      // check.
      BigInteger root = a.modPow(quotRem[0].add(Constants.BIG_ONE), m);

      BigInteger check = root.multiply(
        root).mod(m);
      if (check.equals(a))
      {
        return root;
      }
      return null;
    }
    quotRem = m.divideAndRemainder(Constants.BIG_EIGHT);
    // m = 5 (mod 8)
    if (quotRem[1].equals(Constants.BIG_FIVE))
    {
      // gamma=(2a)^((m−5)/8), t=2a·gamma², root=a·gamma·(t−1); e.g. m=13, a=10 gives gamma=7, t=5,
      // root=7, and 49 mod 13 = 10.
      BigInteger gamma = a.shiftLeft(1).modPow(quotRem[0], m);
      BigInteger gammaSquared = gamma.multiply(
        gamma).mod(m);

      BigInteger t = gammaSquared.multiply(a).shiftLeft(1).mod(
        m);

      BigInteger root = t.subtract(
        Constants.BIG_ONE).multiply(a).mod(m).multiply(
        gamma).mod(m);

      BigInteger check = root.multiply(
        root).mod(m);
      if (check.equals(a))
      {
        return root;
      }
      return null;
    }
    // m = 1 (mod 8): Lucas sequence method
    if (quotRem[1].equals(Constants.BIG_ONE))
    {
      BigInteger q = a;

      // With k=(m+1)/2 and m ≡ 1 (mod 8), floor(k/2) is (m−1)/4, so the second Lucas output is
      // a^((m−1)/4).
      BigInteger k = m.add(Constants.BIG_ONE).shiftRight(1);

      Random random = new Random();
      do
      {
        BigInteger pValue = new BigInteger(m.bitLength(), random);
        pValue = pValue.mod(m);
        BigInteger[] lucas = (BigInteger[])null;
        try
        {
          lucas = lucasSeq(pValue, q, k, m);
        }
        catch (AlgorithmException e)
        {
          return null;
        }
        BigInteger root = null;
        // Halves the sequence term mod m, adding m first when it is odd so the shift is exact.
        if (lucas[0].testBit(0))
        {
          root = lucas[0].add(m).shiftRight(1).mod(m);
        }
        else
        {
          root = lucas[0].shiftRight(1).mod(m);
        }
        BigInteger check = root.multiply(root).mod(m);
        if (check.equals(a))
        {
          return root;
        }
        // For a square modulo a prime m this power is 1 or m−1, so a value strictly between them
        // returns null; otherwise a new random P is tried.
        if ((lucas[1].compareTo(Constants.BIG_ONE) == 1) && 
          (lucas[1].compareTo(m.subtract(Constants.BIG_ONE)) == -1))
        {
          return null;
        }
      }
      while (true);
    }
    return null;
  }

  private SquareRoot()
  {
  }
}

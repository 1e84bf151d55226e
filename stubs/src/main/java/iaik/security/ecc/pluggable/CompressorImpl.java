// Stand-in for IAIK's iaik.security.ecc.pluggable.CompressorImpl: X9.62 point compression for prime and binary
// curves, using the library's own SquareRoot and field arithmetic.
package iaik.security.ecc.pluggable;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.math.algorithms.AlgorithmException;
import iaik.security.ecc.math.algorithms.SquareRoot;
import iaik.security.ecc.math.ecgroup.AffineCoordinate;
import iaik.security.ecc.math.ecgroup.EllipticCurve;
import iaik.security.ecc.math.field.FieldElement;
import iaik.security.ecc.math.field.FieldException;
import iaik.security.ecc.util.PointCompressor;

public class CompressorImpl implements PointCompressor {

  /** 02 or 03 followed by x; the y bit is y mod 2 (prime) or the low bit of y/x (binary, 0 for x = 0). */
  public byte[] compress(FieldElement x, FieldElement y) throws ECCException {
    boolean yBit;
    try {
      yBit = x.getField().getFieldId() == 1 ? y.getValue().testBit(0)
          : !x.isZero() && FieldElement.divide(y, x).getValue().testBit(0);
    } catch (FieldException e) {
      throw new ECCException(e.getMessage());
    }
    byte[] xb = x.toByteArray();
    byte[] out = new byte[xb.length + 1];
    out[0] = (byte) (yBit ? 3 : 2);
    System.arraycopy(xb, 0, out, 1, xb.length);
    return out;
  }

  public AffineCoordinate decompress(FieldElement x, int yBit, EllipticCurve curve) throws ECCException {
    try {
      FieldElement y;
      if (x.getField().getFieldId() == 1) {
        // y^2 = x^3 + ax + b
        FieldElement alpha = FieldElement.square(x).multiply(x).add(FieldElement.multiply(curve.getA(), x)).add(curve.getB());
        y = SquareRoot.calcSQRT(alpha);
        if (y == null) throw new ECCException("Transforms.1");
        if ((y.getValue().testBit(0) ? 1 : 0) != yBit) y = FieldElement.sub(x.getField().getZEROelement(), y);
      } else if (x.isZero()) {
        // y^2 = b: the square root is b^(2^(m-1))
        y = (FieldElement) curve.getB().clone();
        for (int i = 1; i < curve.getField().getSize().bitLength() - 1; i++) y.square();
      } else {
        // y = z*x with z^2 + z = x + a + b/x^2, which SquareRoot solves in GF(2^m)
        FieldElement beta = FieldElement.add(x, curve.getA()).add(FieldElement.divide(curve.getB(), FieldElement.square(x)));
        FieldElement z = SquareRoot.calcSQRT(beta);
        if (z == null) throw new ECCException("Transforms.1");
        if ((z.getValue().testBit(0) ? 1 : 0) != yBit) z.add(x.getField().getONEelement());
        y = z.multiply(x);
      }
      return new AffineCoordinate(x, y);
    } catch (AlgorithmException | FieldException e) {
      throw new ECCException(e.getMessage());
    }
  }
}

/*
 * Does affine point arithmetic for curves y² + xy = x³ + ax² + b over binary fields, updating
 * ECPoint objects in place. Negation maps (x, y) to (x, x + y), and addition and doubling use the
 * binary chord and tangent formulas. multiply runs the same signed-digit loop as the prime-field
 * curves, adding Q or its negative.
 */
package iaik.security.ecc.math.ecgroup;

import iaik.security.ecc.math.field.Constants;
import iaik.security.ecc.math.field.Field;
import iaik.security.ecc.math.field.FieldElement;
import iaik.security.ecc.math.field.FieldException;

import java.math.BigInteger;

// this class implements some operations on affine EC points and EllipticCurve methods
// for internal use by the ECPoint class
class BinaryAffineCurve extends AbstractCurve {

  public boolean useAffine() {
    return true;
  }

  public Field getField() {
    return field;
  }

  public void multiply(ECPoint Q, BigInteger k) {
    if (Q.isInfinity()) {
      return;
    }
    if (order != null && k.compareTo(order) >= 0) {
      // take k mod |order|
      k = k.mod(order);
    }
    ECPoint NQ = (ECPoint)Q.clone();
    switch (k.signum()) {
      case 0:
        Q.setInfinity();
        return;
      case -1:
        k = k.negate();
        Q.invert();
        // For negative k, Q is negated and NQ is recopied from it, then control falls into the
        // positive case where NQ is negated, so NQ ends as -Q for either sign.
        NQ = (ECPoint)Q.clone();
      case 1:
      NQ.invert();
      break;
    }
    ECPoint R = (ECPoint)Q.clone();
    // Same recoding as the prime-field curves: a bit set only in 3k adds Q, and a bit set only in
    // k adds NQ. For k = 3, 3k = 9 = 1001b and i runs 2..1: R doubles to 2Q and then to 4Q, and at
    // i = 1 NQ is added, giving 3Q.
    BigInteger K = k.multiply(Constants.BIG_THREE);
    for (int i = K.bitLength() - 2; i > 0; i--) {
      R.doublePoint();
      if (K.testBit(i) && !k.testBit(i)) {
        R.addPoint(Q);
      }
      if (!K.testBit(i) && k.testBit(i)) {
        R.addPoint(NQ);
      }
    }
    if (R.isInfinity()) {
      Q.setInfinity();
    } else {
      Q.getCoordinates().setX(R.getCoordinates().getX());
      Q.getCoordinates().setY(R.getCoordinates().getY());
    }
  }

  public void invert(ECPoint Q2) {
    // x is cloned because add is applied to it; y becomes x + y, the negative of the point in
    // characteristic 2.
    FieldElement x2 = (FieldElement)Q2.getCoordinates().getX().clone();
    Q2.getCoordinates().setY(x2.add(Q2.getCoordinates().getY()));
  }

  public void addPoint(ECPoint T, ECPoint Q) {
    if (Q == T) {
      if (Q.isInfinity()) {
        return;
      }
      Q = (ECPoint)Q.clone();
    }
    if (T.isInfinity()) {
      if (Q.isInfinity()) {
        return;
      }
      T.setCoordinates((Coordinate)Q.getCoordinates().clone());
      T.unsetInfinity();
      return;
    } else if (Q.isInfinity()) {
      return;
    }
    if (!T.getCoordinates().getX().equals(Q.getCoordinates().getX())) {
      // Distinct x: λ = (y1 + y2)/(x1 + x2), x3 = λ² + λ + x1 + x2 + a, and y3 = λ(x3 + x2) + x3 +
      // y2, taken on Q's side of the line.
      final FieldElement lambda = FieldElement.add(T.getCoordinates().getY(), Q.getCoordinates().getY()).divide(FieldElement.add(T.getCoordinates().getX(), Q.getCoordinates().getX()));
      T.getCoordinates().setX(FieldElement.add(a, FieldElement.square(lambda)).add(lambda).add(T.getCoordinates().getX()).add(Q.getCoordinates().getX()));
      T.getCoordinates().setY(FieldElement.add(T.getCoordinates().getX(), Q.getCoordinates().getX()).multiply(lambda).add(T.getCoordinates().getX()).add(Q.getCoordinates().getY()));
    } else {
      // Same x: equal y with a nonzero x is a doubling. Otherwise T is -Q, or it has x = 0 and is
      // its own negative, so the sum is infinity.
      if (T.getCoordinates().getY().equals(Q.getCoordinates().getY()) && !Q.getCoordinates().getX().isZero()) {
        FieldElement lambda = FieldElement.add(Q.getCoordinates().getY(), Q.getCoordinates().getX());
        try {
          lambda = FieldElement.divide(Q.getCoordinates().getY(), Q.getCoordinates().getX());
        } catch (FieldException ex) {
          System.out.println("FieldElement Not Invertible");
        }
        // u = x + y/x is the tangent slope; x3 = u² + u + a and y3 = u·x3 + x3 + x². x is read
        // from Q, since T's x has already been overwritten by then.
        final FieldElement u = FieldElement.add(T.getCoordinates().getX(), lambda);
        T.getCoordinates().setX(FieldElement.add(a, FieldElement.square(u)).add(u));
        T.getCoordinates().setY(FieldElement.add(FieldElement.multiply(u, T.getCoordinates().getX()), T.getCoordinates().getX()).add(FieldElement.square(Q.getCoordinates().getX())));
      } else {
        T.setInfinity();
      }
    }
  }

  public void doublePoint(ECPoint T) {
    if (T.isInfinity()) {
      return;
    }
    addPoint(T, T);
  }

  BinaryAffineCurve(FieldElement a, FieldElement b, BigInteger order) {
    this.a = a;
    this.b = b;
    this.field = a.getField();
    this.order = order;
  }


}

/*
 * Does point arithmetic for short Weierstrass curves over prime fields in affine coordinates,
 * updating ECPoint objects in place. invert negates y, and doublePoint goes through addPoint,
 * which applies the chord and tangent formulas. multiply builds k·Q from doublings plus additions
 * of Q or its negative, chosen by a signed-digit recoding of k.
 */
package iaik.security.ecc.math.ecgroup;

import iaik.security.ecc.math.field.Constants;
import iaik.security.ecc.math.field.Field;
import iaik.security.ecc.math.field.FieldElement;

import java.math.BigInteger;

// this class implements some operations on affine EC points and EllipticCurve methods
// for internal use by the ECPoint class
class AffineCurve
    extends AbstractCurve {

  public boolean useAffine() {
    return true;
  }

  public Field getField() {
    return field;
  }

  public void multiply(ECPoint Q, BigInteger k) {
    if (order != null && k.compareTo(order) >= 0) {
      // take k mod |order|
      k = k.mod(order);
    }
    ECPoint NQ = (ECPoint)Q.clone();
    switch (k.signum()) {
      case 0:
        Q.setInfinity();
        // fall through
      case -1:
        k = k.negate();
        Q.invert();
        break;
      case 1:
      NQ.invert();
      break;
    }
    ECPoint R = (ECPoint)Q.clone();
    // Where bit i of 3k and bit i of k differ, a signed digit results: Q is added if the bit is
    // set only in 3k, and NQ (-Q) if it is set only in k. R starts at Q for the leading digit. For
    // k = 7, 3k = 21 = 10101b and i runs 3..1: doublings give 2Q, 4Q and 8Q, and at i = 1 only k
    // has the bit, so NQ is added, giving 7Q.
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

  public void invert(ECPoint Q) {
    if (Q.isInfinity()) {
      return;
    }
    Q.getCoordinates().setY(Q.getCoordinates().getY().negate());
  }

  public void addPoint(ECPoint T, ECPoint Q) {
    // Adding a point to itself: Q is cloned so that writing T's new x does not change the values
    // later read from Q.
    if (Q == T) {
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
    FieldElement lambda;
    // Distinct x gives the chord slope (y1 - y2)/(x1 - x2). Same x with a different y, or with y
    // zero, is T = -Q and yields infinity. Otherwise the tangent slope (3x² + a)/(2y) is used.
    if (!T.getCoordinates().getX().equals(Q.getCoordinates().getX())) {
      lambda = FieldElement.sub(T.getCoordinates().getY(), Q.getCoordinates().getY()).divide(FieldElement.sub(T.getCoordinates().getX(), Q.getCoordinates().getX()));
    } else {
      if (!T.getCoordinates().getY().equals(Q.getCoordinates().getY()) || Q.getCoordinates().getY().isZero()) {
        T.setInfinity();
        return;
      } else {
        lambda = field.newElement(field.getFieldFactory().getPrimeFieldValue(Constants.BIG_THREE));
        lambda.multiply(FieldElement.square(Q.getCoordinates().getX())).add(a);
        FieldElement value2 = field.newElement(field.getFieldFactory().getPrimeFieldValue(Constants.BIG_TWO));
        value2.multiply(Q.getCoordinates().getY()).invert();
        lambda.multiply(value2);
      }
    }
    // x3 = λ² - x1 - x2 is stored first, because y3 = λ(x2 - x3) - y2 reads it back from T and
    // takes the other values from Q.
    T.getCoordinates().setX(FieldElement.sub(FieldElement.square(lambda), T.getCoordinates().getX()).sub(Q.getCoordinates().getX()));
    T.getCoordinates().setY(FieldElement.sub(Q.getCoordinates().getX(), T.getCoordinates().getX()).multiply(lambda).sub(Q.getCoordinates().getY()));
  }

  public void doublePoint(ECPoint T) {
    if (T.isInfinity()) {
      return;
    }
    addPoint(T, T);
  }

  AffineCurve(FieldElement a, FieldElement b, BigInteger order) {
    this.a = a;
    this.b = b;
    this.field = a.getField();
    this.order = order;
  }


}

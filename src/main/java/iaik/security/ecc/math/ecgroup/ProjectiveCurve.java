/*
 * Does point arithmetic for prime-field short Weierstrass curves in Jacobian projective
 * coordinates, where (X, Y, Z) stands for (X/Z², Y/Z³), so the only division is a halving in
 * addPoint. The constructor builds the field constants 2, 3, 4 and 8 once. addPoint accepts a Q
 * with any Z, skips scaling when Q's Z is one, and turns to doubling or infinity when h is zero.
 * multiply runs the shared signed-digit loop and copies X, Y and Z of the result into Q.
 */
package iaik.security.ecc.math.ecgroup;

import iaik.security.ecc.math.field.Constants;
import iaik.security.ecc.math.field.Field;
import iaik.security.ecc.math.field.FieldElement;

import java.math.BigInteger;

// this class implements some operations on projective EC points and EllipticCurve methods
// for internal use by the ECPoint class
class ProjectiveCurve extends AbstractCurve {
  
  /**
   * Field elements for 2, 3, 4 and 8, built in the constructor so the formulas can reuse them on
   * every call.
   */
  private final FieldElement two, three,
                             four, eight;

  public boolean useAffine() {
    return false;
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
        // For negative k, Q is negated while NQ keeps the original point, which is then -Q; for
        // positive k, NQ itself is negated.
        k = k.negate();
        Q.invert();
        break;
      case 1:
      NQ.invert();
      break;
    }
    ECPoint R = (ECPoint)Q.clone();
    // A bit set only in 3k adds Q, and a bit set only in k adds NQ. For k = 5, 3k = 15 = 1111b and
    // i runs 2..1. At i = 2 R doubles to 2Q and both numbers have the bit, so nothing is added. At
    // i = 1 R doubles to 4Q and only 3k has the bit, so Q is added, giving 5Q.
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
      // The result goes into Q's existing coordinate object, and Z is copied with X and Y so the
      // triple stays consistent.
      ProjectiveCoordinate rd = (ProjectiveCoordinate)R.getCoordinates(),
                           qd = (ProjectiveCoordinate)Q.getCoordinates();
      Q.getCoordinates().setX(R.getCoordinates().getX());
      Q.getCoordinates().setY(R.getCoordinates().getY());
      qd.setZ(rd.getZ());
    }
  }
  
  public void invert(ECPoint Q) {
    if (Q.isInfinity()) {
      return;
    }
    Q.getCoordinates().setY(Q.getCoordinates().getY().negate());
  }
  
  // T = T + Q
  public void addPoint(ECPoint T, ECPoint Q) {
    if (Q.equals(T)) {
      if (T.isInfinity()) {
        return;
      }
      T.doublePoint();
      return;
    }
    if (Q.isInfinity()) {
      return;
    }
    if (T.isInfinity()) {
      T.setCoordinates((Coordinate)Q.getCoordinates().clone());
      T.unsetInfinity();
      return;
    }
    FieldElement x1 = (FieldElement)T.getCoordinates().getX().clone(),
                 y1 = (FieldElement)T.getCoordinates().getY().clone(),
                 z1 = (FieldElement)((ProjectiveCoordinate)T.getCoordinates()).getZ().clone();
    FieldElement x2 = (FieldElement)Q.getCoordinates().getX().clone(),
                 y2 = (FieldElement)Q.getCoordinates().getY().clone(),
                 z3;
    FieldElement z2 = null, z2_2 = null;
    // Scaling T by Z2² and Z2³ gives U1 and S1; when Q's Z is one, x1 and y1 already serve as
    // them.
    if (!((ProjectiveCoordinate)Q.getCoordinates()).getZ().isOne()) {
      z2 = (FieldElement)((ProjectiveCoordinate)Q.getCoordinates()).getZ().clone();
      z2_2 = FieldElement.square(z2);
      x1 = x1.multiply(z2_2);
      y1 = y1.multiply(z2_2.multiply(z2));
    }
    FieldElement z1_2 = FieldElement.square(z1);
    // u2 = x2·z1² and s2 = y2·z1³; h = U1 - U2 and r = S1 - S2 are zero exactly when the x values,
    // and the y values, agree.
    FieldElement u2 = x2.multiply(z1_2),
                 s2 = y2.multiply(z1_2.multiply(z1));
    FieldElement h = FieldElement.sub(x1, u2),
                 r = FieldElement.sub(y1, s2);
    // A zero h with a nonzero r means T = -Q and gives infinity; a zero r means the points are
    // equal, so T is doubled.
    if (h.isZero()) {
      if (r.isZero()) {
        T.doublePoint();
        return;
      }
      T.setInfinity();
      return;
    }
    // ta = 2·x1 - h equals U1 + U2, and tb = 2·y1 - r equals S1 + S2.
    FieldElement ta = x1.multiply(two).sub(h),
                 tb = y1.multiply(two).sub(r);
    if (!((ProjectiveCoordinate)Q.getCoordinates()).getZ().isOne()) {
      z1 = z1.multiply(z2);
    }
    // Z3 = z1·z2·h, X3 = r² - ta·h² and Y3 = (r·(ta·h² - 2·X3) - tb·h³)/2.
    z3 = z1.multiply(h);
    FieldElement h_2 = FieldElement.square(h),
                 h_3 = h.multiply(h_2),
                 u1h_2 = h_2.multiply(ta),
                 x3 = FieldElement.square(r).sub(u1h_2);
    FieldElement y3 = FieldElement.sub(r.multiply(u1h_2.sub(FieldElement.multiply(x3, two))), h_3.multiply(tb)).divide(two);
    T.getCoordinates().setX(x3);
    T.getCoordinates().setY(y3);
    ((ProjectiveCoordinate)T.getCoordinates()).setZ(z3);
  }

  // T = 2 * T
  public void doublePoint(ECPoint T) {
    if (T.isInfinity()) {
      return;
    }
    FieldElement x = (FieldElement)T.getCoordinates().getX().clone(),
                 y = (FieldElement)T.getCoordinates().getY().clone(),
                 z = (FieldElement)((ProjectiveCoordinate)T.getCoordinates()).getZ().clone(),
                 z_2 = null, w = null, z3, s, y3, x3, u;
    // u is the field element built from the field size, so u - 3 is the value a is compared with;
    // in a prime field of that size it is -3. Only when a equals it is w = 3(x - z²)(x + z²) used,
    // which equals 3x² - 3z⁴; otherwise w = 3x² + a·z⁴.
    u = field.newElement(field.getFieldFactory().getPrimeFieldValue(a.getField().getSize()));
    if (!a.equals(u.sub(three))) {
      FieldElement z_4a = FieldElement.square(z).square().multiply(a);
      w = FieldElement.square(x).multiply(three).add(z_4a);
    }else{
      z_2 = FieldElement.square(z);
      w = FieldElement.multiply(FieldElement.sub(x, z_2).multiply(z_2.add(x)), three);
    }
      // Z3 = 2yz, s = 4xy², X3 = w² - 2s and Y3 = w(s - X3) - 8y⁴.
      z3 = z.multiply(y).multiply(two);
      FieldElement y_2 = y.square();
      s = FieldElement.multiply(x, y_2).multiply(four);
      x3 = FieldElement.square(w).sub(FieldElement.multiply(s, two));
      FieldElement y_4x8 = y_2.square().multiply(eight);
      y3 = FieldElement.sub(s.sub(x3).multiply(w), y_4x8);
      T.getCoordinates().setX(x3);
      T.getCoordinates().setY(y3);
      ((ProjectiveCoordinate)T.getCoordinates()).setZ(z3);
    }

  ProjectiveCurve(FieldElement a, FieldElement b, BigInteger order) {
    this.a = a;
    this.b = b;
    this.field = a.getField();
    this.order = order;
    this.two = field.newElement(field.getFieldFactory().getPrimeFieldValue(Constants.BIG_TWO));
    this.three = field.newElement(field.getFieldFactory().getPrimeFieldValue(Constants.BIG_THREE));
    this.four = field.newElement(field.getFieldFactory().getPrimeFieldValue(Constants.BIG_FOUR));
    this.eight = field.newElement(field.getFieldFactory().getPrimeFieldValue(Constants.BIG_EIGHT));
  }
}

/*
 * Does point arithmetic for binary-field curves in projective coordinates, where (X, Y, Z) stands
 * for the affine point (X/Z², Y/Z³), so no field inversion is needed. The constructor precomputes
 * bPower for doublePoint. addPoint takes a Q with any Z and skips the scaling of T when Q's Z is
 * one; when the scaled x values match, it turns to doubling or infinity. multiply runs the shared
 * signed-digit loop and copies X, Y and Z of the result into Q.
 */
package iaik.security.ecc.math.ecgroup;

import iaik.security.ecc.math.field.BinaryField;
import iaik.security.ecc.math.field.Constants;
import iaik.security.ecc.math.field.Field;
import iaik.security.ecc.math.field.FieldElement;

import java.math.BigInteger;

// this class implements some operations on projective EC points and EllipticCurve methods
// for internal use by the ECPoint class
class BinaryProjectiveCurve extends AbstractCurve {

  /**
   * Precomputed power of b that doublePoint multiplies by z²; the constructor sets it once.
   */
  protected FieldElement bPower;

  public boolean useAffine() {
    return false;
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
        // fall through
      case -1:
        k = k.negate();
        Q.invert();
        // For negative k, NQ is negated twice and so keeps the original point, which is the
        // negative of the newly negated Q.
        NQ.invert();
      case 1:
      NQ.invert();
      break;
    }
    ECPoint R = (ECPoint)Q.clone();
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
      // The result is written into Q's existing coordinate object; Z must be copied too, since X
      // and Y alone are meaningless without their Z.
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
    FieldElement x = (FieldElement)Q.getCoordinates().getX().clone();
    // Y becomes X·Z + Y, the projective form of (x, x + y); x is cloned because multiply is
    // applied to it.
    Q.getCoordinates().setY(x.multiply(((ProjectiveCoordinate)Q.getCoordinates()).getZ()).add(Q.getCoordinates().getY()));
  }

  // T = T + Q
  public void addPoint(ECPoint T, ECPoint Q) {
    if (Q.isInfinity()) {
      return;
    }
    if (Q.equals(T)) {
      if (T.isInfinity()) {
        return;
      }
      doublePoint(T);
      return;
    }
    if (T.isInfinity()) {
      T.setCoordinates((Coordinate)Q.getCoordinates().clone());
      T.unsetInfinity();
      return;
    }
    FieldElement x1 = (FieldElement)T.getCoordinates().getX().clone(),
                 y1 = (FieldElement)T.getCoordinates().getY().clone(),
                 z1 = (FieldElement)((ProjectiveCoordinate)T.getCoordinates()).getZ().clone(),
                 x2 = (FieldElement)Q.getCoordinates().getX().clone(),
                 y2 = (FieldElement)Q.getCoordinates().getY().clone(),
                 z2 = (FieldElement)((ProjectiveCoordinate)Q.getCoordinates()).getZ().clone(),
                 A = null, As = null,
                 B, C, D, E, F, G, H, I, J, x3, y3;
    if (!a.isZero()) {
      As = (FieldElement)a.clone();
    }
    // When Q's Z is not one, T's X and Y are scaled by Z2² and Z2³ so that both points share a
    // common denominator.
    if (!((ProjectiveCoordinate)Q.getCoordinates()).getZ().isOne()) {
      z2 = (FieldElement)((ProjectiveCoordinate)Q.getCoordinates()).getZ().clone();
      A = FieldElement.square(z2);
      x1 = x1.multiply(A);
      y1 = y1.multiply(A.multiply(z2));
    }
    B = FieldElement.square(z1);
    // C = U1 + U2 and D = S1 + S2 compare the cross-scaled coordinates; in characteristic 2 a sum
    // equals a difference.
    C = x1.add(FieldElement.multiply(x2, B));
    D = y1.add(FieldElement.multiply(y2, B.multiply(z1)));
    // Same x after scaling: a zero D means the points are equal, so T is doubled; else they sum
    // to infinity.
    if (C.isZero()) {
      if (D.isZero()) {
        doublePoint(T);
        return;
      }
      T.setInfinity();
      return;
    }
    // G = (x2·D + y2·F)·F² must use F = z1·C before F takes the extra factor z2. That factor turns
    // F into the new Z. Then X3 = C³ + aF² + D(D + F) and Y3 = (D + F)·X3 + G, and the a term is
    // skipped when a is zero.
    E = x2.multiply(D);
    F = z1.multiply(C);
    G = FieldElement.multiply(E.add(y2.multiply(F)), FieldElement.square(F));
    if (!((ProjectiveCoordinate)Q.getCoordinates()).getZ().isOne()) {
      F = F.multiply(z2);
    }
    H = FieldElement.add(D, F);
    I = D.multiply(H);
    J = C.multiply(FieldElement.square(C));
    if (!a.isZero()) {
      J = J.add(As.multiply(FieldElement.square(F)));
    }
    x3 = J.add(I);
    y3 = FieldElement.add(H.multiply(x3), G);
    T.getCoordinates().setX(x3);
    T.getCoordinates().setY(y3);
    ((ProjectiveCoordinate)T.getCoordinates()).setZ(F);
  }

  // T = 2 * T
  public void doublePoint(ECPoint T) {
    if (T.isInfinity()) {
      return;
    }
    FieldElement x = (FieldElement)T.getCoordinates().getX().clone(),
                 y = (FieldElement)T.getCoordinates().getY().clone(),
                 z = (FieldElement)((ProjectiveCoordinate)T.getCoordinates()).getZ().clone(),
                 b_power_clone = (FieldElement)bPower.clone(),
                 xbx_2, x_2, xbx_2_plus_x_2_plus_yz, sum, bz_4, x3, y3;
    // With c = bPower, the results are Z3 = x·z², X3 = (x + c·z²)⁴ and Y3 = Z3·x⁴ + X3·(x² + y·z +
    // Z3). The steps run in this order so that each intermediate is formed before its inputs are
    // reused.
    FieldElement y_z = y.multiply(z),
                 z_2 = z.square();
    xbx_2 = b_power_clone.multiply(z_2);
    bz_4 = z_2.multiply(x);
    sum = y_z.add(bz_4);
    x3 = xbx_2.add(x).square().square();
    x_2 = x.square();
    xbx_2_plus_x_2_plus_yz = sum.add(x_2);
    y3 = xbx_2_plus_x_2_plus_yz.multiply(x3).add(x_2.square().multiply(bz_4));
    T.getCoordinates().setX(x3);
    T.getCoordinates().setY(y3);
    ((ProjectiveCoordinate)T.getCoordinates()).setZ(bz_4);
  }

  BinaryProjectiveCurve(FieldElement a, FieldElement b, BigInteger order) {
    this.a = a;
    this.b = b;
    this.bPower = (FieldElement)b.clone();
    // k is the order the BinaryField reports. Squaring b k-2 times gives b^(2^(k-2)), which for a
    // field of 2^k elements is the fourth root of b.
    final int k = ((BinaryField)a.getField()).getOrder();
    for (int i = 1; i <= k - 2; i++) {
      bPower = bPower.square();
    }
    this.field = a.getField();
    this.order = order;
  }

}

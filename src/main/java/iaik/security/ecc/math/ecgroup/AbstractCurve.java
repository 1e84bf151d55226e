/*
 * Holds the state shared by the curve classes: coefficients a and b, their field, and an optional
 * group order. Subclasses supply the point arithmetic in affine or projective form. newPoint
 * converts any given coordinate into the form the subclass reports through useAffine, so a point
 * built here matches its curve's formulas.
 */
package iaik.security.ecc.math.ecgroup;

import iaik.asn1.ASN1Object;
import iaik.asn1.ConstructedType;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.security.ecc.math.field.Field;
import iaik.security.ecc.math.field.FieldElement;

import java.math.BigInteger;

// base class for EllipticCurve interface method implementations
abstract class AbstractCurve implements EllipticCurve {

  /**
   * Group order that subclasses use to reduce scalars; it may be null, and then no reduction is
   * done.
   */
  protected BigInteger order;
  protected Field field;
  protected FieldElement b, a;

  /**
   * Two curves are equal when a and b match; field and order are not compared.
   */
  public boolean equals(Object object) {
    if(!(object instanceof EllipticCurve)) {
      return false;
    }
    return a.equals(((EllipticCurve)object).getA()) && b.equals(((EllipticCurve)object).getB());
  }

  public abstract boolean useAffine();

  public ECPoint newInfinityPoint() {
    return new ECPoint(this);
  }

  public ECPoint newPoint(Coordinate dat) {
    if (dat instanceof AffineCoordinate) {
      if (useAffine()) {
        return new ECPoint(dat, this);
      } else {
        return new ECPoint(((AffineCoordinate)dat).toProjective(), this);
      }
    } else {
      if (useAffine()) {
        return new ECPoint(((ProjectiveCoordinate)dat).toAffine(), this);
      } else {
        return new ECPoint(dat, this);
      }
    }
  }

  public String toString() {
    return "Elliptic curve:\n" + "a: " + a.toString() + "\nb: " + b.toString();
  }

  /**
   * Encodes the curve as a SEQUENCE of two OCTET STRINGs, a first and then b, taken from their
   * byte forms.
   */
  public ASN1Object toASN1Object() {
    ConstructedType curve = new SEQUENCE();
    curve.addComponent(new OCTET_STRING(a.toByteArray()));
    curve.addComponent(new OCTET_STRING(b.toByteArray()));
    return curve;
  }

  public abstract Field getField();
  
  public BigInteger getOrder() {
    return order;
  }

  public abstract void multiply(ECPoint Q, BigInteger N);

  /**
   * Hands each point to its own multiply, Q with N and R with M; the two results are not added
   * together.
   */
  public void multiply(ECPoint Q, BigInteger N, ECPoint R, BigInteger M) {
    Q.multiply(N);
    R.multiply(M);
  }

  public abstract void invert(ECPoint Q);

  public abstract void addPoint(ECPoint T, ECPoint Q);
  public abstract void doublePoint(ECPoint T);
  
  protected void setB(FieldElement b) {
    this.b = b;
  }
  
  public FieldElement getB() {
    return b;
  }

  protected void setA(FieldElement a) {
    this.a = a;
  }
  
  public FieldElement getA() {
    return a;
  }

}

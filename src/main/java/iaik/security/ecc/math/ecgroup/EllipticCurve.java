/*
 * Declares a curve over a Field with coefficients A and B and a group order. It offers point
 * arithmetic that takes ECPoint arguments and returns nothing, plus factories for new points.
 */
package iaik.security.ecc.math.ecgroup;

import iaik.asn1.ASN1Object;
import iaik.security.ecc.math.field.Field;
import iaik.security.ecc.math.field.FieldElement;

import java.math.BigInteger;

public abstract interface EllipticCurve
{
  public abstract ASN1Object toASN1Object();
  
  public abstract Field getField();
  
  public abstract BigInteger getOrder();
  
  public abstract FieldElement getB();
  
  public abstract FieldElement getA();
  
  /**
   * ECPoint's decoding constructor converts to projective coordinates when this is false.
   */
  public abstract boolean useAffine();
  
  public abstract void multiply(ECPoint point1, BigInteger factor1, ECPoint point2, BigInteger factor2);
  
  public abstract void multiply(ECPoint point, BigInteger factor);
  
  public abstract void invert(ECPoint point);
  
  public abstract void addPoint(ECPoint point, ECPoint other);
  
  public abstract void doublePoint(ECPoint point);
  
  public abstract String toString();
  
  public abstract ECPoint newInfinityPoint();
  
  public abstract ECPoint newPoint(Coordinate coordinate);
}

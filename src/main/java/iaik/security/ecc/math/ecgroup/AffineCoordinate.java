/*
 * Represents a point as plain X and Y field elements. It converts to projective form with Z built
 * from the byte 1, and encodes through the shared PointFormatter codec using its default
 * compression.
 */
package iaik.security.ecc.math.ecgroup;

import iaik.asn1.OCTET_STRING;
import iaik.security.ecc.ECCException;
import iaik.security.ecc.math.field.FieldElement;
import iaik.security.ecc.util.PointFormatter;

public class AffineCoordinate
  extends Coordinate
  implements Cloneable
{
  /**
   * Passes the same X and Y objects on without copying, so both coordinates share them.
   */
  public ProjectiveCoordinate toProjective()
  {
    byte[] b_one = new byte[1];
    b_one[0] = 1;
    FieldElement z_one = getX().getField().newElement(b_one);
    return new ProjectiveCoordinate(getX(), getY(), z_one);
  }
  
  public Coordinate toAffine()
  {
    // Returns itself, not a copy.
    return this;
  }
  
  public OCTET_STRING toASN1Object()
  {
    try
    {
      PointFormatter pf = PointFormatter.getInstance();
      byte[] encodedPoint = pf.getPointCodec().encodePoint(this, pf.getDefaultCompressionMethods());
      
      return new OCTET_STRING(encodedPoint);
    }
    catch (ECCException e)
    {
      // Wraps the checked encoding error so callers need not declare it.
      throw new RuntimeException("Cannot encode coordinates " + e.toString());
    }
  }
  
  public String toString()
  {
    return "X: " + this.x_.toString() + "\nY: " + this.y_.toString();
  }
  
  public Object clone()
  {
    AffineCoordinate p = (AffineCoordinate)super.clone();
    p.x_ = ((FieldElement)this.x_.clone());
    p.y_ = ((FieldElement)this.y_.clone());
    return p;
  }
  
  /**
   * Only another AffineCoordinate can match; ECPoint converts mixed types to affine before
   * comparing.
   */
  public boolean equals(Object o)
  {
    if ((o instanceof AffineCoordinate))
    {
      AffineCoordinate otherCoordinate = (AffineCoordinate)o;
      if ((otherCoordinate.x_.equals(this.x_)) && (otherCoordinate.y_.equals(this.y_))) {
        return true;
      }
      return false;
    }
    return false;
  }
  
  public AffineCoordinate(FieldElement x, FieldElement y)
  {
    super(x, y, 0);
  }
}

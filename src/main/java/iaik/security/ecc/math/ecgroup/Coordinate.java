/*
 * Serves as the base for point coordinates, holding X, Y and a type tag that each subclass passes
 * to the constructor: 0 for affine, 1 for projective.
 */
package iaik.security.ecc.math.ecgroup;

import iaik.asn1.OCTET_STRING;
import iaik.security.ecc.math.field.FieldElement;

public abstract class Coordinate
  implements Cloneable
{
  /**
   * Values match the CoordinateTypes constants.
   */
  protected int coordinateType_;
  protected FieldElement y_;
  protected FieldElement x_;
  
  public abstract OCTET_STRING toASN1Object();
  
  public String toString()
  {
    return "X: " + this.x_.toString() + "\nY: " + this.y_.toString();
  }
  
  /**
   * Object.clone is shallow, so subclasses replace the copied field references with clones. The
   * catch path cannot run because the class is Cloneable.
   */
  public Object clone()
  {
    try
    {
      Object o = super.clone();
      
      return o;
    }
    catch (CloneNotSupportedException e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  public abstract boolean equals(Object other);
  
  protected void setY(FieldElement y)
  {
    this.y_ = y;
  }
  
  protected void setX(FieldElement x)
  {
    this.x_ = x;
  }
  
  public abstract Coordinate toAffine();
  
  public FieldElement getY()
  {
    return this.y_;
  }
  
  public FieldElement getX()
  {
    return this.x_;
  }
  
  public int getCoordinateType()
  {
    return this.coordinateType_;
  }
  
  protected Coordinate(FieldElement x, FieldElement y, int coordinateType)
  {
    this.x_ = x;
    this.y_ = y;
    this.coordinateType_ = coordinateType;
  }
}

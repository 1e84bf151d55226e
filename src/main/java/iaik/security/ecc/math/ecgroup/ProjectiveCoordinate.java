/*
 * Adds a Z element to the base X and Y under type tag 1, and maps back to affine as X/Z² and Y/Z³.
 * Encoding always goes through that affine form.
 */
package iaik.security.ecc.math.ecgroup;

import iaik.asn1.OCTET_STRING;
import iaik.security.ecc.math.field.FieldElement;

public class ProjectiveCoordinate
  extends Coordinate
{
  protected FieldElement z_;
  
  public OCTET_STRING toASN1Object()
  {
    return toAffine().toASN1Object();
  }
  
  public Coordinate toAffine()
  {
    // Works on clones and reassigns each result, so this coordinate's X, Y and Z stay untouched
    // even if the field operations modify their receiver. Example mod 7 with X=2, Y=3, Z=2: 1/Z=4,
    // 1/Z²=2, 1/Z³=1, giving x=4 and y=3.
    FieldElement inverseZ = (FieldElement)this.z_.clone();
    
    inverseZ = inverseZ.invert();
    
    FieldElement inverseZ2 = (FieldElement)inverseZ.clone();
    
    inverseZ2 = inverseZ2.square();
    
    FieldElement inverseZ3 = (FieldElement)inverseZ.clone();
    
    inverseZ3 = inverseZ3.multiply(inverseZ2);
    
    FieldElement x = (FieldElement)this.x_.clone();
    FieldElement y = (FieldElement)this.y_.clone();
    
    x = x.multiply(inverseZ2);
    
    y = y.multiply(inverseZ3);
    
    return new AffineCoordinate(x, y);
  }
  
  public String toString()
  {
    return "X: " + this.x_.toString() + "\nY: " + this.y_.toString() + "\nZ: " + this.z_.toString();
  }
  
  public Object clone()
  {
    ProjectiveCoordinate p = (ProjectiveCoordinate)super.clone();
    p.x_ = ((FieldElement)this.x_.clone());
    p.y_ = ((FieldElement)this.y_.clone());
    p.z_ = ((FieldElement)this.z_.clone());
    return p;
  }
  
  public boolean equals(Object o)
  {
    if ((o instanceof ProjectiveCoordinate))
    {
      ProjectiveCoordinate otherCoordinate = (ProjectiveCoordinate)o;
      // Compares X, Y and Z one by one, and only against another ProjectiveCoordinate.
      if ((otherCoordinate.x_.equals(this.x_)) && (otherCoordinate.y_.equals(this.y_)) && (otherCoordinate.z_.equals(this.z_))) {
        return true;
      }
      return false;
    }
    return false;
  }
  
  protected void setZ(FieldElement z)
  {
    this.z_ = z;
  }
  
  public FieldElement getZ()
  {
    return this.z_;
  }
  
  public ProjectiveCoordinate(FieldElement x, FieldElement y, FieldElement z)
  {
    super(x, y, 1);
    this.z_ = z;
  }
}

/*
 * Couples a coordinate object with its curve and an infinity flag. multiply, invert, addPoint and
 * doublePoint hand this point to the curve, which returns nothing. Points built from an octet
 * string are decoded by the PointFormatter codec and turned projective when the curve does not use
 * affine coordinates. The infinity flag takes priority over the coordinates in encoding, printing,
 * cloning and comparison.
 */
package iaik.security.ecc.math.ecgroup;

import iaik.asn1.OCTET_STRING;
import iaik.security.ecc.ECCException;
import iaik.security.ecc.util.PointFormatter;

import java.math.BigInteger;

public class ECPoint
  implements Cloneable
{
  private Coordinate coordinates;
  protected EllipticCurve curve_;
  protected boolean isInfinity_ = false;
  
  public OCTET_STRING toASN1Object()
  {
    // Infinity is encoded as the single byte 0.
    if (this.isInfinity_)
    {
      byte[] infinitySign = new byte[1];
      infinitySign[0] = 0;
      OCTET_STRING infinity = new OCTET_STRING(infinitySign);
      return infinity;
    }
    return this.coordinates.toASN1Object();
  }
  
  public EllipticCurve getCurve()
  {
    return this.curve_;
  }
  
  protected void setCoordinates(Coordinate coordinate)
  {
    this.coordinates = coordinate;
  }
  
  public Coordinate getCoordinates()
  {
    return this.coordinates;
  }
  
  public String toString()
  {
    return this.isInfinity_ ? "Infinity" : this.coordinates.toString();
  }
  
  public Object clone()
  {
    try
    {
      ECPoint p = (ECPoint)super.clone();
      // An infinity point's clone shares the coordinate reference, which may be null; the curve is
      // always shared.
      if (!this.isInfinity_) {
        p.coordinates = ((Coordinate)this.coordinates.clone());
      }
      return p;
    }
    catch (CloneNotSupportedException e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  public void setInfinity()
  {
    this.isInfinity_ = true;
  }
  
  public void unsetInfinity()
  {
    this.isInfinity_ = false;
  }
  
  public boolean isInfinity()
  {
    return this.isInfinity_;
  }
  
  public boolean equals(Object o)
  {
    if ((o instanceof ECPoint))
    {
      ECPoint otherP = (ECPoint)o;
      // Infinity equals only infinity; beyond that, both points need equal curves.
      if (otherP.isInfinity()) {
        if (this.isInfinity_) {
          return true;
        }
        return false;
      }
      if (this.isInfinity_) {
        return false;
      }
      if (!this.curve_.equals(otherP.curve_)) {
        return false;
      }
      // The same coordinate class compares directly; mixed affine and projective are both
      // converted to affine first.
      if (this.coordinates.getClass().equals(otherP.getCoordinates().getClass())) {
        return this.coordinates.equals(otherP.getCoordinates());
      }
      return this.coordinates.toAffine().equals(otherP.coordinates.toAffine());
    }
    return false;
  }
  
  public void multiply(BigInteger bigint)
  {
    this.curve_.multiply(this, bigint);
  }
  
  public void invert()
  {
    this.curve_.invert(this);
  }
  
  public void addPoint(ECPoint coPoint)
  {
    this.curve_.addPoint(this, coPoint);
  }
  
  public void doublePoint()
  {
    this.curve_.doublePoint(this);
  }
  
  protected ECPoint(Coordinate coordinates, EllipticCurve curve)
  {
    this.coordinates = coordinates;
    curve_ = curve;
    this.isInfinity_ = false;
  }
  
  public ECPoint(byte[] octetString, EllipticCurve curve)
    throws ECCException
  {
    curve_ = curve;
    coordinates = PointFormatter.getInstance().getPointCodec().decodePoint(octetString, curve);
    // The codec's null result stands for the point at infinity.
    if (coordinates == null) {
      isInfinity_ = true;
    } else {
      isInfinity_ = false;
      if (!curve.useAffine()) {
        // Assumes the decoder returns an AffineCoordinate.
        coordinates = ((AffineCoordinate)coordinates).toProjective();
      }
    }
  }
  
  ECPoint(EllipticCurve curve)
  {
    // No coordinates are set, so unsetInfinity on such a point leaves coordinates null.
    isInfinity_ = true;
    curve_ = curve;
  }
}

/*
 * Builds curve objects by coordinate type and field id. Type 0 gives affine curves and type 1
 * projective ones. Field id 1 picks the general classes and field id 2 the binary ones; any other
 * id throws.
 */
package iaik.security.ecc.math.ecgroup;

import iaik.security.ecc.math.field.FieldElement;

import java.math.BigInteger;

class SimpleECGroupFactory
  extends ECGroupFactory
{
  public EllipticCurve getDefault(FieldElement a, FieldElement b, BigInteger order)
    throws ECGroupException
  {
    // Always projective; the CoordinateTypes defaults are not consulted.
    return newProjectiveCurve(a, b, order);
  }
  
  public EllipticCurve getCurve(FieldElement a, FieldElement b, BigInteger order, int coordinateType)
    throws ECGroupException
  {
    if (coordinateType == 0) {
      return newAffineCurve(a, b, order);
    }
    if (coordinateType == 1) {
      return newProjectiveCurve(a, b, order);
    }
    // Any other coordinate type is rejected.
    throw new ECGroupException("Unknown coordinate type " + coordinateType);
  }
  
  private EllipticCurve newProjectiveCurve(FieldElement a, FieldElement b, BigInteger order)
    throws ECGroupException
  {
    // Only the field of a is checked; b is passed on as given.
    if (a.getField().getFieldId() == 1) {
      return new ProjectiveCurve(a, b, order);
    }
    if (a.getField().getFieldId() == 2) {
      return new BinaryProjectiveCurve(a, b, order);
    }
    throw new ECGroupException("SimpleECGroupFactory.1");
  }
  
  private EllipticCurve newAffineCurve(FieldElement a, FieldElement b, BigInteger order)
    throws ECGroupException
  {
    if (a.getField().getFieldId() == 1) {
      return new AffineCurve(a, b, order);
    }
    if (a.getField().getFieldId() == 2) {
      return new BinaryAffineCurve(a, b, order);
    }
    throw new ECGroupException("SimpleECGroupFactory.1");
  }
}

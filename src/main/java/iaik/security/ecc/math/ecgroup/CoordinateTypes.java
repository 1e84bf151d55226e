/*
 * Keeps a default coordinate type per field id in a static table, preloaded so field ids 1 and 2
 * both default to projective (1).
 */
package iaik.security.ecc.math.ecgroup;

import java.util.Hashtable;

public class CoordinateTypes
{
  protected static Hashtable defaultCoordinates_ = new Hashtable();
  public static final int PROJECTIVE_COORDINATES = 1;
  public static final int AFFINE_COORDINATES = 0;

  static
  {
    defaultCoordinates_.put(new Integer(1), new Integer(1));
    

    defaultCoordinates_.put(new Integer(2), new Integer(1));
  }
  
  public static void setDefaultCoordinates(int fieldId, int coordinateType)
  {
    // Overwrites any earlier default for that field id.
    defaultCoordinates_.put(new Integer(fieldId), new Integer(coordinateType));
  }
  
  public static int getDefaultCoordinates(int fieldId)
  {
    Integer dc = (Integer)defaultCoordinates_.get(new Integer(fieldId));
    // An id that was never registered raises an unchecked exception instead of getting a fallback.
    if (dc == null) {
      throw new RuntimeException("Don't have default coordinates for field " + fieldId);
    }
    return dc.intValue();
  }
}

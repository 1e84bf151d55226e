// Stand-in for IAIK's iaik.security.ecc.util.PointCompressor: the plug-in of PointCoDecImpl for compressed points.
package iaik.security.ecc.util;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.math.ecgroup.AffineCoordinate;
import iaik.security.ecc.math.ecgroup.EllipticCurve;
import iaik.security.ecc.math.field.FieldElement;

public interface PointCompressor {

  byte[] compress(FieldElement x, FieldElement y) throws ECCException;

  AffineCoordinate decompress(FieldElement x, int yBit, EllipticCurve curve) throws ECCException;
}

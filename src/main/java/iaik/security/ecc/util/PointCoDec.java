/*
 * Declares how elliptic curve points are turned into bytes and back. Header bytes 2 and 4 mark the
 * compressed and uncompressed forms, and bit flags 1 and 2 select the compression.
 */
package iaik.security.ecc.util;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.math.ecgroup.AffineCoordinate;
import iaik.security.ecc.math.ecgroup.EllipticCurve;

public interface PointCoDec {
    public static final byte PC_COMPRESSED = 2;
    public static final byte PC_UNCOMPRESSED = 4;
    public static final int COMPRESSED = 2;
    public static final int UNCOMPRESSED = 1;

    int getSupportedCompressions();

    AffineCoordinate decodePoint(byte[] encoded, EllipticCurve ellipticCurve) throws ECCException;

    byte[] encodePoint(AffineCoordinate affineCoordinate, int compression) throws ECCException;
}

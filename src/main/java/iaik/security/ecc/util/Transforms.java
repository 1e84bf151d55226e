/*
 * Converts between byte, integer and point forms: a BigInteger becomes a left-padded unsigned byte
 * string, and a point's affine x coordinate becomes a BigInteger.
 */
package iaik.security.ecc.util;

import iaik.security.ecc.math.ecgroup.Coordinate;
import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.security.ecc.math.ecgroup.ProjectiveCoordinate;
import iaik.security.ecc.math.field.Constants;

import java.math.BigInteger;

public class Transforms {
    public static byte[] i2osp(BigInteger x, int len) {
        byte[] b = x.toByteArray();
        int newLen = b.length;
        int offset = 0;
        // A leading zero sign byte is dropped, and the result is padded to len but never
        // truncated. For example, 255 with len 2 gives 00 FF, and 1 with len 4 gives 00 00 00 01.
        if (b[0] == 0) {
            newLen--;
            offset = 0 + 1;
        }
        if (newLen < len) {
            newLen = len;
        }
        byte[] newB = new byte[newLen];
        System.arraycopy(b, offset, newB, (newLen - b.length) + offset, b.length - offset);
        for (int i = 0; i < (newLen - b.length) + offset; i++) {
            newB[i] = 0;
        }
        return newB;
    }

    public static BigInteger xToBigInteger(ECPoint point) {
        if (point.isInfinity()) {
            return Constants.BIG_ZERO;
        }
        Coordinate coordinate = point.getCoordinates();
        if (coordinate instanceof ProjectiveCoordinate) {
            coordinate = ((ProjectiveCoordinate) coordinate).toAffine();
        }
        return coordinate.getX().getValue().toBigInt();
    }
}

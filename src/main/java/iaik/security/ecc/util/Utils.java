/*
 * Checks points against curve equations and orders. isOnCurve dispatches on the field id, sending
 * 1 to the prime equation and 2 to the binary one, and passes a cloned point. The point at
 * infinity always passes, and any other field id fails.
 */
package iaik.security.ecc.util;

import iaik.security.ecc.math.ecgroup.Coordinate;
import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.security.ecc.math.ecgroup.EllipticCurve;
import iaik.security.ecc.math.field.FieldElement;

import java.math.BigInteger;

public class Utils {
    /**
     * Multiplies a clone of P by n and returns true only when the result is the point at infinity.
     */
    public static boolean orderCheck(ECPoint P, BigInteger n) {
        ECPoint tmpPoint = (ECPoint) P.clone();
        tmpPoint.multiply(n);
        if (tmpPoint.isInfinity()) {
            return true;
        }
        return false;
    }

    public static boolean isOnCurve(ECPoint point) {
        if (point.isInfinity()) {
            return true;
        }
        if (point.getCurve().getField().getFieldId() == 1) {
            return isOnPrimeCurve((ECPoint) point.clone());
        }
        if (point.getCurve().getField().getFieldId() == 2) {
            return isOnBinaryCurve((ECPoint) point.clone());
        }
        return false;
    }

    // checks y^2 + xy = x^3 + a*x^2 + b
    private static boolean isOnBinaryCurve(ECPoint point) {
        EllipticCurve curve = point.getCurve();
        Coordinate aff = point.getCoordinates().toAffine();
        FieldElement x = (FieldElement) aff.getX().clone();
        FieldElement y = (FieldElement) aff.getY().clone();
        // lhs becomes y^2 + xy. sum reuses x, becomes x^3, and then gains a*x^2 + b, so the two
        // sides are compared as field elements.
        FieldElement lhs = FieldElement.square(y);
        lhs.add(y.multiply(x));
        FieldElement rhs = FieldElement.square(x);
        FieldElement sum = x;
        sum.multiply(rhs);
        rhs.multiply(curve.getA()).add(curve.getB());
        sum.add(rhs);
        if (lhs.equals(sum)) {
            return true;
        }
        return false;
    }

    // checks y^2 = x^3 + a*x + b
    private static boolean isOnPrimeCurve(ECPoint point) {
        EllipticCurve curve = point.getCurve();
        Coordinate aff = point.getCoordinates().toAffine();
        FieldElement x = (FieldElement) aff.getX().clone();
        FieldElement y = (FieldElement) aff.getY().clone();
        // y is squared and x becomes x^3, while rhs keeps the old x and then turns into a*x + b +
        // x^3.
        y.square();
        FieldElement rhs = (FieldElement) x.clone();
        x.square().multiply(rhs);
        rhs.multiply(curve.getA()).add(curve.getB()).add(x);
        if (rhs.equals(y)) {
            return true;
        }
        return false;
    }
}

package iaik.security.ecc.spec;

import iaik.security.ecc.math.field.Field;
import iaik.security.ecc.math.field.FieldElement;
import iaik.security.ecc.math.field.FieldFactory;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

/**
 * <p>
 * Standard ECC parameters. The following parameters are used by ECDH and ECDSA
 * to hold all required information.
 * </p>
 * 
 */
public class ECCParameterSpec implements AlgorithmParameterSpec {

	protected String oid_;

	protected FieldElement gy_;

	protected FieldElement gx_;

	protected FieldElement b_;

	protected BigInteger c_;

	protected BigInteger s_;

	protected BigInteger r_;

	/**
	 * t_ is never assigned in this class, so it stays 0 unless a subclass sets it.
	 */
	protected int t_;

	protected BigInteger k_;

	protected FieldElement a_;

	protected FieldElement p_;

	/**
	 * Only a, b, gx, gy and r are printed. p, k, s, c and the OID do not appear.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("The curve parameter a: \n"); //$NON-NLS-1$
		result.append("-----------------------\n"); //$NON-NLS-1$
		result.append(a_);
		result.append("\n\n"); //$NON-NLS-1$

		result.append("The curve parameter b: \n"); //$NON-NLS-1$
		result.append("-----------------------\n"); //$NON-NLS-1$
		result.append(b_);
		result.append("\n\n"); //$NON-NLS-1$

		result.append("The base point's x coordinate gx: \n"); //$NON-NLS-1$
		result.append("----------------------------------\n"); //$NON-NLS-1$
		result.append(gx_);
		result.append("\n\n"); //$NON-NLS-1$

		result.append("The base point's y coordinate gy: \n"); //$NON-NLS-1$
		result.append("----------------------------------\n"); //$NON-NLS-1$
		result.append(gy_);
		result.append("\n\n"); //$NON-NLS-1$

		result.append("The base point's order: \n"); //$NON-NLS-1$
		result.append("------------------------\n"); //$NON-NLS-1$
		result.append(r_);
		result.append("\n\n"); //$NON-NLS-1$

		return result.toString();
	}

	public String getOID() {
		return oid_;
	}

	public FieldElement getGy() {
		return gy_;
	}

	public FieldElement getGx() {
		return gx_;
	}

	public FieldElement getB() {
		return b_;
	}

	public FieldElement getA() {
		return a_;
	}

	public BigInteger getC() {
		return c_;
	}

	public BigInteger getS() {
		return s_;
	}

	public BigInteger getK() {
		return k_;
	}

	public BigInteger getR() {
		return r_;
	}

	public FieldElement getP() {
		return p_;
	}

	/**
	 * INtended to be used to set up of EC domain parameters on a binary field.
	 * 
	 * @param iArray
	 *            the irreducible char. polynom used to set up the binary field.
	 * @param k
	 *            cofactor k such that k*S = R. Note if S is unknown k = 1.
	 * @param r
	 *            is the order of the base point.
	 * @param aArray
	 *            EC parameter a in polynom representation.
	 * @param bArray
	 *            EC parameter b in polynom representation.
	 * @param gxArray
	 *            x-coordinate of the base point in polynom representation.
	 * @param gyArray
	 *            y-coordinate of the base point in polynom representation.
	 * @param oid
	 *            the object identifier belonging to the parameters. This is
	 *            needed for serialization.
	 */
	public ECCParameterSpec(int[] iArray, BigInteger k, BigInteger r,
			int[] aArray, int[] bArray, int[] gxArray, int[] gyArray,
			String oid) {
		// Any Throwable, even an Error, becomes an unchecked RuntimeException. Its message is the
		// fixed text followed directly by the original's toString, and the original is not
		// attached as the cause.
		try {
			FieldFactory factory = FieldFactory.getInstance();
			// The field is built from iArray first, because a, b, gx and gy are all created as
			// elements of this same field.
			Field field = factory.createBinaryField(iArray);
			// p_ is made from the same array that defined the field.
			p_ = field.newElement(factory.getBinaryFieldValue(iArray));

			k_ = k;
			// s_ and c_ stay null for binary-field parameters, because this constructor does not
			// take them.
			r_ = r;

			a_ = field.newElement(factory.getBinaryFieldValue(aArray));
			b_ = field.newElement(factory.getBinaryFieldValue(bArray));
			gx_ = field.newElement(factory.getBinaryFieldValue(gxArray));
			gy_ = field.newElement(factory.getBinaryFieldValue(gyArray));

			oid_ = oid;
		} catch (Throwable ex) {
			throw new RuntimeException("Could not create ECCParameterSpec"
					+ ex.toString());
		}

	}

	/**
	 * Used to set up EC domain parameters on a prime field.
	 * 
	 * @param p
	 *            the prime used to set up the prime field.
	 * @param k
	 *            cofactor k such that k*S = R. Note if S is unknown k = 1.
	 * @param r
	 *            order of the base point of the elliptic curve.
	 * @param s
	 *            order of the generated subgroup.
	 * @param c
	 *            the value stored as parameter c.
	 * @param a
	 *            parameter a of the elliptic Curve.
	 * @param b
	 *            parameter b of the elliptic Curve.
	 * @param gx
	 *            x-coordinate of the base point.
	 * @param gy
	 *            y-coordinate of the base point.
	 * @param oid
	 *            the object identifier belonging to the parameters. This is
	 *            needed for serialization.
	 */
	public ECCParameterSpec(BigInteger p, BigInteger k, BigInteger r,
			BigInteger s, BigInteger c, BigInteger a, BigInteger b,
			BigInteger gx, BigInteger gy, String oid) {
		try {
			FieldFactory factory = FieldFactory.getInstance();
			// Same order as the binary constructor: the prime field comes first, then every
			// coordinate and coefficient becomes an element of it.
			Field field = factory.createPrimeField(p);
			p_ = field.newElement(factory.getPrimeFieldValue(p));

			k_ = k;
			r_ = r;
			s_ = s;
			// k, r, s and c are kept as plain integers without any checks, not as field elements.
			c_ = c;

			a_ = field.newElement(factory.getPrimeFieldValue(a));
			b_ = field.newElement(factory.getPrimeFieldValue(b));
			gx_ = field.newElement(factory.getPrimeFieldValue(gx));
			gy_ = field.newElement(factory.getPrimeFieldValue(gy));

			oid_ = oid;
		} catch (Throwable ex) {
			throw new RuntimeException("Could not create ECCParameterSpec"
					+ ex.toString());
		}

	}
}

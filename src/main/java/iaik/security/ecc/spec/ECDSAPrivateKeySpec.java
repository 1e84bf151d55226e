package iaik.security.ecc.spec;

import iaik.security.ecc.math.ecgroup.ECPoint;

import java.math.BigInteger;
import java.security.spec.KeySpec;

/**
 * This class specifies an elliptic curve private key with its associated
 * parameters.
 * 
 */
public class ECDSAPrivateKeySpec implements KeySpec {

	/**
	 * The private key.
	 */
	private BigInteger s;

	/**
	 * The base point
	 */
	protected ECPoint g_;

	/**
	 * The subgroup order.
	 */
	protected BigInteger r_;

	/**
	 * Cofactor such that k*r = order of base point g.
	 */
	protected BigInteger k_;
		
	/**
	 * The subgroup order getter.
	 * @return the subgroup order
	 */
	public BigInteger getR() {
		return r_;
	}
	
	/**
	 * The cofactor getter.
	 * @return the cofactor
	 */
	public BigInteger getK() {
		return k_;
	}

    /**
     * The base point getter.
     * 
     * @return the base point
     */
    public ECPoint getG() {
		return g_;
	}

	/**
	 * The private key getter.
	 * 
	 * @return the private key
	 */
    public BigInteger getS() {
		// s is private, so subclasses can reach the private key only through this getter.
		return s;
    }

    /**
     * @param g
     *                the base point :
     * @param k
     *                the cofactor k such that k*r = order of base point g
     * @param r
     *                the subgroup order
     * @param s
     *                the private key
     */
    public ECDSAPrivateKeySpec(BigInteger s, BigInteger r, BigInteger k, ECPoint g) {
		// The argument order (s, r, k, g) differs from the field order. Values are stored as
		// given, with no null or range checks.
		this.g_ = g;
		this.k_ = k;
		this.r_ = r;
		this.s = s;
	}

}

package iaik.security.ecc.spec;

import iaik.security.ecc.math.ecgroup.ECPoint;

import java.math.BigInteger;
import java.security.spec.KeySpec;

/**
 * This class specifies an elliptic curve public key with its associated
 * parameters.
 * 
 */
public class ECDSAPublicKeySpec implements KeySpec {

	/**
	 * The public key.
	 */
	protected ECPoint w_;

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
     * The public key getter.
     * 
     * @return the public key
     */
    public ECPoint getW() {
		return w_;
	}

    /**
     * @param g
     *                the base point
     * @param k
     *                the cofactor k such that k*r = order of base point g
     * @param r
     *                the subgroup order
     * @param w
     *                the public key
     */
    public ECDSAPublicKeySpec(ECPoint w, BigInteger r, BigInteger k, ECPoint g) {
        // The argument order is (w, r, k, g). Values are stored as given, with no check that w
        // lies on the curve or that k times r matches the order of g.
        this.g_ = g;
        this.k_ = k;
        this.r_ = r;
        this.w_ = w;
    }
}

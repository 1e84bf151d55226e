package iaik.security.ecc.math.field;

import java.math.BigInteger;

/**
 * This interface defines the mandatory condition, which all values of an field
 * element must meet. <BR>
 * For example, a prime field value must be a big-integer and a binary integer
 * must be a degree m-1 polynomial over GF(2), etc.
 * 
 */
public interface Value
    extends Cloneable
{

	/**
	 * Returns the value of the designated bit. (counting from the last bit to
	 * the first bit)
	 * @return <tt>true</tt> if and only if the designated bit is set. (Any
	 *         integer i is defined to have bits beyond the highest-order bit in
	 *         its internal representation that are all zero)
	 */
	boolean testBit(int n);

	/**
	 * Returns a BigInteger-representation of this value.
	 */
	public BigInteger toBigInt();

	/**
	 * Returns this value as a big-endian byte array of the given length.
	 */
	byte[] toByteArray(int size);

	/**
	 * This method clones the value of this field element.
	 * @return a clone of this field element value
	 */
	Object clone();

	/**
	 * Returns true for value which are equal. The definition of "equal" is by
	 * definition depending on the actual implementation of the value
	 * @param testobj the object to compare with
	 * @return true if both values are equal
	 */
	boolean equals(Object testobj);


	/**
	 * Returns true if this value is equal to 1
	 * @return true if this value is equal to 1
	 */
	boolean isOne();


	/**
	 * Returns true if this value is equal to 0
	 * @return true if this value is equal to 0
	 */
	boolean isZero();

}

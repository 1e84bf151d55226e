package iaik.security.ecc.math.field;

import iaik.security.ecc.util.Transforms;

import java.math.BigInteger;

/**
 * This class represents a value of prime field element, which is
 * simply a BigInteger.
 * 
 */
class PrimeFieldValueImpl
    implements Value {

	 protected BigInteger value_ = null;

     /**
      * Returns the value of the designated bit. (counting from the last bit to
      * the first bit)
      *
      * @return <tt>true</tt> if and only if the designated bit is set. (Any
      *         integer i is defined to have bits beyond the highest-order bit in
      *         its internal representation that are all zero)
      */
     public boolean testBit(int n) {
         return value_.testBit(n);
     }

     /**
      * Returns a copy of the BigInteger held by this prime field value.
      */
     public BigInteger toBigInt() {
         // The byte round trip returns a BigInteger equal to value_.
         return new BigInteger(value_.toByteArray());
     }

	/** Calls
	 * {@link Transforms#i2osp(BigInteger, int) i2osp()} for the
	 * implementation.
	 */
	public byte[] toByteArray(int size) {
		// The value is written big-endian into exactly size bytes, as i2osp defines it.
		return Transforms.i2osp(value_, size);
	}

 	/**
	 * This method clones the value of this field element.
	 * @return a clone of this field element value
	 */
	 public Object clone() {
		try {
			// This shallow copy shares the immutable BigInteger. setBigInteger replaces the
			// reference, so the clone and the original still change independently.
			return (PrimeFieldValueImpl) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	 }

	 public boolean isZero() {
		// The value is compared exactly, so only a value already reduced to 0 counts as zero.
		return value_.equals(Constants.BIG_ZERO);
	 }

	 public boolean isOne() {
		return value_.equals(Constants.BIG_ONE);
	 }

	 public boolean equals(Object testobj) {
	 	if (testobj instanceof PrimeFieldValueImpl) 
			return value_.equals(((PrimeFieldValueImpl)testobj).getBigInteger());
	 	else
			return false;	 	
	 }

	 public String toString() {
		return "PrimeFieldValue: " + value_;
	 }

	BigInteger getBigInteger() {
		return value_;
	}
	void setBigInteger(BigInteger value) {
		value_ = value;
	}

	/**
	* Creates a prime field value.
	*/
	PrimeFieldValueImpl(BigInteger value) {
		value_ = value;
	}
}

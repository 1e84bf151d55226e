package iaik.security.ecc.math.field;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * This class models an element of a binary extension field GF(2**m) which
 * can be constructed with a suitable irreductible polynomial.<BR>
 * For further information on Binary extension fields, we refer to the following
 * standards:
 * <uL>
 * <li>IEEE P1363 draft, Appendix A</li>
 * <li>NIST FIPS Publication 186 "DIGITAL SIGNATURE STANDARD", Appendix
 * 6</li>
 * <li>SEC1: Elicptic Curve Cryptography, Certicom Research,
 * Appendix D1</li>
 * </uL>
 * In particular, the elements of a binary extension field GF(2**m) are
 * degree m-1 polynomials over the binary field GF(2).
 * 
 */
public class BinaryFieldValueImpl implements BinaryFieldValue {

	/**
	 * The order of this field element
	 */
	protected int order_ = UNSET_ORDER;
	
	/**
	 * Used to mark the "order" of this field value as unset
	 */
	private static final int UNSET_ORDER = -1;

	/**
	 * The bit field, which describes the field value via a one-to-one mapping to a 
	 * polynomial.
	 */
	protected int[] polynom_;

	/**
	 * Gets the number representation of this binary-field-element. The method
	 * is write-able, so modifying the object that is returned by the getValue
	 * method results in modifying the value of the field element
	 * 
	 * @return The coefficients of the polynomial that corresponds to this value<BR>
	 *         There is a one-to-one mapping between the binary polynomial and
	 *         the bitstring representation:
	 *         <ul>
	 *         <li>The j-th bit of the i-th entry in int[] corresponds to the
	 *         coefficient of the x<sup>32*i+j</sup>-th element.</li>
	 *         </ul>
	 *         Example:
	 *         <ul>
	 *         <li>The polynomial x<sup>63</sup> + x<sup>35</sup> +x<sup>34</sup> +
	 *         x<sup>1</sup> + x<sup>0</sup> is stored as
	 *         <br>
	 *         int32[] {0x00000003, 0x8000000C}</li>
	 *         </ul>
	 */
	public int[] getValue() {
		// The internal array itself is returned, not a copy, so writes through it change this
		// element, and they do not reset the cached order.
		return polynom_;
	}

	/**
	 * Returns the value of the designated bit. (counting from the last bit to
	 * the first bit)
	 * 
	 * @return <tt>true</tt> if and only if the designated bit is set. (Any
	 *         integer i is defined to have bits beyond the highest-order bit in
	 *         its internal representation that are all zero)
	 */
	public boolean testBit(int n) {
		// Word index and bit within the word, so bit 37 is bit 5 of word 1. A negative n gives a
		// huge unsigned word index, so it reads as false.
		int i = n >>> 5;
		int j = n & 31;

		// Bits beyond the stored words read as zero rather than throwing.
		if (i >= polynom_.length)
			return false;

		return ((polynom_[i] & (1 << j)) != 0);

	}

	/**
	 * Returns the exponents of the non-zero coefficients of this polynomial in
	 * ascending order.
	 * 
	 * @exception FieldException
	 *                This exception is thrown if the array contains more than
	 *                5 parameters, which is the case if the polynomial is not
	 *                trinomial or pentanomial.
	 * @return An integer array describing the field polynomial
	 */
	protected int[] getTransformed() throws FieldException {
		// a trinomial or pentanomial has at most 5 non-zero coefficients
		int[] calc = new int[5];
		int c = 0;

		int work = 0;

		// Words are scanned from the lowest up, so the exponents come out in ascending order.
		for (int i = 0; i < polynom_.length; i++) {
			if (polynom_[i] != 0) {
				int mask = 1;
				work = polynom_[i];

				// For a word with bit 31 set, the signed shift keeps work non-zero, so only the j
				// < 32 bound ends this loop.
				for (int j = 0; j < 32; j++) {
					if ((work & mask) != 0) {
						// A sixth set bit cannot fit into the five slots, so more than five terms
						// is rejected.
						if (c > 4)
							throw new FieldException("FieldException.1");
						// For example, bit 3 of word 5 gives exponent 5 * 32 + 3 = 163.
						calc[c++] = i * 32 + j;
					}
					work = work >> 1;
					if (work == 0)
						break;
				}
			}
		}
		// Trim to the number of terms found: a trinomial yields 3 entries and the zero polynomial
		// an empty array.
		if (c != 5) {
			int[] calc2 = new int[c];
			System.arraycopy(calc, 0, calc2, 0, c);
			calc = calc2;
		}

		return calc;
	}

	static String toHex(int x) {
		String core = Integer.toBinaryString(x);
		while (core.length() < Integer.SIZE) {
			core = "0" + core;
		}

		return Integer.toHexString(x);
	}

	public String toString() {
		String s = "";
		// Each word is prepended, so the highest word is printed first.
		for (int i = 0; i < polynom_.length; ++i) {
			s = toHex(polynom_[i]) + " " + s;
		}

		return "Polynomial: " + s;
	}

	/**
	 * Returns a copy of this object
	 * 
	 * @return a copy of this object.
	 */

	public Object clone() {
		try {
			// super.clone copies the cached order. The array is copied so that the clone and this
			// element never share coefficients.
			BinaryFieldValueImpl other = (BinaryFieldValueImpl) super.clone();
			int[] a = new int[polynom_.length];
			System.arraycopy(polynom_, 0, a, 0, a.length);
			other.polynom_ = a;
			return other;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * This method checks whether the instance of an object belongs to this
	 * class.
	 * 
	 * @param testobj
	 *            The object to test.
	 * 
	 * @return <code>true</code> if the tested object is identical to this one
	 *         (both have the same coefficients).
	 */
	public boolean equals(Object testobj) {

		if (!(testobj instanceof BinaryFieldValueImpl))
			return false;

		BinaryFieldValueImpl tkp = (BinaryFieldValueImpl) testobj;

		if (tkp.polynom_.length != polynom_.length)
			return false;

		return Arrays.equals(polynom_, tkp.polynom_);
	}

	/**
	 * Returns the index of the highest set bit of the given polynomial, or 0 if
	 * no bit is set.
	 */
	protected static int calcOrder(int[] array) {
		int orderh = 0;
		boolean si = false;

		// Scan from the top word and the top bit down, so the first set bit found is the degree.
		// For {0xC9, 0, 0, 0, 0, 8} that is bit 3 of word 5, which is 163.
		for (int i = array.length; i > 0; i--) {
			if (si) break;
			if (array[i - 1] != 0) {
				int mask = 0x80000000;
				for (int j = 0; j < 32; j++) {
					if ((array[i - 1] & mask) != 0) {
						orderh = (i - 1) * 32 + 31 - j;
						si = true;
						break;
					}
					mask = mask >>> 1;
				}
			}
		}
		return orderh;
	}

	void resetOrder() {
		order_ = UNSET_ORDER; // polycoef cahnged, must recalc order
	}
	
	/**
	 * Returns the order (degree) of this polynomial, i.e. the index of its
	 * highest set bit (0 for the zero polynomial).
	 * 
	 * @return The order of this polynom
	 */
	public int getOrder() {
		// the order is cached and reset whenever polynom_ is changed
		if (order_ == UNSET_ORDER) {
			order_ = calcOrder(polynom_);
		}
		return order_;
	}

	public byte[] toByteArray(int size) {

		int a = 0;
		boolean end = false;
		// The caller must keep size <= 4 * polynom_.length, or indexing polynom_ fails. Words
		// whose bytes lie beyond size are dropped.
		byte[] b = new byte[size];
		/*
		 * The words are written least significant first, starting at the end
		 * of the output array, so that the result is big-endian.
		 */
		for (int i = 0; !end; i++) {
			for (int j = 0; j < 4; j++) {
				// We always use 4 bytes at one time
				if (i * 4 + j < size) {
					int shuttr = (j << 3);
					// Byte j of word i goes to position size-1-4i-j. For example, the lowest byte
					// of word 0 lands in the last slot.
					b[size - 1 - (i * 4) - j] = (byte) ((polynom_[i] & (0xff << shuttr)) >>> shuttr);
				} else
					end = true;

			}

		}
		return b;
	}

	/**
	 * @return True if and only if this binary fieldelement is Zero , i.e
	 *         (0,0,0)
	 */
	public boolean isZero() {
		for (int i = 0; i < polynom_.length; i++) {
			if (polynom_[i] != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return True if and only if this option is One , i.e. (1,0,0)
	 */
	public boolean isOne() {
		// Word 0 is skipped here and checked on its own below. A zero-length array makes that
		// check throw.
		for (int i = polynom_.length - 1; i > 0; i--) {
			if (polynom_[i] != 0) {
				return false;
			}
		}

		return (polynom_[0] == 1);
	}

	/**
	 * Returns a BigInteger-representation of this binary field element. <BR>
	 * Each entry of the coefficient array is taken as an unsigned 32 bit word
	 * and contributes polynom_[i] * 2<sup>32*i</sup>.
	 * 
	 * @see #getValue
	 */
	public BigInteger toBigInt() {
		BigInteger big;
		
		big = BigInteger.valueOf(0L);

		for (int i = 0; i < polynom_.length; i++) {
			// Masking to 32 bits keeps a word with bit 31 set from being read as negative.
			long check = 0xFFFFFFFFL & (long) polynom_[i];

			BigInteger d = BigInteger.valueOf(check);
			big = big.add(d.shiftLeft(32 * i));
		}

		return big;
	}

	/**
	 * Shifts this polynom s bits to the right, shifting in zero bits.
	 * 
	 * @param s
	 *            The number of bits to right shift this polynom
	 * @see #polynom_
	 */
	public void shiftRight(int s) {
		order_ = UNSET_ORDER; // polycoef cahnged, must recalc order
		// The whole-word part is done first. For example, s = 37 moves the words down by one, then
		// leaves a 5-bit shift. A shift of at least the array's bit length leaves all zeros.
		if (s > 31) {
			int shifter = s >>> 5;

			int[] a = new int[polynom_.length];
			if (shifter < polynom_.length) {
				System.arraycopy(polynom_, shifter, a, 0, polynom_.length - shifter);
			}

			polynom_ = a;

			s = s & 31;
		}
		if (s > 0) {
			int right_byte = 0;
			int mask = -1;
			int left_byte = 0;

			// The mask keeps the low s bits, which move into the top of the next lower word.
			mask = mask >>> (32 - s);

			// Going from the top word down lets each word's low bits carry into the word below.
			for (int i = polynom_.length - 1; i >= 0; i--) {
				left_byte = polynom_[i] & mask;
				// Shift and bitwise or
				polynom_[i] = polynom_[i] >>> s;

				polynom_[i] |= right_byte;

				right_byte = left_byte << (32 - s);
			}

		}

	}

	/**
	 * Shifts this polynom s bits to the left, shifting in zero bits. Bits
	 * shifted beyond the array are lost.
	 * 
	 * @param s
	 *            The number of bits to shift the internal value
	 */
	public void shiftLeft(int s) {
		order_ = UNSET_ORDER; // polycoef cahnged, must recalc order
		// The word count is taken before s is reduced to 0..31. The array length never changes, so
		// the top words are lost.
		if (s > 31) {
			int shifter = s >>> 5;
			s = s & 31;

			int[] a = new int[polynom_.length];
			if (shifter < polynom_.length) {
				System.arraycopy(polynom_, 0, a, shifter, polynom_.length - shifter);
			}

			polynom_ = a;
		}
		if (s > 0) {
			int right_byte = 0;
			int left_byte = 0;

			int sl = 32 - s;

			for (int i = 0; i < polynom_.length; i++) {
				// The high s bits carry into the next higher word. The carry out of the top word
				// is discarded.
				left_byte = polynom_[i] >>> sl;
				polynom_[i] = polynom_[i] << s;
				polynom_[i] |= right_byte;
				right_byte = left_byte;
			}
		}

	}

	/**
	 * The array length is fixed to size. Longer input is truncated and shorter input is
	 * zero-padded. values must not be null.
	 */
	BinaryFieldValueImpl(int[] values, int size) {
		polynom_ = new int[size];
		size = values.length;

		if (size > polynom_.length) size = polynom_.length;
		System.arraycopy(values, 0, polynom_, 0, size);
	}
	/**
	 * Creates a new binary field element based on the given values. This
	 * constructor does not perform any range checks: it is the duty of the user
	 * to adhere with the ranges required by the users desired binary field.
	 * 
	 * @param values
	 *            An integer array containing the values of the new field
	 *            element.
	 */
	public BinaryFieldValueImpl(int[] values) {
		// The input is copied, so the caller's array is not shared with the new value.
		this(values, values.length);
	}
}

package iaik.security.ecc.math.field;

import java.util.Arrays;

/**
 * This class models an element of a general finite field. The {@link #getValue
 * value} of the enclosed field element is hold in a particular
 * {@link iaik.security.ecc.math.field.Value Value}-object. The "kind" of the
 * internal value depends on the type of the {@link #getField
 * underlying field}, i.e. if object extends {@link PrimeField PrimeField} the
 * internal {@link iaik.security.ecc.math.field.Value Value} is a prime field
 * value, which mainly enclosese a {@link java.math.BigInteger BigInteger}-object.
 * 
 */
public class FieldElement
    implements Cloneable
{

	/**
	 * Holds the internal data of this FieldElement object.
	 */
	protected Value value_;

	/**
	 * This field points to the underlying finite field of this element. It is
	 * set in the constructor.
	 */
	protected Field field_;

	/**
	 * This method is used to transform the value of field element to an byte
	 * array. See {@link Value#toByteArray(int)} for more details on the
	 * internal implementation of this method.
	 * 
	 * @return the value of this field represented by a byte array.
	 */
	public byte[] toByteArray() {
		int size;
		// The byte length is ceil(bitLength / 8) of the element count. For 2^163, bitLength is
		// 164, which gives 21 bytes; for a 256-bit prime it gives 32 bytes.
		int bitlength = field_.getSize().bitLength();
		int rest = bitlength % 8;
		size = bitlength / 8;
		if (rest > 0)
			size++;

		return value_.toByteArray(size);
	}

	/**
	 * This method implements the clone function. The internal value is cloned
	 * as well, the field is shared.
	 * 
	 * @return a copy of this object.
	 */

	public Object clone() {
		try {
			FieldElement other = (FieldElement) super.clone();
			// The value is cloned so that in-place operations on the copy leave this element
			// unchanged. The field is shared.
			other.value_ = (Value) value_.clone();

			return other;
		} catch (CloneNotSupportedException e) {
			// This is unreachable because the class implements Cloneable.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Test whether the internal value of this FieldElement is IDENTITY with the
	 * one-value of a corresponding finite field.
	 * <p>
	 * In any general finite field, there is an additive identity and
	 * multiplicative identity.
	 *
	 * @return <code>true</code> if this element has an IDENTITY value.
	 */
	public boolean isOne() {
		return value_.isOne();
	}

	/**
	 * Test whether the internal value of this FieldElement is the zero-value
	 * (additive identity) of a corresponding finite field.
	 *
	 * @return <code>true</code> if this element has the zero value.
	 */
	public boolean isZero() {
		return value_.isZero();
	}

	/**
	 * This method checks whether the instance of an object belongs to this
	 * class and whether it has the same underlying field as this one.
	 * 
	 * @param testobj
	 *            The object to test.
	 * @return <code>true</code> iff the tested object is identical to this one
	 *         (both have an equal field and an equal value).
	 */

	public boolean equals(Object testobj) {
		if (! (testobj instanceof FieldElement)) return false;
		FieldElement el = (FieldElement)testobj;
		// Fields are compared with Field.equals first, so equal values over different fields are
		// unequal.
		if (field_.equals(el.getField())) return value_.equals(((FieldElement)testobj).value_);
		return false;
	}

	/**
	 * Computes a hash code from the byte representation of the value, so
	 * that equal elements have equal hash codes.
	 *
	 * @return the hash code of this FieldElement object.
	 */
	public int hashCode() {
		return Arrays.hashCode(toByteArray());
	}

	/**
	 * Creats the string representation of this FieldElement object.
	 * Auxiliary function for easy debugging.
	 * @return The string representation of this FieldElement object.
	 */
	public String toString() {
		return new StringBuffer()
            .append("\nField: ").append(field_.toString())
            .append("\nValue: ").append(value_.toString()).toString();
	}

	/**
	 * Use a user provided value for internal representation.
	 * @param value the internal value to set.
	 */
	public void setValue(Value value) {
		// The reference is stored as given. Later changes to value through other holders show up
		// here, and the value must be of the kind this field casts to.
		value_ = value;
	}


	/**
	 * This method allows users to access the internal value, which was
	 * initialized and created by a corresponding field factory.
	 * @return The internal value of this FieldElement object.
	 */
	public Value getValue() {
		return value_;
	}

	/**
	 * Inverts a FieldElement from a finite field.<br>
	 * This method does not change <b>el1</b>, but stores the result in a
	 * <b>new FieldElement</b>.
	 *
	 * @param el1
	 *            FieldElement
	 *
	 * @return a <b>new FieldElement</b> with the inverse of <b>el1</b>
	 *         (result of inversion with respect to the
	 *         operation of multiplicative identity).
	 */
	public static FieldElement invert(FieldElement el1) {
		// Clone first so that the in-place inversion does not touch el1. The other static helpers
		// follow the same pattern.
		FieldElement el = (FieldElement)el1.clone();
		el.invert();
		return el;
	}


	/**
	 * Invert <b>this</b> FieldElement from a finite field.<br>
	 * This method stores the result in this FieldElement object. Thus, after
	 * calling this method, object <b>this</b> contains the solution of the inverted
	 * operation.
	 *
	 * @return <b>this</b> FieldElement with the inverse solution of
	 *         <b>this</b> FieldElement (result of inversion with respect to the
	 *         operation of multiplicative identity). The result is also stored
	 *         in <b>this</b> FieldElement.
	 */
	public FieldElement invert() {
		// Delegates to the field. For a prime field a non-invertible value such as zero throws
		// there.
		field_.invert(this);
		return this;
	}

	/**
	 * Negates a FieldElement from a finite field.<br>
	 * This method does not change <b>el1</b>, but stores the result in a
	 * <b>new FieldElement</b>.
	 *
	 * @param el1 the element to negate
	 *
	 * @return a <b>new FieldElement</b> with the negation of
	 *         <b>el1</b> (result with respect to the
	 *         operation of additive identity)
	 */
	public static FieldElement negate(FieldElement el1) {
		FieldElement el = (FieldElement)el1.clone();
		el.negate();
		return el;
	}

	/**
	 * Negate <b>this</b> FieldElement from a finite field.<br>
	 * This method stores the result in this FieldElement object. Thus, after
	 * calling this method, object <b>this</b> contains the solution of the inverted
	 * operation.
	 *
	 * @return <b>this</b> FieldElement with the inverse solution of
	 *         <b>this</b> FieldElement (result with respect to the
	 *         operation of additive identity). The result is also stored in
	 *         <b>this</b> FieldElement.
	 */
	public FieldElement negate() {
		field_.negate(this);
		return this;
	}

	/**
	 * Divides two finite FieldElement from a finite field.<br>
	 * This method changes none of the given FieldElement objects.
	 *
	 * @param el1 the dividend
	 * @param el0 the divisor
	 *
	 * @return a <b>new FieldElement</b> with the quotient calculated from
	 *         <b>el1</b> and <b>el0</b>.
	 */
	public static FieldElement divide(FieldElement el1,
	    FieldElement el0) throws FieldException {
		FieldElement el = (FieldElement)el1.clone();
		el.divide(el0);
		return el;
	}

	/**
	 * Divides two finite FieldElement from a finite field.<br>
	 * This method does change the content of this FieldElement object. That
	 * means that <b>this</b> element will contain the quotient of the division.
	 *
	 * @param el the FieldElement
	 *
	 * @return <b>this</b> FieldElement with the quotient of division of <b>this</b>
	 *         FieldElement and <b>el</b> (result of inversion with respect to the
	 *         operation of multiplicative identity). The result is also stored
	 *         in <b>this</b> FieldElement.
	 */
	public FieldElement divide(FieldElement el) {

		/*
		 * The division is carried out as multiplication by the inverse.
		 */
		FieldElement el0 = (FieldElement)el.clone();
		// The divisor is cloned so that inverting it does not change el. Dividing by zero fails in
		// this inversion.
		el0.invert();
		// This element becomes this * el^-1 in place.
		field_.multiply(this, el0);
		return this;
	}


	/**
	 * Calculates the square value from a field element.<br>
	 * This method does not change <b>el1</b>, but stores the result in a
	 * <b>new FieldElement</b>.
	 *
	 * @param el1 the element to square
	 *
	 * @return a <b>new FieldElement</b> with the value <b>el1</b>^2.
	 */

	public static FieldElement square(FieldElement el1) {
		FieldElement el = (FieldElement)el1.clone();
		el.square();
		return el;
	}


	/**
	 * Calculates the square value of this FieldElement and stores in in this FieldElement object.
	 * This means that object <b>this</b> is SQUARED after execution of this method.
	 *
	 * @return <b>this</b> FieldElement with the value for this FieldElement ^2. The result is also stored
	 *         in <b>this</b> FieldElement.
	 */
	public FieldElement square() {
		field_.square(this);
		return this;
	}


	/**
	 * Multiply <b>el</b> with <b>this</b> FieldElement.<br>
	 *
	 * @param el the element to multiply by.
	 *
	 * @return <b>this</b> FieldElement with solution <b>this</b> * <b>el</b>.
	 *         The result is also stored in <b>this</b> FieldElement.
	 */
	public FieldElement multiply(FieldElement el) {
		// The field writes the product into this element's value. It may be called with el ==
		// this, as square does.
		field_.multiply(this, el);
		return this;
	}

	/**
	 * Multiplies two FieldElements.<br>
	 * This method does not change any of the FieldElements and a <b>new FieldElement</b>
	 * with the result of multiplication is returned.
	 *
	 * @param el the first factor
	 * @param el1 the second factor
	 *
	 * @return a <b>new FieldElement</b> with solution <b>el</b> * <b>el1</b>.
	 */

	public static FieldElement multiply(FieldElement el, FieldElement el1) {
		FieldElement out = (FieldElement)el.clone();
		out.multiply(el1);
		return out;
	}

	/**
	 * This method subtracts two FieldElements: <b>out</b> - <b>in</b> from a finite field.<br>
	 * This method does not change any of the FieldElements, but stores the result in a
	 * <b>new FieldElement</b> instead.
	 *
	 * @param out the FieldElement to subtract from
	 * @param in  the FieldElement which is subtracted
	 * @return a <b>new FieldElement</b> with the difference <b>out</b> - <b>in</b>.
	 */
	public static FieldElement sub(FieldElement out, FieldElement in) {
		FieldElement res = (FieldElement)out.clone();
		res.sub(in);
		return res;
	}

	/**
	 * Add two finite FieldElements <b>el1</b> + <b>el</b>.<br>
	 * This method does not change any of the FieldElements, but stores the result in a
	 * <b>new FieldElement</b> instead.
	 *
	 * @param el1 this FieldElement shall be added to
	 * @param el  the elements to add
	 * @return a <b>new FieldElement</b> with the <b>sum</b> calculated from
	 *         <b>el1</b> and <b>el</b>.
	 */
	public static FieldElement add(FieldElement el1, FieldElement el) {
		FieldElement el0 = (FieldElement)el1.clone();
		el0.add(el);
		return el0;
	}


	/**
	 * Subtracts two FieldElements: <b>this</b> - <b>in</b> from a finite field.<br>
	 * This method does not change <b>in</b>, 
	 * and stores the result in <b>this</b> FieldElement.
	 *
	 * @param in  the FieldElement which is subtracted
	 * @return this the FieldElement with the result of the subtraction <b>this</b> - <b>in</b>.
	 */
	public FieldElement sub(FieldElement in) {
		// Subtraction is done as addition of the negated clone, which leaves in unchanged.
		FieldElement el = (FieldElement)in.clone();
		el.negate();
		field_.add(this, el);
		return this;
	}

	/**
	 * Add <b>this</b> and the FieldElement <b>el</b> from a finite field.<br>
	 * This method does not change <b>el</b>, and stores the result in this FieldElement
	 * object.
	 *
	 * @param el the FieldElement to add.
	 * @return the FieldElement with the result of the addition <b>this</b> + <b>el</b>.
	 */
	public FieldElement add(FieldElement el) {
		field_.add(this, el);
		return this;

	}

	/**
	 * This method returns the finite field, over which this FieldElement operates
	 *
	 * @return the corresponding {@link iaik.security.ecc.math.field.Field}
	 * object of this FieldElement.
	 */
	public Field getField() {
		return field_;
	}
	
	/**
	 * The class constructor has package access only!
	 * @param value Internal value of the field element
	 * @param field Underlying field of this field element
	 */
	FieldElement(Value value, Field field) {
		// Both are stored by reference. Field operations cast value to the field's own value type,
		// so the two must match.
		this.value_ = value;
		this.field_ = field;
	}
}

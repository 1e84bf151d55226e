package iaik.security.ecc.math.field;

import iaik.asn1.ASN1Object;

import java.math.BigInteger;

/**
 * This interface models a general finite field. The {@link #getSize() element-count}
 * and the {@link #getFieldId field-id} of a field define a Field practically completely.<BR>
 * <BR>
 * <BR>
 * The {@link #getFieldId field-id} defines the {@link #newElement(Value) type of values} enclosed 
 * inside a field element, i.e.
 * <ul>
 * <li><code>1</code> is the identifier for prime fields</li>
 * <li><code>2</code> stands for binary fields ({@link BinaryFieldValue} objects)
 * </ul>
 * This results in a generic prime-field element containing an integer value, and a binary-field type
 * containing several integers packed into an integer array.
 * <BR>
 * <BR>
 * Additionally, 
 * each field owns a corresponding {@link iaik.security.ecc.math.field.FieldFactory FieldFactory}-object,
 * which can be used to create two different objects
 * <ol>
 * <li>{@link iaik.security.ecc.math.field.Value Value} objects.</li>
 * <li>Field objects, i.e. objects of type {@link iaik.security.ecc.math.field.Field Field}.</li>
 * </ol>
 */
public interface Field {
	/**
	 * This method is used to output a ASN1 Object representation of this field.
	 * @return The ASN1 Object representation of the field
	 */
	ASN1Object toASN1Object();

	/**
	 * Returns the field factory, which was used to create this field.
	 * @return The applied {@link iaik.security.ecc.math.field.FieldFactory FieldFactory} object
	 */
	FieldFactory getFieldFactory();

	/**
	 * Returns the type of the an element represented by field. <BR>
	 * @return The id which corresponds to the field of this element, i.e.
	 *         {@link iaik.security.ecc.math.field.PrimeField#PRIME_FIELD_ID
	 *         PrimeField.PRIME_FIELD_ID} or
	 *         {@link iaik.security.ecc.math.field.BinaryField#BINARY_FIELD_ID
	 *         BinaryField.BINARY_FIELD_ID}
	 */
	int getFieldId();



	/**
	 * Functioninvocation for fieldElement.square();
	 * Will be invoked from fieldElement.square();
	 * @param fe Source- and destinationelement.
	 */
	void square(FieldElement fe);

	/**
	 * Functioninvocatoin for fieldElement.multiply(other fieldelement);
	 * Will be invoked from fieldElement.multiply();
	 * @param a Source- and destinationelement.
	 * @param b Sourceelement.
	 */
	void multiply(FieldElement a, FieldElement b);

	/**
	 * Used by Elliptic Curves.
	 */
	FieldElement getZEROelement();

	/**
	 * Used by Elliptic Curves.
	 */
	FieldElement getONEelement();
	
	/**
	 * Creates a new field element based on the given byte array. The size of
	 * the byte array must be <code><![CDATA[<=]]></code> the {@link #getSize() field-size}. This 
	 * methods must be usable to retrieve elements, which where exported using {@link FieldElement#toByteArray()}, 
	 * and thus, the returned FieldElement should be equal to the initial element.
	 * 
	 * @param value
	 *            The byte array from which the new field element is
	 *            constructed.
	 * @return A new field element which values are initialized by the input
	 *         bytes
	 */
	FieldElement newElement(byte[] value);

	/**
	 * Creates a new field element based on the given value.
	 * 
	 * @param v
	 *            A value, which was created by
	 *            {@link FieldFactory#getPrimeFieldValue(BigInteger) FieldFactory#getPrimeFieldValue(BigInteger)}
	 *            or
	 *            {@link FieldFactory#getBinaryFieldValue(int[])
	 *            FieldFactory#getBinaryFieldValue(int[])}
	 * @return A new field element, which correspds to the given value
	 */
	FieldElement newElement(Value v);

	/**
	 * The methods returns the total number of elements of the field, i.e. 2**m
	 * for binary fields and p for GF(p). Due to <it>huge</it> element
	 * count, the returned value is usually way too big to be
	 * captured by <code>Integer.MAX_VALUE</code>.
	 * 
	 * @return The element-count of the field.
	 */
	BigInteger getSize();

	/**
	 * Does an inversion on this operation. This operation will be invoked from
	 * {@link FieldElement#invert() FieldElement.invert()}.
	 * @param a
	 *            The value to invert.
	 */
	 void invert(FieldElement a);

	/**
	 * Does an addition on this operation. This operation will be invoked from
	 * {@link FieldElement#add(FieldElement) fieldelement.add(fieldelement);}
	 * @param a
	 *            The value to add to; it receives the result.
	 * @param b
	 *            The value to add.
	 */
	 void add(FieldElement a, FieldElement b);

	/**
	 * Does an negation on this operation. This operation will be invoked from
	 * {@link FieldElement#negate() fieldelement.negate();}
	 * @param a
	 *            The value to negate.
	 */
	 void negate(FieldElement a);
}

/*
 * Concrete factory that creates prime and binary fields and their values, handing itself to each
 * field so the field can build its own values; a null modulus or polynomial is rejected with a
 * FieldException.
 */
package iaik.security.ecc.math.field;

import java.math.BigInteger;

/**
 * A simple, concrete implemenation of a {@link
 * iaik.security.ecc.math.field.FieldFactory FieldFactory}.
 */
class SimpleFieldFactory extends FieldFactory {
    /**
     * Creates a binary field value from the given integer array.
     */
    public Value getBinaryFieldValue(int[] values) {
        return new iaik.security.ecc.math.field.BinaryFieldValueImpl(values);
    }

    public BinaryField createBinaryField(int[] polycoef) throws FieldException {
        if (polycoef == null) throw new FieldException("SimpleFieldFactory.1");
        return new BinaryFieldImpl(polycoef,this);
    }

    public Value getPrimeFieldValue(byte[] value) {
        // The bytes are read as a signed two's-complement number, so a leading byte of 0x80 or
        // more yields a negative value.
        return getPrimeFieldValue(new BigInteger(value));
    }
    
    public Value getPrimeFieldValue(BigInteger value) {
        // Not reduced here; PrimeFieldImpl.newElement(Value) reduces it modulo the field's
        // modulus.
        return new PrimeFieldValueImpl(value);
    }

    public PrimeField createPrimeField(BigInteger modulus)
        throws FieldException
    {
        if (modulus != null) return new PrimeFieldImpl(modulus,this);
        throw new FieldException("SimpleFieldFactory.1");
    }

}

package iaik.security.ecc.math.field;

import iaik.asn1.ASN1Object;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * This class represents a prime field, which can be constructed from a prime
 * <it>p</it> and a primitive element g which generates the <it>p-1</it>
 * elements of the prime field.
 * 
 */
class PrimeFieldImpl
    extends AbstractField 
    implements PrimeField {
    
    /**
     * The modulus of this prime field.
     */
    protected BigInteger modulus_ = null;

    
    /**
     * Used by Elliptic Curves.
     */
    public FieldElement getZEROelement() {
        // A new value is made on each call, so callers may change the returned element freely.
        Value v = fieldFactory_.getPrimeFieldValue(Constants.BIG_ZERO);
        return newElement(v);
    }

    /**
     * Used by Elliptic Curves.
     */
    public FieldElement getONEelement() {
        Value v = fieldFactory_.getPrimeFieldValue(Constants.BIG_ONE);
        return newElement(v);
    }

    /**
     * This method outputs the field as a SequenceType object
     */
    public ASN1Object toASN1Object() {
        // SEQUENCE {        ObjectID,        Integer}
        ConstructedType PrimeFieldParameters=new SEQUENCE();
        // The order is fixed: the OID first, then the modulus as an INTEGER.
        PrimeFieldParameters.addComponent(new ObjectID(PrimeField.PRIME_FIELD_OID));
        PrimeFieldParameters.addComponent(new INTEGER(modulus_));
        return PrimeFieldParameters;
    }
    
    public String toString() {
        return modulus_.toString();
    }    


    /**
     * Returns type of the element represented by field, i.e.
     * {@link #PRIME_FIELD_ID}.
     * 
     * @return The id, which corresponds to the type of the
     *         element of this field.
     */
    public int getFieldId() {
        return PRIME_FIELD_ID;
    }


    /**
     * Creates a new prime field element based on the given byte array. The
     * bytes are read as an unsigned big-endian number.
     * 
     * @param intArray
     *            The byte array from which the new field element is
     *            constructed.
     * @return A new field element which values are initialized by the input
     *         bytes
     */
    public FieldElement newElement(byte[] intArray) {
        // The leading zero byte makes BigInteger read the input as unsigned, so {0xFF} gives 255
        // rather than -1. The result is not reduced modulo the modulus.
        byte[] pos = new byte[intArray.length+1];
        pos[0]=0;
        System.arraycopy(intArray,0,pos,1,intArray.length);
        PrimeFieldValueImpl v = new PrimeFieldValueImpl(new BigInteger(pos));
        FieldElement fe= new FieldElement(v, this);
        return fe;
    }

    /**
     * Reduces the given value modulo the field modulus in place and wraps it
     * into a new FieldElement.
     */
    public FieldElement newElement(Value num) {
      // The caller's Value is reduced in place and wrapped without a copy. A value of any other
      // type throws ClassCastException.
      PrimeFieldValueImpl v = (PrimeFieldValueImpl)num;
      // mod always returns 0..p-1, even for negative input.
      v.setBigInteger(v.getBigInteger().mod(modulus_));
      return new FieldElement(num, this);
    }


   
    
    /* (non-Javadoc)
     * @see iaik.security.ecc.math.field.PrimeField#getModulus()
     */
    public BigInteger getModulus() {
        return modulus_;
    }


    /**
     * Returns the number of elements of the field, which is the modulus.
     * @see iaik.security.ecc.math.field.Field#getSize()
     */
    public BigInteger getSize() {
        // FieldElement.toByteArray derives its byte length from this; for example, a 256-bit
        // modulus gives 32 bytes.
        return modulus_;
    }
    

    public void negate(FieldElement a) {
        PrimeFieldValueImpl pa= (PrimeFieldValueImpl)a.getValue();
        pa.setBigInteger(pa.getBigInteger().negate().mod(modulus_));
    }

    public void invert(FieldElement a) {
      PrimeFieldValueImpl pa= (PrimeFieldValueImpl)a.getValue();
      // modInverse throws ArithmeticException when the value has no inverse, for example zero.
      pa.setBigInteger(pa.getBigInteger().modInverse(modulus_));
    }


    public void add(FieldElement a, FieldElement b) {
      PrimeFieldValueImpl pa= (PrimeFieldValueImpl)a.getValue();
      BigInteger bi = ((PrimeFieldValueImpl)b.getValue()).getBigInteger();
      // The sum is reduced, so it stays in 0..p-1.
      pa.setBigInteger(pa.getBigInteger().add(bi).mod(modulus_));
    }



    public void square(FieldElement a) {
        // Both operands are the same object. multiply reads b's number before writing a, so the
        // aliasing gives a*a.
        multiply(a,a);
    }

    public void multiply(FieldElement a, FieldElement b) {
      PrimeFieldValueImpl pa= (PrimeFieldValueImpl)a.getValue();
      BigInteger bi = ((PrimeFieldValueImpl)b.getValue()).getBigInteger();
      pa.setBigInteger(pa.getBigInteger().multiply(bi).mod(modulus_));
    }


    protected PrimeFieldImpl(BigInteger modulus,FieldFactory factory) {
        modulus_ = modulus;
        fieldFactory_=factory;
    }
}

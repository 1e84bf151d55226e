package iaik.security.ecc.math.field;

import iaik.asn1.ASN1Object;

import java.math.BigInteger;

/**
 * This class classifies all common methods of an general finite field.
 * 
 */
abstract class AbstractField
    implements iaik.security.ecc.math.field.Field {
    /**
	 * The {@link iaik.security.ecc.math.field.FieldFactory FieldFactory}-object,
	 * which was used to create this field.
	 */
    protected FieldFactory fieldFactory_=null;


    /**
     * This method checks whether the given object is a Field with the same
     * field-id and the same size as this one.
     * 
     * @param testobj The object to test.
     * 
     * @return <code>true</code> if the tested object is identical to this one.
     */

    public boolean equals(Object testobj) {
		// Only the field id and element count are compared; no other field parameter takes part.
		if (testobj instanceof Field) {
		    Field have = (Field) testobj;
		    if (have.getFieldId() == getFieldId()) {
		        return (have.getSize().equals(getSize()));
		    } else {
		        return false;
		    }
		} else {
		    return false;
		}
    }


	/* (non-Javadoc)
     * @see iaik.security.ecc.math.field.Field#getONEelement()
     */
    public abstract FieldElement getONEelement();


    /* (non-Javadoc)
     * @see iaik.security.ecc.math.field.Field#getZEROelement()
     */
    public abstract FieldElement getZEROelement();


    /**
	 * @see iaik.security.ecc.math.field.Field#toASN1Object()
	 */
	public abstract ASN1Object toASN1Object();


	public FieldFactory getFieldFactory() {
		// This is set by the subclass constructor.
		return fieldFactory_;
	}


	/* (non-Javadoc)
	 * @see iaik.security.ecc.math.field.Field#getFieldId()
	 */
	public abstract int getFieldId();



	/* (non-Javadoc)
	 * @see iaik.security.ecc.math.field.Field#square(iaik.security.ecc.math.field.FieldElement)
	 */
	public abstract void square(FieldElement a);

	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.security.ecc.math.field.Field#multiply(iaik.security.ecc.math.field.FieldElement, iaik.security.ecc.math.field.FieldElement)
	 */
	public abstract void multiply(FieldElement a, FieldElement b);

	/* (non-Javadoc)
	 * @see iaik.security.ecc.math.field.Field#newElement(byte[])
	 */
	public abstract FieldElement newElement(byte[] value);
	
	/* (non-Javadoc)
	 * @see iaik.security.ecc.math.field.Field#newElement(iaik.security.ecc.math.field.Value)
	 */
	public abstract FieldElement newElement(Value num);


	/* (non-Javadoc)
	 * @see iaik.security.ecc.math.field.Field#getSize()
	 */
	public abstract BigInteger getSize();


	/* (non-Javadoc)
	 * @see iaik.security.ecc.math.field.Field#invert(iaik.security.ecc.math.field.FieldElement)
	 */
	public abstract void invert(FieldElement a);


	/* (non-Javadoc)
	 * @see iaik.security.ecc.math.field.Field#add(iaik.security.ecc.math.field.FieldElement, iaik.security.ecc.math.field.FieldElement)
	 */
	public abstract void add(FieldElement a, FieldElement b);
	/**
	 * @see iaik.security.ecc.math.field.Field#negate(iaik.security.ecc.math.field.FieldElement)
	 */
	public abstract void negate(FieldElement a);
}

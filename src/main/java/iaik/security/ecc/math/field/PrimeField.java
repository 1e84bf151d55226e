package iaik.security.ecc.math.field;

import java.math.BigInteger;

/**
 * This interface models a prime field, which can be constructed from a prime
 * <it>p</it> and a primitive element g which generates the <it>(p-1)</it>
 * elements of the prime field.
 */

public interface PrimeField extends Field {
    /**
     * The OID of a prime field.
     */
    static final String PRIME_FIELD_OID = "1.2.840.10045.1.1";

    /**
     * The ID of a prime field
     */
    static final int PRIME_FIELD_ID = 1;

    /**
     * This operation returns the modulus, which defines the prime field. The
     * prime has the type INTEGER and the value P. According to the standards,
     * this value must be an odd prime.
     * 
     * @return the modulus, which corresponds to the prime field.
     */
    BigInteger getModulus();
}

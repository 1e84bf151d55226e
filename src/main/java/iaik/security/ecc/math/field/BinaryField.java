package iaik.security.ecc.math.field;

/**
 * This interface models a binary extension field GF(2**m) which can be
 * constructed with a suitable irreductible polynomial.<BR>
 * For further information on Binary extension fields, we refer to the following
 * standards:
 * <uL>
 * <li>IEEE P1363 draft, Appendix A</li>
 * <li>NIST FIPS Publication 186 "DIGITAL SIGNATURE STANDARD", Appendix 6</li>
 * <li>SEC1: Elicptic Curve Cryptography, Certicom Research,
 * Appendix D1</li>
 * </uL>
 * In particular, the elements of a binary extension field GF(2**m) are degree
 * m-1 polynomials over the binary field GF(2).
 * 
 */
public interface BinaryField extends Field {
    /**
     * Constant for the characteristic two field OID for pentanomial bases (ppBasis)
     */
    static final String CHARACTERISTIC_TWO_ppBASIS = "1.2.840.10045.1.2.3.3";

    /**
     * Constant for the characteristic two field OID for tripinomial bases (tpBASIS)
     */
    static final String CHARACTERISTIC_TWO_tpBASIS = "1.2.840.10045.1.2.3.2";

    /**
     * Constant for the characteristic two field OID for normal bases (gnBasis).
     */
    static final String CHARACTERISTIC_TWO_gnBASIS = "1.2.840.10045.1.2.3.1";

    /**
     * Constant for the binary field OID
     */
    static final String BINARY_FIELD_OID = "1.2.840.10045.1.2";

    /**
     * Constant for the binary field ID
     */
    static final int BINARY_FIELD_ID = 2;

    /**
     * The irreducible polynom over the binary field GF(2) which defines this
     * field.
     * @return The irreducable polynomial, which corresponds to this field.<BR>
     *         Note: DO NOT MODIFY the return value!!!!
     */
    int[] getIrreduciblePolynom();

    /**
     * The order of the irreductable polynomial, which corresponds to the binary
     * field. <BR>
     * This means the order of the highest degree published in
     * {@link iaik.security.ecc.math.field.BinaryField#getIrreduciblePolynom
     * BinaryField.getIrreduciblePolynom()}.
     * @return The order of the irreductable polynom
     */
    int getOrder();

}

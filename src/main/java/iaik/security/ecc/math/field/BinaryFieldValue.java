package iaik.security.ecc.math.field;

/**
 * This interface models an element of a binary extension field GF(2**m) which
 * can be constructed with a suitable irreductible polynomial.<BR>
 * For further information on Binary extension fields, we refer to the following
 * standards:
 * <uL>
 * <li>IEEE P1363 draft, Appendix A</li>
 * <li>NIST FIPS Publication 186 "DIGITAL SIGNATURE STANDARD", Appendix 6</li>
 * <li>SEC1:Elicptic Curve Cryptography, Certicom Research, Appendix D1</li>
 * </uL>
 * In particular, the elements of a binary extension field GF(2**m) are degree
 * m-1 polynomials over the binary field GF(2).
 * 
 */
public interface BinaryFieldValue extends Value {

    /**
     * Gets the number representation of this binary-field-element. The method
     * is write-able, so modifying the object that is returned by the getValue
     * method results in modifying the value of the field element
     * @return The coefficients of the polynomial that corresponds to this value<BR>
     * There is a one-to-one mapping between the binary polynomial and the
     * bitstring representation:
     * <ul>
     * <li>The j-th bit of the i-th entry in int[] corresponds to the
     * coefficient of the x<sup>32*i+j</sup>-th element.</li>
     * </ul>
     * Example:
     * <ul>
     * <li>The polynomial x<sup>63</sup> + x<sup>35</sup> +x<sup>34</sup> +
     * x<sup>1</sup> + x<sup>0</sup> is stored as <br>
     * int32[] {0x00000003, 0x8000000C}</li>
     * </ul>
     */
    int[] getValue();
}

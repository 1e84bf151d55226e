/*
 * Converts a signature pair between two BigIntegers and the DER encoding of a SEQUENCE that holds
 * INTEGER r and then INTEGER s.
 */
package iaik.security.ecc.util;

import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

public class SignatureFormater {
    private BigInteger s;
    private BigInteger r;
    private byte[] encoded;

    public BigInteger getS() {
        return this.s;
    }

    public BigInteger getR() {
        return this.r;
    }

    public static byte[] getSignature(BigInteger R, BigInteger S) {
        ConstructedType seq = new SEQUENCE();
        seq.addComponent(new INTEGER(R));
        seq.addComponent(new INTEGER(S));
        return DerCoder.encode(seq);
    }

    public SignatureFormater(byte[] encoded) throws Exception {
        this.encoded = encoded;
        // Input that is not a SEQUENCE of two INTEGERs fails with a cast or index exception, which
        // surfaces through the declared Exception.
        ConstructedType seq = (SEQUENCE) DerCoder.decode(encoded);
        this.r = (BigInteger) ((INTEGER) seq.getComponentAt(0)).getValue();
        this.s = (BigInteger) ((INTEGER) seq.getComponentAt(1)).getValue();
    }
}

/*
 * Encodes and decodes affine curve points as a header byte followed by coordinate bytes. The
 * constructor tries to load a pluggable compressor by class name; if that works, both forms are
 * supported, otherwise only the uncompressed form is. decodePoint chooses a path from the header
 * bits and builds field elements through the curve's field. Unless setVerifyPoint turned checking
 * off, it then rejects points that fail Utils.isOnCurve. encodePoint writes the uncompressed form
 * itself and hands compression to the loaded compressor.
 */
package iaik.security.ecc.util;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.math.ecgroup.AffineCoordinate;
import iaik.security.ecc.math.ecgroup.EllipticCurve;
import iaik.security.ecc.math.field.FieldElement;

public class PointCoDecImpl implements PointCoDec {
    /**
     * Bit mask of PointCoDec flags: 3 when the compressor loaded, 1 otherwise.
     */
    protected int supportedCompressions_;
    protected PointCompressor decompressor_;
    protected boolean verifyOnCurve_ = true;
    private static String compressorClassName = "iaik.security.ecc.pluggable.CompressorImpl";

    static Class classForName(String str) {
        try {
            return Class.forName(str);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * All bytes after the header are taken as x. The header's low bit selects y, so header 3 gives
     * yBit 1 and header 2 gives yBit 0.
     */
    protected AffineCoordinate compressed(byte[] encoded, EllipticCurve ellipticCurve) throws ECCException {
        if (this.decompressor_ == null) {
            throw new ECCException("Cannot decode compressed point (point compression not enabled)");
        }
        byte[] xBytes = new byte[encoded.length - 1];
        System.arraycopy(encoded, 1, xBytes, 0, xBytes.length);
        FieldElement newElement = ellipticCurve.getField().newElement(xBytes);
        int yBit = 0;
        if ((encoded[0] & 1) != 0) {
            yBit = 1;
        }
        return this.decompressor_.decompress(newElement, yBit, ellipticCurve);
    }

    protected AffineCoordinate uncompressed(byte[] encoded, EllipticCurve ellipticCurve) throws ECCException {
        // x and y must have equal length, so the bytes after the header must be even in number.
        // With 65 bytes each coordinate gets 32, while 64 bytes are rejected.
        if ((encoded.length - 1) % 2 != 0) {
            throw new ECCException("Invalid encoded EC point");
        }
        int length = (encoded.length - 1) / 2;
        byte[] xBytes = new byte[length];
        byte[] yBytes = new byte[length];
        System.arraycopy(encoded, 1, xBytes, 0, xBytes.length);
        System.arraycopy(encoded, 1 + length, yBytes, 0, xBytes.length);
        return new AffineCoordinate(ellipticCurve.getField().newElement(xBytes), ellipticCurve.getField().newElement(yBytes));
    }

    public boolean getVerifyPoint() {
        return this.verifyOnCurve_;
    }

    public void setVerifyPoint(boolean verifyOnCurve) {
        this.verifyOnCurve_ = verifyOnCurve;
    }

    @Override // iaik.security.ecc.util.PointCoDec
    public int getSupportedCompressions() {
        return this.supportedCompressions_;
    }

    @Override // iaik.security.ecc.util.PointCoDec
    public AffineCoordinate decodePoint(byte[] encoded, EllipticCurve ellipticCurve) throws ECCException {
        AffineCoordinate affineCoordinate = null;
        // Bit 4 is tested before bit 2, so a header such as 6 or 7 takes the uncompressed path. A
        // header of 0 returns null without the curve check, and an empty array fails on the index.
        if ((encoded[0] & 4) != 0) {
            affineCoordinate = uncompressed(encoded, ellipticCurve);
        } else if ((encoded[0] & 2) != 0) {
            affineCoordinate = compressed(encoded, ellipticCurve);
        } else if (encoded[0] == 0) {
            return null;
        } else {
            throw new ECCException("Invalid encoded EC Point");
        }
        if (this.verifyOnCurve_ && !Utils.isOnCurve(ellipticCurve.newPoint(affineCoordinate))) {
            throw new ECCException("decoded point is not on the curve");
        }
        return affineCoordinate;
    }

    @Override // iaik.security.ecc.util.PointCoDec
    public byte[] encodePoint(AffineCoordinate affineCoordinate, int compression) throws ECCException {
        // The uncompressed flag wins, so a request of 3 yields header 4 followed by the raw bytes
        // of x and then y.
        if ((compression & 1) != 0) {
            byte[] byteArray = affineCoordinate.getX().toByteArray();
            byte[] byteArray2 = affineCoordinate.getY().toByteArray();
            byte[] encoded = new byte[1 + byteArray.length + byteArray2.length];
            System.arraycopy(byteArray, 0, encoded, 1, byteArray.length);
            System.arraycopy(byteArray2, 0, encoded, 1 + byteArray.length, byteArray2.length);
            encoded[0] = 4;
            return encoded;
        } else if ((compression & this.supportedCompressions_) != 0) {
            if (this.decompressor_ != null) {
                return this.decompressor_.compress(affineCoordinate.getX(), affineCoordinate.getY());
            }
            throw new ECCException("Cannot  compress point (point compression not enabled)");
        } else {
            throw new ECCException("Point compression not supported");
        }
    }

    protected PointCoDecImpl() {
        this.decompressor_ = null;
        try {
            // point compression is only available if the pluggable compressor can be loaded
            Class ownClass = classForName("iaik.security.ecc.util.PointCoDecImpl");
            // Any failure here, from a missing class to a failed cast, leaves the compressor null,
            // because the field is assigned only after the cast succeeds.
            this.decompressor_ = (PointCompressor) ownClass.getClassLoader().loadClass(compressorClassName).newInstance();
            this.supportedCompressions_ = 3;
        } catch (Exception e) {
            this.supportedCompressions_ = 1;
        }
    }
}

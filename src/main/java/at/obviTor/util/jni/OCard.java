package at.obviTor.util.jni;

/**
 * to_tan carries the PUK; SCard has no unblockPIN, so this type is needed.
 */
public class OCard extends SCard
{
    protected OCard() {}

    /**
     * @param to_tan : PUK
     * @param to_new : new PIN
     * @return       status code
     */
    public native int unblockPIN(int pin, byte [] to_tan, byte [] to_new);
}

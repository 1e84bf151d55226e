package at.obviTor.util.jni;

public class TrustSign extends SCard
{
    protected TrustSign() {}

    /**
     * @param to_tan : PUK
     * @param to_new : new PIN
     * @return       status code
     */
    public native int unblockPIN(int pin, byte [] to_tan, byte [] to_new);
}

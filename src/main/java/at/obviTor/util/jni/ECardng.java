package at.obviTor.util.jni;

/**
 * Declares its own native unblockPIN; SCard has none, so unblocking needs this type.
 */
public class ECardng extends SCard
{
    protected ECardng() {}
    /**
     * 
     * @param pin : PIN's index
     * @return      status code
     */
    public native int unblockPIN(int pin, byte [] to_tan, byte [] to_new);
}

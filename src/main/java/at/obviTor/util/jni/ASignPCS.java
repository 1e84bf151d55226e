package at.obviTor.util.jni;

/**
 * Constructor is protected, so instances come from this package or subclasses. unblockPIN takes
 * the PIN index, a TAN and the new PIN.
 */
public class ASignPCS extends SCard
{
    protected ASignPCS() {}
    /**
     * 
     * @param pin : PIN's index
     * @return      status code
     */
    public native int unblockPIN(int pin, byte [] to_tan, byte [] to_new);

}

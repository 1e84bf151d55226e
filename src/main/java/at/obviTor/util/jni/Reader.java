/*
 * Wraps a card reader whose behaviour is implemented in native code. Java only exposes the
 * connection, naming, status, reset and PIN-verification calls, several of which throw
 * CardAdminException.
 */
package at.obviTor.util.jni;

public class Reader 
{
    // pointer to the native reader object, used by the native code
    private int peer = 0;

    protected Reader() {}

    private native SCard connect() throws CardAdminException;
    /**
     * Public route to the private native connect; it returns the SCard or passes
     * CardAdminException on unchanged.
     */
    public SCard connectCheckPriv() throws CardAdminException
    {
        return connect();
    }
    public native int disconnect();
    public native String getName() throws CardAdminException;
    public native String getCTAPIName() throws CardAdminException;
    public native int getStatus();
    public native boolean shallUseGUI() throws CardAdminException;
    public native int modifyVerification(int pin, int ctrl, int len);
    public native int performVerification(int pin, int ctrl, int len);
    public native int activateVerification(int pin, int ctrl, int len);
    public native int activateVerification_KOBIL(int pin, int ctrl, int len);
    /**
     * Unlike the other verification calls, this one also passes minimum and maximum lengths plus
     * PIN and extra-info byte arrays.
     */
    public native int performVerification_EXT(int pin, int ctrl, int len, int minlen, int maxlen,byte [] PIN,byte[] extinfo);
    public native boolean isSecure() throws CardAdminException;
    public native int reset(boolean longtime) throws CardAdminException;
}

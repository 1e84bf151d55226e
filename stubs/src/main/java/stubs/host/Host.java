// Stand-in for the host side of the native library (JUtil, Application, Perimeter, JVMFactory, Hash,
// Activation): no foreign windows, paths from system properties, the access data from auth.conf or a system
// property, JCA hashing, a licence server that refuses.
package stubs.host;

import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.util.jni.ActivationInfo;
import at.obviTor.util.jni.CardAdminException;
import at.obviTor.util.CryptoUtils;
import at.obviTor.util.jni.Perimeter;

import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.Provider;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Host {
    /** Digest names for the card hash codes 1 SHA-1, 2 SHA-256, 3 RIPEMD-160, 4 SHA-512. */
    public static final String[] HASH = { "SHA1", "SHA256", "RIPEMD160", "SHA512" };
    public static final Provider BC = new BouncyCastleProvider();
    static final int REFUSED = 0x80010001;
    private static Perimeter perimeter;

    // JUtil: there are no native windows to find or raise
    public static int getHwnd(Object c, String title) { return 0; }
    public static void setWindowAlwaysOnTop(Object c, int hwnd, boolean b) { }
    public static int findWindowPart(Object c, String part) { return 0; }
    public static int shellExecute(Object c, String s) { return 0; }
    public static int getHWNDfromTitle(Object c, String title) { return 0; }

    // Application
    public static String getAppTitle(Object app) { return "Citizen card environment"; }
    public static String getInstallDir(Object app) { return System.getProperty("obvitor.installdir", System.getProperty("user.dir")); }
    public static String getPath(Object app) { return getInstallDir(app); }
    /** the password JDlgAuth stored in config/settings/auth.conf when it is enabled there, else the start script's */
    public static String getAccessData(Object app) {
        try {
            List<String> auth = Files.readAllLines(Paths.get(getInstallDir(app), "config", "settings", "auth.conf"));
            if (auth.size() > 2 && auth.get(2).equals("enable"))
                return new String(CryptoUtils.decrypt(Base64.getMimeDecoder().decode(auth.get(1))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // no auth.conf, or none readable: the start script's value
        }
        return System.getProperty("obvitor.accessdata", "");
    }

    // Perimeter and JVMFactory: nothing watches the windows, so the perimeter is always intact
    public static synchronized Perimeter getInstance(Object c) throws Exception {
        if (perimeter == null) {
            java.lang.reflect.Constructor<Perimeter> k = Perimeter.class.getDeclaredConstructor();
            k.setAccessible(true);
            perimeter = k.newInstance();
        }
        return perimeter;
    }
    public static boolean checkPerimeter(Object p) { return false; }
    public static int registrate(Object p, int handle) { return 0; }
    public static int remove(Object p, int handle) { return 0; }
    public static int registrate(Object p, Window w) { return 0; }
    public static int remove(Object p, Window w) { return 0; }

    public static byte[] hash(Object c, byte[] data, int algo) throws CardAdminException {
        if (algo < 1 || algo > HASH.length) throw new CardAdminException(ErrorCodes.MBS_INVALID_PARAMETER, "unknown hash algorithm " + algo);
        try {
            return MessageDigest.getInstance(HASH[algo - 1], BC).digest(data);
        } catch (Exception e) {
            throw new CardAdminException(ErrorCodes.MBS_INVALID_PARAMETER, e.toString());
        }
    }

    // Activation: the licence server of this environment activates nothing
    public static ActivationInfo GetActivationState(Object a) {
        ActivationInfo ai = new ActivationInfo();
        ai.errorCode = 0x80000009; // ENCRYPTION_DEMO_EXPIRED: not activated, no trial left
        ai.demoExpired = true;
        return ai;
    }
    private static ActivationInfo refused() {
        ActivationInfo ai = GetActivationState(null);
        ai.errorCode = REFUSED;
        return ai;
    }
    public static ActivationInfo activate(Object a, String k, String c, String u, String h, String p, String s) { return refused(); }
    public static ActivationInfo activate1(Object a, String k, String c, String u, String h, String p, String s, String b) { return refused(); }
    public static ActivationInfo activate2(Object a, String k, String c, String u, String h, String p, String s, String pw, String b) { return refused(); }
    public static int isActivated(Object a) { return 0; }
    public static int IsError(Object a, int code) { return code == 0x80000000 || code == 0x80010000 ? 0 : 1; }
    public static int IsHTTPError(Object a, int code) { return 0; }
    public static String GetErrorString(Object a, boolean german, int code) {
        return german ? "Aktivierung in dieser Umgebung nicht möglich" : "activation is not available in this environment";
    }
    public static int CreateLicence(Object a, String licence) { return REFUSED; }
    public static void ActivateLicenceInfo(Object a, boolean show) { }
}
